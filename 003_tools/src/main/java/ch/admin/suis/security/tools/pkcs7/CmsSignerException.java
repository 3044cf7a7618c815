/*
 * Wraps failures from CMS signing, verification, parsing and encoding as a SecurityToolsException,
 * with or without a message or cause.
 */
package ch.admin.suis.security.tools.pkcs7;

import ch.admin.suis.security.tools.exception.SecurityToolsException;

public class CmsSignerException extends SecurityToolsException {

  public CmsSignerException() {
    super();
  }

  public CmsSignerException(String msg) {
    super(msg);
  }

  public CmsSignerException(String msg, Throwable cause) {
    super(msg, cause);
  }

  public CmsSignerException(Throwable cause) {
    super(cause);
  }

}
