/*
 * Checked exception raised when a signing keystore is unusable, as thrown by the checks and
 * selection in KeystoreUtil.
 */
package ch.admin.suis.security.tools.keystore;

import ch.admin.suis.security.tools.exception.SecurityToolsException;

public class SignerKeyStoreException extends SecurityToolsException {

  public SignerKeyStoreException() {
    super();
  }

  public SignerKeyStoreException(String msg) {
    super(msg);
  }

  public SignerKeyStoreException(String msg, Throwable cause) {
    super(msg, cause);
  }

}
