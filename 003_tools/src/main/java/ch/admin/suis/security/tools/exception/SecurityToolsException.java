/*
 * Checked base exception for the security tools, in which each constructor hands its message and
 * cause straight to Exception.
 */
package ch.admin.suis.security.tools.exception;

public class SecurityToolsException extends Exception {

  public SecurityToolsException() {
    super();
  }

  public SecurityToolsException(String msg) {
    super(msg);
  }

  public SecurityToolsException(String msg, Throwable cause) {
    super(msg, cause);
  }

  public SecurityToolsException(Throwable cause) {
    super(cause);
  }

}
