/*
 * Stand-in servers for what the libraries call and cannot be had here: the timestamp authority
 * (/tsa), the CA services (/crl, /ocsp) and the validation service (/service/getMandators,
 * /service/v3), on one port of localhost. Tests start and stop them in-process; main serves them
 * until the process is ended.
 */
package ch.admin.suis.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in servers on one port of localhost.
 */
public class StubServers {

    private final int port;
    private String tsaCredentials;
    private String serviceCredentials;
    private String proxyCredentials;
    private String[] httpsCipherSuites;
    private HttpServer server;
    private StubCertificateAuthority ca;
    private StubTimestampAuthority tsa;
    private final AtomicInteger proxiedRequests = new AtomicInteger();

    /**
     * @param port the port on localhost, 0 for any free one
     */
    public StubServers(final int port) {
        this.port = port;
    }

    /** Requires Basic authentication with this account from TSA clients. */
    public void setTsaAccount(final String user, final String password) {
        tsaCredentials = user + ":" + password;
    }

    /** Requires Basic authentication with this user from validation service clients. */
    public void setServiceUser(final String user, final String password) {
        serviceCredentials = user + ":" + password;
    }

    /**
     * Lets the servers act as an HTTP proxy for themselves that requires this user (answering 407
     * without it), so that a client's proxy authentication can be seen at work.
     */
    public void setProxyUser(final String user, final String password) {
        proxyCredentials = user + ":" + password;
    }

    /**
     * Serves HTTPS with a certificate of the stand-in CA for localhost, accepting only these TLS
     * 1.2 cipher suites.
     */
    public void setHttps(final String... cipherSuites) {
        httpsCipherSuites = cipherSuites.clone();
    }

    public synchronized void start() throws IOException, GeneralSecurityException {
        final InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        server = httpsCipherSuites == null ? HttpServer.create(address, 0) : HttpsServer.create(address, 0);
        ca = new StubCertificateAuthority("Stand-in Root CA", getBaseUrl());
        tsa = new StubTimestampAuthority(ca);
        if (server instanceof HttpsServer) {
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tlsContext()) {
                @Override
                public void configure(final HttpsParameters params) {
                    params.setProtocols(new String[] { "TLSv1.2" });
                    params.setCipherSuites(httpsCipherSuites);
                }
            });
        }
        final StubValidationService validation = new StubValidationService();
        server.createContext("/tsa", exchange -> serve(exchange, tsaCredentials, "application/timestamp-reply",
                () -> tsa.respond(body(exchange))));
        server.createContext("/crl", exchange -> serve(exchange, null, "application/pkix-crl", ca::getCrl));
        server.createContext("/ocsp", exchange -> serve(exchange, null, "application/ocsp-response",
                () -> ca.answerOcsp(body(exchange))));
        server.createContext("/service/getMandators", exchange -> serve(exchange, serviceCredentials,
                "application/json", () -> validation.getMandators(query(exchange, "language"))));
        server.createContext("/service/v3", exchange -> serve(exchange, serviceCredentials, "application/json",
                () -> validation.validate(body(exchange))));
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** @return e.g. http://127.0.0.1:8080, the URL every service is under */
    public String getBaseUrl() {
        final String scheme = httpsCipherSuites == null ? "http" : "https";
        return scheme + "://" + (httpsCipherSuites == null ? "127.0.0.1" : "localhost") + ":"
                + server.getAddress().getPort();
    }

    public String getTsaUrl() {
        return getBaseUrl() + "/tsa";
    }

    public StubCertificateAuthority getCertificateAuthority() {
        return ca;
    }

    public StubTimestampAuthority getTimestampAuthority() {
        return tsa;
    }

    /** @return how many requests came through the proxy */
    public int getProxiedRequests() {
        return proxiedRequests.get();
    }

    private SSLContext tlsContext() throws GeneralSecurityException, IOException {
        final StubCertificateAuthority.Credentials host = ca.issueServer("localhost");
        final KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("localhost", host.getPrivateKey(), new char[0], host.getChain());
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, new char[0]);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** What a handler answers. */
    private interface Answer {
        byte[] get() throws IOException, GeneralSecurityException;
    }

    private void serve(final HttpExchange exchange, final String credentials, final String contentType,
            final Answer answer) throws IOException {
        try {
            // A request sent through a proxy carries the absolute URL as its target. Such a
            // request is counted and answered here by the local handler, not forwarded on as a
            // real proxy would do.
            if (exchange.getRequestURI().isAbsolute()) {
                proxiedRequests.incrementAndGet();
                if (proxyCredentials != null && !authorized(exchange, "Proxy-Authorization", proxyCredentials)) {
                    exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"stand-in proxy\"");
                    send(exchange, 407, "text/plain", "proxy authentication required".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            if (credentials != null && !authorized(exchange, "Authorization", credentials)) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stand-in\"");
                send(exchange, 401, "text/plain", "authentication required".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, contentType, answer.get());
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static boolean authorized(final HttpExchange exchange, final String header, final String credentials) {
        final String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        return expected.equals(exchange.getRequestHeaders().getFirst(header));
    }

    private static void send(final HttpExchange exchange, final int status, final String contentType,
            final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] body(final HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static String query(final HttpExchange exchange, final String name) {
        final String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    /**
     * Serves the stand-ins until the process is ended.
     *
     * @param args [port [signer.p12 password]]: with a file name, also writes a PKCS#12 signer
     *             (alias "signer") issued by the stand-in CA, and its root certificate beside it
     */
    public static void main(final String[] args) throws Exception {
        final StubServers servers = new StubServers(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        servers.start();
        System.out.println("Stand-ins at " + servers.getBaseUrl() + ": /tsa /crl /ocsp /service/getMandators /service/v3");
        if (args.length > 2) {
            final StubCertificateAuthority.Credentials signer =
                    servers.getCertificateAuthority().issueSigner("CN=Example Signer,O=Stand-in,C=CH");
            Files.write(new File(args[1]).toPath(), signer.toPkcs12("signer", args[2]));
            Files.write(new File(args[1] + ".root.cer").toPath(), servers.getCertificateAuthority().getCertificate().getEncoded());
            System.out.println("Signer written to " + args[1] + " (alias signer), root certificate to " + args[1] + ".root.cer");
        }
    }
}
