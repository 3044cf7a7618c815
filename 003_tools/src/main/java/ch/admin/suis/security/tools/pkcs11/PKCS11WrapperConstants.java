package ch.admin.suis.security.tools.pkcs11;

/**
 * Helper constants for handling PKCS#11 exception messages.
 *
 */
public interface PKCS11WrapperConstants {
	
	/**
	 * PIN incorrect.
	 */
	String CKR_PIN_INCORRECT = "CKR_PIN_INCORRECT";
	
	/**
	 * this means the user pressed cancel in PIN request dialog.
	 */
	String CKR_ARGUMENTS_BAD = "CKR_ARGUMENTS_BAD";
	
	/**
	 * This interface defines the standard return value CKR_FUNCTION_CANCELED from PKCS#11.
	 */
	String CKR_FUNCTION_CANCELED = "CKR_FUNCTION_CANCELED";
	
	/**
	 * Parameter invalid, PIN not acceptable (too short etc.)
	 */
	String CKR_PIN_LEN_RANGE = "CKR_PIN_LEN_RANGE";
}
