/*
 * Checked exception for a wrong PIN, built with a message and an optional cause passed to
 * SecurityToolsException.
 */
package ch.admin.suis.security.tools.keystore;

import ch.admin.suis.security.tools.exception.SecurityToolsException;

public class PINWrongException extends SecurityToolsException {
  static final long serialVersionUID = 0l;
  
  public PINWrongException(String aMessage) {
    super(aMessage);
  }
  
  public PINWrongException(String aMessage, Throwable aCause) {
    super(aMessage, aCause);
  }
  
}
