package ch.admin.suis.client.core.service;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.apache.log4j.Logger;

/**
 * Authenticator for a proxy
 */
public class ProxyAuthenticator extends Authenticator {
  /**
   * Proxy credentials go only through this authenticator; the logger records that it was called
   * and never logs the user or password.
   */
  private static final Logger LOGGER = Logger.getLogger(ProxyAuthenticator.class);

  private String proxyUser;
  private String proxyPass;

  /**
   * Constructor
   * 
   * @param proxyUser
   *          username for the proxy authentication
   * @param proxyPass
   *          password for the proxy authentication
   */
  public ProxyAuthenticator(String proxyUser, String proxyPass) {
    this.proxyUser = proxyUser;
    this.proxyPass = proxyPass;
  }

  @Override
  public PasswordAuthentication getPasswordAuthentication() {
    LOGGER.debug("ProxyAuthenticator called");
    // the proxy credentials go to the proxy only, never to a server that asks for a login
    if (getRequestorType() != RequestorType.PROXY) {
      return null;
    }
    // proxyPass must not be null here, or toCharArray throws a NullPointerException on each proxy
    // challenge.
    return new PasswordAuthentication(this.proxyUser, this.proxyPass.toCharArray());
  }
}
