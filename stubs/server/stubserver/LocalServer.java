// Stand-in for the SDKs' servers, which these machines lack: one small HTTPS and HTTP server on
// this machine's loopback only. Each part installs the paths its code calls with handle(); every
// handler answers from the request. The certificate is the build's own (target/stub-server.p12),
// and trustThisMachine() makes HttpsURLConnection accept it.
package stubserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class LocalServer {
    public static final String KEYSTORE = System.getProperty("stubserver.keystore", "target/stub-server.p12");
    private static final char[] PASSWORD = "stubserver".toCharArray();
    private static LocalServer instance;

    private final SSLContext ssl;
    private final HttpsServer https;
    private final HttpServer http;

    private LocalServer() throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        https.start();
        http.start();
    }

    /** The one server of this process, started on first use. */
    public static synchronized LocalServer get() {
        if (instance == null) {
            try {
                instance = new LocalServer();
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException("local server: " + e, e);
            }
        }
        return instance;
    }

    /** Answers path (and everything below it) on both the HTTPS and the HTTP port. */
    public synchronized LocalServer handle(String path, HttpHandler handler) {
        for (HttpServer server : new HttpServer[] {https, http}) {
            try {
                server.removeContext(path);
            } catch (IllegalArgumentException e) {
                // not yet installed
            }
            server.createContext(path, handler);
        }
        return this;
    }

    /** host:port of the HTTPS side, for code that builds https://{host}/... URLs. */
    public String host() {
        return "127.0.0.1:" + https.getAddress().getPort();
    }

    /** host:port of the plain HTTP side. */
    public String httpHost() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    /** Makes HttpsURLConnection trust this server's certificate for 127.0.0.1 and localhost. */
    public LocalServer trustThisMachine() {
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(
                (name, session) -> "127.0.0.1".equals(name) || "localhost".equals(name));
        return this;
    }
}
