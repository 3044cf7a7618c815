/*
 * Wraps the cause of a failed SunPKCS11 provider creation or configuration.
 */
package ch.admin.suis.security.tools.pkcs11;

public class SunPKCS11InstantiationException extends Exception {
	public SunPKCS11InstantiationException(Throwable cause) {
		super(cause);
	}
}
