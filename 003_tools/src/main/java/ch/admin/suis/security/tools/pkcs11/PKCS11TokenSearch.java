/*
 * Lists the PKCS#11 tokens that a set of native libraries can reach. For each library,
 * listActiveTokens asks a native wrapper for its slot list and then probes each slot in findToken,
 * which registers a SunPKCS11 provider for that library and slot, reads the slot and token info,
 * and fills a Token. Every wrapper loaded while listing slots is handed to PKCS11Finalizer so it
 * is finalized at JVM shutdown. PKCS#11 and I/O errors while listing slots give an empty slot
 * list, and any exception while probing a slot skips that slot.
 */
package ch.admin.suis.security.tools.pkcs11;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_INFO;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.Functions;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public final class PKCS11TokenSearch {

	private static final Logger LOGGER = Logger.getLogger(PKCS11TokenSearch.class);

	private PKCS11TokenSearch() {
		// use static context only
	}

	public static List<Token> listActiveTokens(List<String> libraries) {
		List<Token> result = new ArrayList<Token>();
		for (String library : libraries) {
			// Slot ids arrive as longs and are narrowed to int for findToken and the settings
			// string.
			long[] slots = getSlots(library);

			for (long slot : slots) {
				Token tk = findToken(library, (int) slot);
				if (tk != null) {
					result.add(tk);
				}
			}
		}

		LOGGER.debug("Found " + result.size() + " tokens");
		return result;
	}

	private static long[] getSlots(String library) {
		try {
			final PKCS11 p11 = PKCS11.getInstance(library, "C_GetFunctionList", null, false);
			// Registered before C_GetSlotList, so the wrapper is still finalized at shutdown when
			// listing the slots throws.
			PKCS11Finalizer.addPkcs11ToBeFinalized(p11);
			return p11.C_GetSlotList(true);
		} catch (PKCS11Exception e) {
			LOGGER.error("Could not get the list of slots", e);
		} catch (IOException e) {
			LOGGER.error("Could not get the list of slots", e);
		}

		// An empty array makes the caller's slot loop do nothing for this library.
		return new long[0];
	}

	private static Token findToken(String library, int slot) {
		try {
			String settings = SunPKCS11Factory.buildSettingsString(library, slot);
			// The returned provider is not kept; the call acts as a probe, since a configuration
			// error throws and the slot is skipped by the catch below.
			SunPKCS11Factory.createAndRegisterSunPKCS11Provider(settings);

			// default slot
			if (slot == SunPKCS11Factory.DEFAULT_SLOT) {
				// The default slot gets a placeholder token with empty name and reader, without
				// any native slot or token query.
				final Token tk = new Token();
				tk.library = library;
				tk.slot = slot;
				tk.name = "";
				tk.readerName = "";
				return tk;
			}

			final PKCS11 pkcs = getPkcs11ByReflection(library);
			if (pkcs == null) {
				LOGGER.warn("PKCS11 reflection failed (null)");
				return null;
			}

			final CK_INFO info = pkcs.C_GetInfo();
			final CK_SLOT_INFO slotInfo = pkcs.C_GetSlotInfo(slot);
			final CK_TOKEN_INFO tokenInfo = pkcs.C_GetTokenInfo(slot);

			LOGGER.debug("\nDriver Info: \n" + info);
			LOGGER.debug("\nSlot " + slot + " Info: \n" + slotInfo);
			LOGGER.debug("\nToken " + slot + " Info: \n" + tokenInfo);

			final String flags = Functions.slotInfoFlagsToString(slotInfo.flags);
			// Slots whose flags lack CKF_TOKEN_PRESENT yield null, so listActiveTokens drops them.
			final boolean tokenPresent = flags.contains("CKF_TOKEN_PRESENT");
			// ignore this slot if no token is present
			if (!tokenPresent) {
				return null;
			}

			String slotName = new String(slotInfo.slotDescription).trim();
			// Drops a trailing " 0" from the reader description, e.g. "Card Reader 0" (length 13)
			// becomes "Card Reader" via substring(0, 11).
			if (slotName.endsWith(" 0")) {
				slotName = slotName.substring(0, slotName.length() - 2);
			}

			final Token tk = new Token();
			tk.library = library;
			tk.slot = slot;
			tk.name = new String(tokenInfo.label).trim();
			tk.readerName = slotName;
			return tk;
		} catch (Exception e) {
			// Only configuration parse errors are logged; every other exception skips the slot
			// silently.
			if (StringUtils.contains(e.getMessage(), "Error parsing configuration")) {
				LOGGER.error("ConfigurationException for library with path: " + library + " and slot:" + slot, e);
			}
			return null;
		}
	}

	/**
	 * Fields are set only by findToken; toString shows a short placeholder text for the default
	 * slot.
	 */
	@SuppressWarnings("javadoc")
	public static class Token {
		private String name;
		private String readerName;
		private int slot;
		private String library;

		public String getLibrary() {
			return library;
		}

		public String getName() {
			return name;
		}

		public String getReaderName() {
			return readerName;
		}

		public int getSlot() {
			return slot;
		}

		@Override
		public String toString() {
			if (slot == SunPKCS11Factory.DEFAULT_SLOT) {
				return "unknown token (" + library + ", default slot)";
			} else {
				return name + " (" + library + ", slot " + slot + ", " + readerName + ")";
			}
		}
	}

	/**
	 * Picks whichever getInstance signature the running PKCS11 class declares and returns null on
	 * any failure, which findToken treats as a skipped slot.
	 */
	private static PKCS11 getPkcs11ByReflection(String library) {
		PKCS11 pkcs = null;

		// use reflection
		try {
			// first try the four-argument signature of getInstance
			Method met = PKCS11.class.getMethod("getInstance",
					new Class[] { String.class, String.class, CK_C_INITIALIZE_ARGS.class, Boolean.TYPE });
			pkcs = (PKCS11) met.invoke(null, library, null, null, false);
		} catch (NoSuchMethodException e) {
			// Used only when the four-argument method is absent.
			try {
				// fall back to the three-argument signature of getInstance
				Method met = PKCS11.class.getMethod("getInstance",
						new Class[] { String.class, CK_C_INITIALIZE_ARGS.class, Boolean.TYPE });
				pkcs = (PKCS11) met.invoke(null, library, null, false);
			} catch (Exception e2) {
				LOGGER.warn("Cannot instance PKCS11", e2);
				return null;
			}
		} catch (IllegalAccessException e) {
			LOGGER.error("PKCS11 not loadable", e);
			return null;
		} catch (IllegalArgumentException e) {
			LOGGER.error("PKCS11 not loadable", e);
			return null;
		} catch (InvocationTargetException e) {
			LOGGER.error("PKCS11 not loadable", e);
			return null;
		}
		return pkcs;
	}
}
