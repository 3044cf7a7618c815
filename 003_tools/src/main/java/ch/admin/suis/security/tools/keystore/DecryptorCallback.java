/*
 * Single-method contract that turns an input string into a decrypted string.
 */
package ch.admin.suis.security.tools.keystore;

public interface DecryptorCallback {
  String decrypt(String input);
}
