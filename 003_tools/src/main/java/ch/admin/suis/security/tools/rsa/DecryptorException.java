package ch.admin.suis.security.tools.rsa;

import ch.admin.suis.security.tools.exception.SecurityToolsException;

/**
 * Exception that is thrown in the {@link RSADecryptor} class.
 * 
 */
public class DecryptorException extends SecurityToolsException {
	
	static final long serialVersionUID = 0L;

	public DecryptorException(String aMessage) {
		super(aMessage);
	}

	/**
	 * Keeps the underlying cipher or key failure as the cause; RSADecryptor wraps every exception
	 * in this form.
	 */
	public DecryptorException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}

}
