package ch.admin.suis.security.tools.pkcs11;

import ch.admin.suis.security.tools.keystore.PINInvalidException;
import ch.admin.suis.security.tools.keystore.PINWrongException;
import ch.admin.suis.security.tools.keystore.SWTDialog;
import ch.admin.suis.security.tools.keystore.SignerKeystore;
import ch.admin.suis.security.tools.keystore.SignerKeystorePKCS11;
import ch.admin.suis.security.tools.keystore.SwingDialog;
import ch.admin.suis.security.tools.keystore.TextPINEntry;
import ch.admin.suis.security.tools.util.Localization;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.security.auth.callback.CallbackHandler;
import javax.swing.JOptionPane;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Shell;

public class PKCS11Token implements PKCS11WrapperConstants {

	private static final Logger LOGGER = Logger.getLogger(PKCS11Token.class);

	private Provider provider;
	private KeyStore keyStore;
	private Localization localization;

	/**
	 * Creates pkcs11 token by means of using java.security.Security.addProvider. Instantiates the SunPKCS11 security provider class
	 * directly or (depending on availability) with the Java 9+ documented instantiation way together with the
	 * SunPKCS11.configure method by using reflection (to not create a compilation runtime dependency to a specific java version)
	 * 
	 * @param library
	 *            which library to be used for this pkcs11 token
	 * @param slot
	 *            which slot to be used in this pkcs11 token
	 * @param callback
	 *            which callback to be used in this pkcs11 token (for entering the pin)
	 * @throws KeyStoreException
	 *             this might happen of something is not working due to communication with the token
	 * @throws PINWrongException
	 *             which indicates the user that the pin code was incorrect
	 * @throws PINInvalidException
	 *             which indicates the user that the the PIN was invalid
	 */
	public PKCS11Token(String library, int slot, CallbackHandler callback) throws KeyStoreException, PINWrongException, PINInvalidException {
		LOGGER.debug("init PKCS11Token with " + library + " for slot " + slot);
		// A slot equal to SunPKCS11Factory.DEFAULT_SLOT leaves the slot line out of the settings.
		String settings = SunPKCS11Factory.buildSettingsString(library, slot);
		
		try {
			initProvider(settings, callback);
		} catch (KeyStoreException kse) {
			// The PIN is asked for while the key store is built, so PIN errors arrive here as a
			// KeyStoreException and are sorted by the message of the innermost cause.
			if (isPinWrong(kse)) {
				throw new PINWrongException("Wrong PIN entered", kse);
			} else if (isPinArgumentBad(kse)) {
				throw new PINInvalidException("Invalid PIN entered - this means cancel has been pressed", kse);
			} else {
				LOGGER.warn("provider can not be initialized with slot " + slot);
				// Any other failure is passed on unchanged to the caller.
				throw kse;
			}
		}
	}

	private void initProvider(String settings, CallbackHandler callback) throws KeyStoreException {
		try {			
			provider = SunPKCS11Factory.createAndRegisterSunPKCS11Provider(settings);
		} catch (SunPKCS11InstantiationException ex) {
			// A ProviderException cause is thrown as it is; any other one as a KeyStoreException, so
			// no other registered pkcs11 provider is used in its place.
			Throwable cause = ex.getCause();
			if (cause instanceof ProviderException) {
				throw (ProviderException) cause;
			}
			throw new KeyStoreException(ex);
		}
		
		KeyStore.Builder builder = KeyStore.Builder.newInstance("pkcs11", provider, new KeyStore.CallbackHandlerProtection(callback));
		keyStore = builder.getKeyStore();
	}

	public static CallbackHandler getSwingPinCallback(Locale locale, String tokenName) {
		return new SwingDialog(locale, tokenName);
	}

	public static CallbackHandler getSwtPinCallback(Locale locale, String tokenName, Shell parentShell) {
		Shell currentShell = parentShell;
		if (currentShell == null) {
			// Without a parent a new top-level Shell is created, which the caller then has to
			// dispose.
			currentShell = new Shell();
		}
		return new SWTDialog(currentShell, locale, tokenName);
	}

	public static CallbackHandler getTextPinCallback(String password) {
		return new TextPINEntry(password);
	}

	public void teardown() {
		// Nothing to remove when provider creation failed and provider stayed null.
		if (provider != null) {
			String providername = provider.getName();
			Security.removeProvider(providername);
			LOGGER.info("Successfully removed Provider: " + providername);

		}
	}

