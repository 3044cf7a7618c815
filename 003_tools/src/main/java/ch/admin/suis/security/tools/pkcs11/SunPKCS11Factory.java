package ch.admin.suis.security.tools.pkcs11;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Provider;
import java.security.Security;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SunPKCS11Factory {
	private static final Logger LOGGER = Logger.getLogger(SunPKCS11Factory.class);	
	
	/** slot value meaning that no explicit slot is put into the configuration */
	public static final int DEFAULT_SLOT = -2;
	
	private static final String SUN_PKCS11_PROVIDER_NAME = "SunPKCS11";
	private static final String TOKEN_NAME = "SmartCard";
	private static final String SUN_PKCS11_PROVIDER_NAME_AND_TOKEN_NAME = SUN_PKCS11_PROVIDER_NAME + "-" + TOKEN_NAME;
	private static final String SUN_PKCS11_PACKAGE_AND_CLASS_NAME = "sun.security.pkcs11.SunPKCS11";
	
	
	/**
	 * Returns null when neither way of creating the provider works and no SunPKCS11 provider is
	 * installed; errors raised inside the provider itself are wrapped in
	 * SunPKCS11InstantiationException.
	 */
	public static Provider createAndRegisterSunPKCS11Provider(String settings) throws SunPKCS11InstantiationException {
		InputStream settingsInputStream;
		try {
			// Uses the platform default charset, so a non-ASCII library path depends on it.
			settingsInputStream = new ByteArrayInputStream(settings.getBytes());
			Provider provider = callSunPKCS11ConstructorViaReflection(settingsInputStream);
			// always remove provider with token name for installing it again
			Security.removeProvider(SUN_PKCS11_PROVIDER_NAME_AND_TOKEN_NAME);
			Security.addProvider(provider);
			LOGGER.debug("Java 7/8 way to instantiate security provider supported");
			return provider;
		} catch (InvocationTargetException ex) {
			Throwable cause = ex.getCause();
			LOGGER.debug("Java 7/8 way to instantiate security provider supported, but exception thrown in SunPKCS11 constructor", cause);
			throw new SunPKCS11InstantiationException(cause);
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException ex) {
			// Falling through here means the InputStream constructor is not available, so the
			// configure method is tried next.
			LOGGER.debug("Java 7/8 way to instantiate security provider not supported", ex);
		}
		
		// fallback for java >=9 : check availability of "SunPKCS11" provider.
		Provider provider = Security.getProvider(SUN_PKCS11_PROVIDER_NAME);
		if (provider == null) {
			LOGGER.debug("Java 9+ way to instantiate security provider supported, but SunPKCS11 security provider not available");
			return null;
		}

		// configure takes the settings inline only when they start with "--"; otherwise the string
		// is treated as a file name.
		if (!StringUtils.startsWith(settings, "--")) {
			settings = "--" + settings;
		}
		
		try {
			provider = callSunPKCS11ConfigureMethodViaReflection(provider, settings);
			LOGGER.debug("Java 9+ way to instantiate security provider supported");
			
			LOGGER.debug("Removing security provider(s) with name \"" + SUN_PKCS11_PROVIDER_NAME_AND_TOKEN_NAME + "\"");
			 // always remove provider with token name for installing it again with new settings
			Security.removeProvider(SUN_PKCS11_PROVIDER_NAME_AND_TOKEN_NAME);
			LOGGER.debug("Registering security provider with name \"" + provider.getName() + "\"");
			// The provider is appended at the lowest preference, and -1 means a provider with this
			// name is already registered.
			int result = Security.addProvider(provider);
			if (result == -1) {
				LOGGER.debug("Provider already registered");
			}
			return provider;
		} catch (InvocationTargetException ex) {
			Throwable cause = ex.getCause();
			LOGGER.debug("Java 9+ way to instantiate security provider supported, but an exception was thrown in SunPKCS11.configure", cause);
			throw new SunPKCS11InstantiationException(cause);
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException ex) {
			LOGGER.error("No known way to instantiate security provider supported, cannot instantiate SunPKCS11 class", ex);
			throw new SunPKCS11InstantiationException(ex);
		}		
	}
	
	private static Class<?> getSunPKCS11Class() throws ClassNotFoundException {
		return Class.forName(SUN_PKCS11_PACKAGE_AND_CLASS_NAME);
	}

	private static Provider callSunPKCS11ConstructorViaReflection(InputStream inputStream) 
													throws InvocationTargetException, ClassNotFoundException, 
															NoSuchMethodException, IllegalAccessException, InstantiationException {
		
		Class<?> clazz = getSunPKCS11Class();
		Constructor<?> constructor = clazz.getDeclaredConstructor(InputStream.class);
		if (constructor == null) {
			throw new NoSuchMethodException("Constructor SunPKCS11(InputStream) not declared");
		}
		return (Provider)constructor.newInstance(inputStream);
	}
	
	private static Provider callSunPKCS11ConfigureMethodViaReflection(Provider provider, String settings) 
			throws InvocationTargetException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException {
		Class<?> clazz = getSunPKCS11Class();
		Method method = clazz.getDeclaredMethod("configure", String.class);
		// A configure method returning anything other than Provider is treated like a missing
		// method.
		if (method.getReturnType() != Provider.class) {
			throw new NoSuchMethodException("Return type of SunPKCS11.configure(String) method is not Provider");
		}
		// configure returns a new configured provider; the installed base provider is left
		// unchanged.
		return (Provider)method.invoke(provider, settings);
	}

	/**
	 * Constructs the PKCS11 configuration settings.
	 * 
	 * @param library
	 *            library in question
	 * @param slot
	 *            slot number
	 * @return settings string that can be passed into Provider.configure
	 */
	public static String buildSettingsString(String library, int slot) {
		String enhancedLib = fixConfigPath(library);

		// The fixed name gives the provider the name "SunPKCS11-SmartCard", which the removal
		// before registering relies on.
		String settings = "name = " + TOKEN_NAME + "\nlibrary = " + enhancedLib;
		if (slot != DEFAULT_SLOT) {
			settings += "\nslot = " + slot;
		}
		return settings;
	}

	 /**
	  * SunPKCS11 Config treats backslash in a special manner and will
	  * throw a ConfigurationException depending on the position,
	  * so our path has to be enclosed by double quotes.
	  * This method skips this if path does not contain any parenthesis.
	  * 
	  * @param path path to fix
	  * @return fixed path
	  */
	public static String fixConfigPath(String path) {
		String fixedPath = path;
		// check if path contains special characters
		if (StringUtils.contains(path, "(")) {
			fixedPath = "\"" + path + "\"";
			fixedPath = fixedPath.replace("\\", "\\\\");
		}
		return fixedPath;
	}	
}
