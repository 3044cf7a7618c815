/*
 * Checked exception for an invalid PIN, with a message and an optional cause passed to
 * SecurityToolsException.
 */
package ch.admin.suis.security.tools.keystore;

import ch.admin.suis.security.tools.exception.SecurityToolsException;

public class PINInvalidException extends SecurityToolsException {
  static final long serialVersionUID = 0l;
  
  public PINInvalidException(String aMessage) {
    super(aMessage);
  }
  
  public PINInvalidException(String aMessage, Throwable aCause) {
    super(aMessage, aCause);
  }
}
