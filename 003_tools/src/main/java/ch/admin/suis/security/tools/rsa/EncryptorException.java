package ch.admin.suis.security.tools.rsa;

import ch.admin.suis.security.tools.exception.SecurityToolsException;

/**
 * Exception that is thrown in the {@link RSAEncryptor} class.
 * 
 */
public class EncryptorException extends SecurityToolsException {
	
	static final long serialVersionUID = 0L;

	/**
	 * Thrown for the input length check in RSAEncryptor before any cipher work starts.
	 */
	public EncryptorException(String aMessage) {
		super(aMessage);
	}

	public EncryptorException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}

}
