/*
 * Exception for failures while sorting, converting or reading certificate chains, with
 * constructors for a message, a cause, both or neither.
 */
package ch.admin.suis.security.tools.util;

import ch.admin.suis.security.tools.exception.SecurityToolsException;

@SuppressWarnings("serial")
public class CertificateChainException extends SecurityToolsException {

	public CertificateChainException() {
		super();
	}

	public CertificateChainException(final String msg) {
		super(msg);
	}

	public CertificateChainException(final String msg, final Throwable cause) {
		super(msg, cause);
	}

	public CertificateChainException(final Throwable cause) {
		super(cause);
	}

}
