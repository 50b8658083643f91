package mynet.host;

import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands for the rules mirror that SrsRulesetManager.syncFromMirror fetches from: a loopback HTTPS
 * server serving, under {base}/, every *.srs file of one directory and a SHA256SUMS manifest
 * computed at start from exactly the bytes it serves.
 */
public final class RulesMirrorServer {
    private RulesMirrorServer() {}

    /** Starts the mirror for the .srs files in dir; returns its base URL (https://127.0.0.1:port/rules). */
    public static String start(File dir) throws Exception {
        Map<String, byte[]> files = new TreeMap<>();
        StringBuilder sums = new StringBuilder();
        File[] srs = dir.listFiles((d, name) -> name.endsWith(".srs"));
        if (srs == null || srs.length == 0) throw new IllegalArgumentException("no .srs files in " + dir);
        for (File f : srs) {
            byte[] bytes = Files.readAllBytes(f.toPath());
            files.put(f.getName(), bytes);
            sums.append(LoopbackTls.sha256Hex(bytes)).append("  ").append(f.getName()).append('\n');
        }
        files.put("SHA256SUMS", sums.toString().getBytes(StandardCharsets.UTF_8));
        HttpsServer server = LoopbackTls.newServer();
        server.createContext("/rules/", exchange -> LoopbackTls.reply(exchange,
                files.get(exchange.getRequestURI().getPath().substring("/rules/".length())),
                "application/octet-stream"));
        server.start();
        return LoopbackTls.baseUrl(server) + "/rules";
    }
}
