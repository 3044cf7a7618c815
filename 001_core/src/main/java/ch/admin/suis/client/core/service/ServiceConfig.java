/*
 * Mutable holder of the settings a service client reads. The URL is set at construction. Every
 * other setting stays null or false until its setter is called. Each getter returns the stored
 * reference as it is, so arrays passed in stay shared with the caller. RestServiceClientTest fills
 * it for basic authentication, proxy authentication with a request dump, and a TLS 1.2 context
 * limited to one cipher suite.
 */
package ch.admin.suis.client.core.service;

import javax.net.ssl.SSLContext;

/**
 * Connection settings of the validation service client: URL, proxy and basic authentication, TLS
 * context with its cipher list, and the request dump.
 */
public class ServiceConfig {
    private String serviceUrl;
    /**
     * False by default. The tests switch it on together with proxyUser and proxyPass to get past a
     * proxy that demands a login.
     */
    private boolean useProxyAuthentication;
    private String proxyUser;
    private String proxyPass;
    /**
     * In the tests these are the user and password the stub service demands. Without them it
     * answers 401.
     */
    private String basicAuthUser;
    private String basicAuthPassword;
    /**
     * When true, the tests find the request line and the response body on standard output.
     */
    private boolean dumpRequestResponse;
    private SSLContext sslContext;
    /**
     * Suite names such as TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256. The array is stored as passed in,
     * not copied.
     */
    private String[] enabledCiphers;

    public ServiceConfig(final String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(final String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public boolean isUseProxyAuthentication() {
        return useProxyAuthentication;
    }

    public void setUseProxyAuthentication(final boolean useProxyAuthentication) {
        this.useProxyAuthentication = useProxyAuthentication;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(final String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyPass() {
        return proxyPass;
    }

    public void setProxyPass(final String proxyPass) {
        this.proxyPass = proxyPass;
    }

    public String getBasicAuthUser() {
        return basicAuthUser;
    }

    public void setBasicAuthUser(final String basicAuthUser) {
        this.basicAuthUser = basicAuthUser;
    }

    public String getBasicAuthPassword() {
        return basicAuthPassword;
    }

    public void setBasicAuthPassword(final String basicAuthPassword) {
        this.basicAuthPassword = basicAuthPassword;
    }

    public boolean isDumpRequestResponse() {
        return dumpRequestResponse;
    }

    public void setDumpRequestResponse(final boolean dumpRequestResponse) {
        this.dumpRequestResponse = dumpRequestResponse;
    }

    /**
     * Without a context the platform's default HTTPS settings are used and the cipher list is
     * ignored.
     */
    public SSLContext getSslContext() {
        return sslContext;
    }

    public void setSslContext(final SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    public String[] getEnabledCiphers() {
        return enabledCiphers;
    }

    public void setEnabledCiphers(final String[] enabledCiphers) {
        this.enabledCiphers = enabledCiphers;
    }
}
