package ch.admin.suis.security.tools.pkcs11;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import sun.security.pkcs11.wrapper.PKCS11;

/**
 * This class is needed to finalize the registered PKCS11 instances. They all need to be finalized
 * before closing the jvm, otherwise native resources are not released.
 */
public class PKCS11Finalizer {
	private static final Logger LOGGER = Logger.getLogger(PKCS11Finalizer.class);

	/**
	 * Created lazily by the first registration, so the shutdown hook is installed only once
	 * something needs finalizing.
	 */
	private static PKCS11Finalizer instance = null;

	private final List<PKCS11> pkcs11List = new LinkedList<>();

	private PKCS11Finalizer() {
		/* just private constructor */
		addShutdownHook();
	}

	/**
	 * Registers a PKCS11 instance to be finalized on shutdown.
	 * 
	 * @param pkcs11
	 *            the object to be finished
	 */
	public static void addPkcs11ToBeFinalized(PKCS11 pkcs11) {
		getInstance().add(pkcs11);
	}

	/**
	 * Not synchronized: two threads registering at once could each create an instance and install
	 * a second hook.
	 */
	private static PKCS11Finalizer getInstance() {
		if (instance == null) {
			instance = new PKCS11Finalizer();
		}
		return instance;
	}

	private void addShutdownHook() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				/* do the finalization - for all existing objects */
				if (instance != null) {
					// Each registered instance is finalized in registration order; a failure on
					// one is logged and does not stop the rest.
					for (PKCS11 pkcs11 : pkcs11List) {
						try {
							pkcs11.C_Finalize(null);
							LOGGER.debug("successfully finalized PKCS11 instance");
						} catch (Exception e) {
							LOGGER.info("not able to finalize PKCS11 instance.");
						}

					}
				}
			}
		});
	}

	private void add(PKCS11 pkcs11) {
		pkcs11List.add(pkcs11);
	}

}