	public KeyStore getKeystore() {
		return keyStore;
	}

	private boolean isPinWrong(Throwable throwableToCheck) {
		// Only the deepest cause is compared, because the PKCS#11 return code is the message of
		// that exception.
		Throwable t = throwableToCheck;
		while (t.getCause() != null) {
			t = t.getCause();
		}
		
		if (StringUtils.equals(CKR_PIN_INCORRECT, t.getMessage()) 
				|| StringUtils.equals(CKR_PIN_LEN_RANGE, t.getMessage())) {
			LOGGER.debug("Wrong PIN entered (CKR_PIN_INCORRECT, CKR_PIN_LEN_RANGE)");
			return true;
		}
		return false;		
	}
	
	private boolean isPinArgumentBad(Throwable throwableToCheck) {
		Throwable t = throwableToCheck;
		while (t.getCause() != null) {
			t = t.getCause();
		}
		
		if (StringUtils.equals(CKR_ARGUMENTS_BAD, t.getMessage()) 
				|| StringUtils.equals(CKR_FUNCTION_CANCELED, t.getMessage()) ) {
			LOGGER.debug("Invalid PIN - this means user has cancelled (CKR_PIN_LEN_RANGE, CKR_FUNCTION_CANCELED)");
			return true;
		}
		return false;		
	}	

	/**
	 * Returns null when the token has no aliases or when the user closes the alias dialog.
	 */
	public SignerKeystore loadSignerKeystore(Locale locale) throws GeneralSecurityException, IOException {
		localization = new Localization(locale);

		// Certificates marked for non-repudiation are preferred; if none are marked, every alias
		// is offered instead.
		List<String> aliases = selectAliases(KeyUsage.nonRepudiation, true);
		String alias = selectCertAlias(aliases);
		if (alias == null) {
			return null;
		}

		return new SignerKeystorePKCS11(this, alias);
	}

	private List<String> selectAliases(KeyUsage keyUsage, boolean allowMissMatchKU) throws KeyStoreException {
		List<String> allAliases = Collections.list(keyStore.aliases());
		List<String> foundAliases = new ArrayList<String>();
		// The enum order matches the bit order of the key usage array, so nonRepudiation is index
		// 1.
		int keyUsagePos = keyUsage.ordinal();
		for (String alias : allAliases) {
			Certificate crt = keyStore.getCertificate(alias);

			if (crt instanceof X509Certificate) {
				X509Certificate x509 = (X509Certificate) crt;
				boolean[] ku = x509.getKeyUsage();
				// certificates without a key usage extension have no key usage bits
				if (ku == null) {
					ku = new boolean[0];
				}

				StringBuilder sb = new StringBuilder("alias: " + alias + ", keyusage: ");
				// Printed highest bit first, for example digitalSignature and nonRepudiation set
				// over nine bits gives "000000011b".
				for (int i = ku.length - 1; i >= 0; i--) {
					sb.append(ku[i] ? "1" : "0");
				}
				sb.append("b");
				LOGGER.debug(sb.toString());

				// The length check covers a short or empty array, which counts as the bit not
				// being set.
				if (ku.length > keyUsagePos && ku[keyUsagePos]) {
					foundAliases.add(alias);
				}
			}
		}
		if (allowMissMatchKU && foundAliases.isEmpty()) {
			return allAliases;
		} else {
			return foundAliases;
		}
	}

	private String selectCertAlias(List<String> certAliases) {
		String alias = "";
		if (certAliases.isEmpty()) {
			return null;
		}

		if (certAliases.size() == 1) {
			alias = certAliases.get(0);
		} else {
			// Returns null if the dialog is cancelled, which the caller treats as no selection.
			alias = (String) JOptionPane.showInputDialog(null, localization.get("aliasText"), localization.get("aliasTitle"),
					JOptionPane.QUESTION_MESSAGE, null, certAliases.toArray(new String[0]), "");
		}

		LOGGER.info("loadSignerKeystore. Selected alias: " + alias);
		return alias;
	}

	enum KeyUsage {
		/**
		 * The order must not change: ordinal() is used as the bit index into
		 * X509Certificate.getKeyUsage().
		 */
		digitalSignature, nonRepudiation, keyEncipherment, dataEncipherment, keyAgreement, keyCertSign, cRLSign, encipherOnly, decipherOnly
	}

}
