package ch.admin.suis.security.tools;

import ch.admin.suis.security.tools.exception.SecurityToolsException;

/**
 * Raised by PdfSigner when the input, the signature parameters or the signing itself fail.
 */
public class PdfSignerException extends SecurityToolsException {

  /**
   * Carries only a message, with no cause to chain.
   */
  public PdfSignerException(String msg) {
    super(msg);
  }

  /**
   * Keeps the underlying failure as the cause.
   */
  public PdfSignerException(String msg, Throwable cause) {
    super(msg, cause);
  }

}
