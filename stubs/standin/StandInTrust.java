/*
 * Stand-in part (stubs/): makes this JVM trust the stand-in web server's localhost certificate
 * (stubs/standin/localhost.p12, made with the JDK's keytool, SAN dns:localhost, ip:127.0.0.1).
 * The app opens plain HttpsURLConnections with the default socket factory and host-name check, so
 * install() sets that default factory (call it again in each Robolectric test: it picks the TLS
 * provider of the running sandbox); the host-name check stays as it is.
 */
package standin;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StandInTrust {
    /** Folder of the stand-in's files; -Dstandin.dir overrides it (default: relative to the project root). */
    public static final Path DIR = Path.of(System.getProperty("standin.dir", "stubs/standin"));
    static final char[] PASSWORD = "standin".toCharArray();

    private StandInTrust() {}

    static KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DIR.resolve("localhost.p12"))) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }

    /**
     * Robolectric puts Conscrypt first among the security providers, and the JDK's own TLS then
     * fails while setting up its EC groups; so TLS runs on Conscrypt whenever it is installed.
     */
    static SSLContext tls() throws Exception {
        return SSLContext.getInstance("TLS", Security.getProvider("Conscrypt") != null ? "Conscrypt" : "SunJSSE");
    }

    /** The server's side: its key and certificate. */
    static SSLContext serverContext() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), PASSWORD);
        SSLContext ctx = tls();
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Makes every later HttpsURLConnection of this JVM trust the stand-in's certificate. */
    public static synchronized void install() {
        try {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("standin", keyStore().getCertificate("localhost"));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext ctx = tls();
            ctx.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException("cannot trust the stand-in certificate", e);
        }
    }
}
