package mynet.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands for the app's API server (the endpoint PlatformBridge.performSyncAndVaultBundle calls)
 * and for the proxy nodes it hands out: a loopback HTTPS server (LoopbackTls) answering
 * POST /api/v1/mobile/bundle. It opens the client's signed envelope with the public key its data
 * file (mynet-api-data.json on the test class path) holds for the X-User-Id user, refuses an unknown
 * user, a wrong signature or a stale envelope (401) and a payload that disagrees with the headers
 * (400), and answers the user's bundle (subscription, allowed policy groups, their nodes with the
 * user's credential, the requesting device) in an envelope signed with the server key whose public
 * half the core stand-in pins. The nodes' address is a loopback TCP listener that accepts and
 * closes, so latency tests measure a real round trip.
 */
public final class ApiServer {
    public static final String BUNDLE_PATH = "/api/v1/mobile/bundle";

    private ApiServer() {}

    /** Starts the server; returns its base URL (https://127.0.0.1:port). */
    public static String start() throws Exception {
        JSONObject data;
        try (InputStream in = ApiServer.class.getResourceAsStream("/mynet-api-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        ServerSocket nodes = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    nodes.accept().close();
                } catch (IOException e) {
                    return;
                }
            }
        }, "api-stand-in-nodes");
        accept.setDaemon(true);
        accept.start();
        String nodeAddress = InetAddress.getLoopbackAddress().getHostAddress() + ":" + nodes.getLocalPort();
        HttpsServer server = LoopbackTls.newServer();
        server.createContext(BUNDLE_PATH, exchange -> {
            try {
                handle(exchange, data, nodeAddress);
            } catch (Exception e) {
                send(exchange, 500, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
            }
        });
        server.start();
        return LoopbackTls.baseUrl(server);
    }

    private static void handle(HttpExchange exchange, JSONObject data, String nodeAddress) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"error\":\"method not allowed\"}");
            return;
        }
        String userId = String.valueOf(exchange.getRequestHeaders().getFirst("X-User-Id"));
        JSONObject user = data.getJSONObject("users").optJSONObject(userId);
        if (user == null) {
            send(exchange, 401, "{\"error\":\"unknown user\"}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        long now = System.currentTimeMillis() / 1000;
        JSONObject payload;
        String nonce;
        try {
            payload = new JSONObject(ShadowSecurebox.openEnvelope(body, "POST", BUNDLE_PATH, user.getString("public_key"), now));
            nonce = new JSONObject(body).getString("nonce");
        } catch (Exception e) {
            send(exchange, 401, new JSONObject().put("error", String.valueOf(e.getMessage())).toString());
            return;
        }
        String deviceId = payload.optString("device_id");
        String headerDevice = exchange.getRequestHeaders().getFirst("X-Device-Id");
        if (!userId.equals(payload.optString("user_id")) || deviceId.isBlank()
                || (headerDevice != null && !headerDevice.equals(deviceId))) {
            send(exchange, 400, "{\"error\":\"payload does not match the request\"}");
            return;
        }
        JSONObject bundle = bundleFor(data, user, deviceId, nodeAddress, now);
        send(exchange, 200, ShadowSecurebox.sealEnvelope(bundle.toString(), data.getString("server_signing_seed"),
                "POST", BUNDLE_PATH, nonce, now));
    }

    /** The user's allowed groups, the nodes of those groups with the user's credential. */
    private static JSONObject bundleFor(JSONObject data, JSONObject user, String deviceId, String nodeAddress, long now) throws Exception {
        JSONArray allowed = user.getJSONArray("policy_groups"), groups = new JSONArray(), nodes = new JSONArray();
        JSONArray allGroups = data.getJSONArray("policy_groups"), allNodes = data.getJSONArray("nodes");
        for (int i = 0; i < allGroups.length(); i++) {
            JSONObject g = allGroups.getJSONObject(i);
            for (int j = 0; j < allowed.length(); j++) if (allowed.getString(j).equals(g.getString("slug"))) groups.put(g);
        }
        for (int i = 0; i < allNodes.length(); i++) {
            JSONObject n = new JSONObject(allNodes.getJSONObject(i).toString());
            boolean used = false;
            for (int j = 0; j < groups.length(); j++) used |= ShadowSecurebox.members(groups.getJSONObject(j), allNodes).stream()
                    .anyMatch(m -> m.optLong("id") == n.optLong("id"));
            if (used) nodes.put(n.put("server", nodeAddress).put("uuid", user.getString("node_uuid")));
        }
        JSONObject bundle = new JSONObject().put("subscription", user.getJSONObject("subscription"))
                .put("policy_groups", groups).put("nodes", nodes).put("engine_hints", data.getJSONObject("engine_hints"))
                .put("city_routing_enabled", data.optBoolean("city_routing_enabled")).put("device_id", deviceId);
        String etag = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(bundle.toString().getBytes(StandardCharsets.UTF_8))).substring(0, 16);
        return bundle.put("etag", etag).put("generated_at", now);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
