package mynet.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.Executors;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stands for the servers' TLS certificate and the device trust store that accepts it: a
 * self-signed certificate for localhost / 127.0.0.1 made at start with the JDK's keytool, HTTPS
 * servers on the loopback address that present it, and {@link #trust()}, which makes this JVM
 * trust it for every https connection, as a device would with it in its trust store.
 * Shared by the loopback servers (rules mirror, update download, API server).
 */
public final class LoopbackTls {
    private static final String ALIAS = "loopback";
    private static final char[] PASS = "loopback".toCharArray();
    private static SSLContext context;

    private LoopbackTls() {}

    /** The TLS context holding the certificate as key and as the only trusted one; made once. */
    public static synchronized SSLContext context() throws Exception {
        if (context != null) return context;
        Path store = Files.createTempDirectory("mynet-tls").resolve("loopback.p12");
        Process keytool = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", ALIAS, "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", new String(PASS))
                .redirectErrorStream(true).start();
        String out = new String(keytool.getInputStream().readAllBytes());
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry(ALIAS, keys.getCertificate(ALIAS));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        context = ctx;
        return ctx;
    }

    /** Makes every https connection of this JVM trust the loopback certificate. */
    public static void trust() throws Exception {
        SSLContext ctx = context();
        // Unlike a device trust store, which keeps the system's certificate authorities, the
        // default context now trusts this one certificate alone, so an https connection made
        // through the JVM defaults to any other host fails the handshake.
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    /** An HTTPS server on 127.0.0.1 at a free port, not yet started. */
    public static HttpsServer newServer() throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context()));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "loopback-https");
            t.setDaemon(true);
            return t;
        }));
        return server;
    }

    /** The server's base URL, e.g. https://127.0.0.1:40123 */
    public static String baseUrl(HttpsServer server) {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Sends body with status 200, or 404 when body is null. */
    public static void reply(HttpExchange exchange, byte[] body, String contentType) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static String sha256Hex(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder(64);
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
