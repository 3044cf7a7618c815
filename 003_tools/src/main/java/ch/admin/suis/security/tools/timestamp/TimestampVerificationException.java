/*
 * Exception raised when a timestamp or its certificate chain cannot be read from a signature, with
 * a message and optionally the cause.
 */
package ch.admin.suis.security.tools.timestamp;

import ch.admin.suis.security.tools.exception.SecurityToolsException;

public class TimestampVerificationException extends SecurityToolsException {

	static final long serialVersionUID = 0;

	public TimestampVerificationException(final String message) {
		super(message);
	}

	public TimestampVerificationException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
