/*
 * Wraps the socket factory of a given SSL context so that every socket made by any of its
 * createSocket variants passes through configure, which limits the enabled cipher suites to the
 * configured list. A null or empty list leaves each socket with the context's own defaults, and
 * getDefaultCipherSuites reports the same choice. Supported suites always come from the wrapped
 * factory. The cipher array is kept as passed in, and getDefaultCipherSuites hands out a copy of
 * it.
 */
package ch.admin.suis.client.core.common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory over an SSL context whose sockets enable only the configured cipher suites, or the
 * context's defaults when none are configured.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {

    /**
     * Taken from the context once, at construction, and used to create every socket.
     */
    private final SSLSocketFactory factory;
    private final String[] enabledCiphers;

    public CustomSSLSocketFactory(final SSLContext sslContext, final String[] enabledCiphers) {
        this.factory = sslContext.getSocketFactory();
        this.enabledCiphers = enabledCiphers;
    }

    /**
     * The cast relies on an SSLContext socket factory producing SSLSocket instances.
     * setEnabledCipherSuites rejects a suite name the socket does not support with
     * IllegalArgumentException.
     */
    private Socket configure(final Socket socket) {
        if (enabledCiphers != null && enabledCiphers.length > 0) {
            ((SSLSocket) socket).setEnabledCipherSuites(enabledCiphers);
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        if (enabledCiphers != null && enabledCiphers.length > 0) {
            // Returns a clone so a caller cannot change the configured list through the returned
            // array.
            return enabledCiphers.clone();
        }
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return configure(factory.createSocket());
    }

    @Override
    public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose)
            throws IOException {
        return configure(factory.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException {
        return configure(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort)
            throws IOException {
        return configure(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        return configure(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress,
            final int localPort) throws IOException {
        return configure(factory.createSocket(address, port, localAddress, localPort));
    }
}
