/*
 * Serves one random APK-shaped zip over loopback HTTPS and reports its URL and SHA-256.
 */
package mynet.host;

import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands for the update download server that AppUpgradeInstaller downloads from: a loopback HTTPS
 * server serving one APK-shaped zip made at start (a random payload, so each run's file and digest
 * differ); its URL and SHA-256 are handed to the caller.
 */
public final class UpdateDownloadServer {
    public final String url;
    public final String sha256;

    private UpdateDownloadServer(String url, String sha256) {
        this.url = url;
        this.sha256 = sha256;
    }

    public static UpdateDownloadServer start() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buf)) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            byte[] payload = new byte[192 * 1024];
            new SecureRandom().nextBytes(payload);
            zip.write(payload);
        }
        byte[] apk = buf.toByteArray();
        String path = "/updates/mynet.apk";
        HttpsServer server = LoopbackTls.newServer();
        server.createContext("/updates/", exchange -> LoopbackTls.reply(exchange,
                path.equals(exchange.getRequestURI().getPath()) ? apk : null,
                "application/vnd.android.package-archive"));
        server.start();
        return new UpdateDownloadServer(LoopbackTls.baseUrl(server) + path, LoopbackTls.sha256Hex(apk));
    }
}
