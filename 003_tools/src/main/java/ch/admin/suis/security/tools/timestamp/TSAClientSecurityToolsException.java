/*
 * Signals failures of timestamp requests and token handling, raised by TSAClientSecurityTools and
 * TSAUtil; each of its four constructors passes its message and/or cause unchanged to
 * SecurityToolsException.
 */
package ch.admin.suis.security.tools.timestamp;

import ch.admin.suis.security.tools.exception.SecurityToolsException;

/**
 * Exception that is thrown in the {@link TSAClientSecurityTools} class.
 */
public class TSAClientSecurityToolsException extends SecurityToolsException {

	public TSAClientSecurityToolsException() {
		super();
	}

	public TSAClientSecurityToolsException(String msg) {
		super(msg);
	}

	public TSAClientSecurityToolsException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public TSAClientSecurityToolsException(Throwable cause) {
		super(cause);
	}
}
