/*
 * Keeps all tunnel state in static fields that every call shares: the current Session, the paused
 * and screen flags that the pump thread reads, a log deque trimmed to 500 lines, and the per-group
 * latency map. Vault blobs are opened by openVault and, for summaries and configs, checked against
 * the device salt before buildConfig turns their nodes and groups into outbounds tagged node-<id>
 * under selector or urltest groups. Starting a tunnel halts any earlier Session before the new one
 * asks the bridge for a descriptor and starts its daemon pump thread. Reloading halts the old
 * Session and tells the bridge the service stopped before it starts the new one. urlTestGroup
 * follows the running config's outbound tags up to four levels deep to find the nodes it connects
 * to.
 */
package mynet.host;

import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.EdECPrivateKeySpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import net.lorneto.core.securebox.PlatformBridge;
import net.lorneto.core.securebox.Securebox;
import net.lorneto.core.securebox.TunnelOptions;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stands for the native core library "securebox" (gomobile, not in this repository): the natives
 * of Securebox that SecureBoxCoreAdapter and PlatformBridge call, done in Java.
 * - Vault bundles: AES-256-GCM under the vault key; opened only for the device they were made for.
 *   A client key's Ed25519 signature is stored beside them and checked only when a caller pins a
 *   key, which the app does not.
 * - Envelopes: Ed25519-signed JSON {data,time,nonce,sign} over method, path, time, nonce, body hash.
 * - Config: built from the vault's policy groups and nodes and the TunnelOptions.
 * - Tunnel: asks the platform for the TUN descriptor (openTun), counts what the descriptor really
 *   delivers and reports it through onStatusUpdate until stopTunnel.
 *   THE ENGINE MOVES NO PACKETS: it reads the descriptor but forwards nothing, so downlink and hit
 *   counters stay 0, and the unlock check, which is the engine's part, answers "not unlocked" for
 *   each named service. Diagnostics report the tunnel's state; the targets they are given are not
 *   probed. URL tests and prewarm time real TCP connects to the nodes' addresses and keep a smoothed
 *   (EWMA) latency per group, which clearEWMAState drops.
 */
@Implements(Securebox.class)
public class ShadowSecurebox {
    /** The API server's public key, built into the core as the pinned bootstrap key. */
    static final String BOOTSTRAP_PUB = "YIGrnVmDf44vQ1F+f1ifryLzHKnNHleZWqASjum3MOg=";
    private static final byte[] X509_ED25519 = HexFormat.of().parseHex("302a300506032b6570032100");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ArrayDeque<String> logs = new ArrayDeque<>();

    static long memoryBudget;
    static volatile boolean paused, screenOn = true;
    static volatile String defaultInterface = "";
    static volatile Session session;
    /** Smoothed latency per group: each new measurement weighs 0.3. */
    private static final Map<String, Double> ewma = new ConcurrentHashMap<>();

    @Implementation protected static void _init() { log("core loaded"); }

    @Implementation protected static String coreVersion() { return "securebox-standin-1"; }

    @Implementation
    protected static void setupRuntime(String base, String working, String temp, boolean debug) {
        for (String p : new String[] {base, working, temp}) new java.io.File(p).mkdirs();
        log("runtime set up at " + base + (debug ? " (debug)" : ""));
    }

    @Implementation protected static void configureMemoryBudget(long heapLimitBytes, int gcPercent) {
        memoryBudget = heapLimitBytes;
        log("memory budget " + heapLimitBytes + " bytes, gc " + gcPercent + "%");
    }

    @Implementation protected static void freeOSMemory() { System.gc(); }

    @Implementation protected static void pauseTunnel() { paused = true; log("tunnel paused"); }

    @Implementation protected static void wakeTunnelNow() { paused = false; log("tunnel woken"); }

    @Implementation protected static void recordScreenState(boolean interactive) {
        screenOn = interactive;
        log("screen " + (interactive ? "on" : "off"));
    }

    @Implementation protected static void resetTunnelNetwork() { log("network reset"); }

    @Implementation
    protected static void updateDefaultInterface(String name, int index, boolean expensive, boolean constrained) {
        defaultInterface = name;
        log("default interface " + name + " #" + index + (expensive ? " metered" : ""));
    }

    @Implementation protected static String getSanitizedLogs(int maxLines) {
        synchronized (logs) {
            List<String> all = new ArrayList<>(logs);
            return new JSONArray(all.subList(Math.max(0, all.size() - Math.max(0, maxLines)), all.size())).toString();
        }
    }

    @Implementation protected static String getTrafficStatusJSON() {
        Session s = session;
        return s == null ? null : s.status().toString();
    }

    @Implementation protected static String runTunnelDiagnosticsJSON(String optionsJSON) throws Exception {
        new JSONObject(optionsJSON);
        Session s = session;
        JSONObject out = new JSONObject().put("core", coreVersion()).put("running", s != null)
                .put("paused", paused).put("screen_on", screenOn).put("default_interface", defaultInterface)
                .put("memory_budget_bytes", memoryBudget);
        if (s != null) {
            out.put("tun_fd", s.fd).put("tun_readable", s.in != null).put("status", s.status())
                    .put("outbounds", s.config.optJSONArray("outbounds").length()).put("proxy_rtt_ms", urlTestGroup("proxy"));
        }
        return out.toString();
    }

    @Implementation protected static String runUnlockCheckJSON(String servicesJSON) throws Exception {
        Object parsed = new org.json.JSONTokener(servicesJSON).nextValue();
        JSONArray services = parsed instanceof JSONArray ? (JSONArray) parsed : ((JSONObject) parsed).optJSONArray("services");
        JSONArray results = new JSONArray();
        for (int i = 0; services != null && i < services.length(); i++) {
            Object item = services.get(i);
            String name = item instanceof JSONObject ? ((JSONObject) item).optString("name") : String.valueOf(item);
            results.put(new JSONObject().put("service", name).put("unlocked", false)
                    .put("reason", session == null ? "tunnel not running" : "engine moves no packets"));
        }
        return new JSONObject().put("results", results).toString();
    }

    /** Silent checks of this process and device: name → raised. */
    @Implementation protected static String collectRASPFlags(String packageName, String signingHash) throws Exception {
        boolean su = false;
        for (String p : new String[] {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/data/local/xbin/su"}) {
            su |= new java.io.File(p).exists();
        }
        String maps = readQuietly("/proc/self/maps").toLowerCase();
        String tracer = readQuietly("/proc/self/status").replaceAll("(?s).*TracerPid:\\s*(\\d+).*", "$1");
        String device = (android.os.Build.FINGERPRINT + " " + android.os.Build.HARDWARE).toLowerCase();
        return new JSONObject().put("root", su)
                .put("debugger", android.os.Debug.isDebuggerConnected() || (!tracer.isEmpty() && !tracer.startsWith("0")))
                .put("hook", maps.contains("frida") || maps.contains("xposed") || maps.contains("substrate"))
                .put("emulator", device.contains("generic") || device.contains("goldfish") || device.contains("ranchu"))
                .put("unsigned", signingHash == null || signingHash.isBlank())
                .put("repackaged", !"com.lorneto.client".equals(packageName)).toString();
    }

    private static String readQuietly(String path) {
        try {
            return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    // --- envelopes ---

    @Implementation protected static String bootstrapPubKeyBase64() { return BOOTSTRAP_PUB; }

    @Implementation
    protected static String sealEnvelopeJSON(String payload, String privB64, String method, String path, String nonce) throws Exception {
        return sealEnvelope(payload, privB64, method, path, nonce, System.currentTimeMillis() / 1000);
    }

    @Implementation
    protected static String openEnvelopeJSON(String json, String keyId, String method, String path, String pubB64) throws Exception {
        return openEnvelope(json, method, path, pubB64, System.currentTimeMillis() / 1000);
    }

    /** Signs payload for method and path at time now; a blank nonce gets a random one. */
    public static String sealEnvelope(String payload, String privB64, String method, String path, String nonce, long now) throws Exception {
        if (nonce == null || nonce.isBlank()) nonce = b64(random(16));
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        String canonical = canonical(method, path, now, nonce, data);
        return new JSONObject().put("data", b64(data)).put("time", String.valueOf(now)).put("nonce", nonce)
                .put("sign", b64(sign(privB64, canonical.getBytes(StandardCharsets.UTF_8)))).toString();
    }

    /** Checks signature (by pubB64), method, path and time window; returns the payload. */
    public static String openEnvelope(String json, String method, String path, String pubB64, long now) throws Exception {
        JSONObject env = new JSONObject(json);
        byte[] data = dec(env.getString("data"));
        long time = Long.parseLong(env.getString("time"));
        String canonical = canonical(method, path, time, env.getString("nonce"), data);
        if (!verify(dec(pubB64), canonical.getBytes(StandardCharsets.UTF_8), dec(env.getString("sign")))) {
            throw new SecurityException("invalid envelope signature");
        }
        if (time > now + Securebox.EnvelopeFutureSkewSeconds || time < now - Securebox.EnvelopeMaxAgeSeconds) {
            throw new SecurityException("envelope outside its time window");
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    private static String canonical(String method, String path, long time, String nonce, byte[] data) throws Exception {
        return "env-v1\n" + method.trim().toUpperCase() + "\n" + path + "\n" + time + "\n" + nonce + "\n"
                + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    // --- vault ---

    @Implementation
    protected static byte[] sealVaultBundle(byte[] bundleJSON, String vaultKeyB64, String privB64) throws Exception {
        byte[] iv = random(12);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, aesKey(dec(vaultKeyB64)), new GCMParameterSpec(128, iv));
        byte[] ct = c.doFinal(bundleJSON);
        JSONObject blob = new JSONObject().put("v", 1).put("iv", b64(iv)).put("ct", b64(ct));
        if (privB64 != null && !privB64.isBlank()) {
            blob.put("pub", b64(publicOf(privB64))).put("sig", b64(sign(privB64, concat(iv, ct))));
        }
        return blob.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Opens a vault blob; with expectedPub it must be signed by that key. */
    static JSONObject openVault(byte[] blob, byte[] key, byte[] expectedPub) throws Exception {
        JSONObject v = new JSONObject(new String(blob, StandardCharsets.UTF_8));
        byte[] iv = dec(v.getString("iv")), ct = dec(v.getString("ct"));
        if (expectedPub != null && expectedPub.length > 0 && !(Arrays.equals(expectedPub, dec(v.optString("pub")))
                && verify(expectedPub, concat(iv, ct), dec(v.optString("sig"))))) {
            throw new SecurityException("vault not signed by the expected key");
        }
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, aesKey(key), new GCMParameterSpec(128, iv));
        return new JSONObject(new String(c.doFinal(ct), StandardCharsets.UTF_8));
    }

    /** Opens the vault and checks that it was made for the device named by salt. */
    private static JSONObject openBoundVault(byte[] blob, String vaultKeyB64, byte[] salt, String pinnedB64) throws Exception {
        JSONObject bundle = openVault(blob, dec(vaultKeyB64), pinnedB64 == null || pinnedB64.isBlank() ? null : dec(pinnedB64));
        String device = bundle.optString("device_id");
        if (salt != null && salt.length > 0 && !device.isEmpty() && !device.equals(new String(salt, StandardCharsets.UTF_8))) {
            throw new SecurityException("vault belongs to another device");
        }
        return bundle;
    }

    @Implementation
    protected static String loadVaultSummary(byte[] blob, String vaultKey, byte[] salt, String pinnedPubKeyB64) throws Exception {
        JSONObject bundle = openBoundVault(blob, vaultKey, salt, pinnedPubKeyB64);
        JSONArray nodes = bundle.optJSONArray("nodes"), groups = new JSONArray();
        JSONArray src = bundle.optJSONArray("policy_groups");
        for (int i = 0; src != null && i < src.length(); i++) {
            JSONObject g = new JSONObject(src.getJSONObject(i).toString());
            groups.put(g.put("node_count", members(g, nodes).size()));
        }
        JSONObject out = new JSONObject(bundle.toString());
        out.remove("nodes");
        return out.put("policy_groups", groups).put("node_count", nodes == null ? 0 : nodes.length())
                .put("city_routing_enabled", bundle.optBoolean("city_routing_enabled")).toString();
    }

    @Implementation
    protected static String buildInMemoryConfigFromVault(byte[] blob, String vaultKey, byte[] salt, TunnelOptions options) throws Exception {
        return buildConfig(openBoundVault(blob, vaultKey, salt, null), Shadow.extract(options)).toString();
    }

    /** The nodes of group: same country (and city, when the group names one); no country = all. */
    static List<JSONObject> members(JSONObject group, JSONArray nodes) {
        List<JSONObject> out = new ArrayList<>();
        String country = group.optString("country_code"), city = group.optString("city");
        for (int i = 0; nodes != null && i < nodes.length(); i++) {
            JSONObject n = nodes.optJSONObject(i);
            if (country.isEmpty() || (country.equalsIgnoreCase(n.optString("country"))
                    && (city.isEmpty() || city.equalsIgnoreCase(n.optString("city"))))) out.add(n);
        }
        return out;
    }

    static JSONObject buildConfig(JSONObject bundle, ShadowTunnelOptions o) throws Exception {
        JSONArray nodes = bundle.optJSONArray("nodes"), groups = bundle.optJSONArray("policy_groups");
        JSONArray outbounds = new JSONArray(), groupTags = new JSONArray(), autoTags = new JSONArray();
        for (int i = 0; nodes != null && i < nodes.length(); i++) outbounds.put(nodeOutbound(nodes.getJSONObject(i), o));
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            if (!o.groupSlug.isEmpty() && !o.groupSlug.equals(g.optString("slug"))) continue;
            JSONArray tags = new JSONArray();
            for (JSONObject n : members(g, nodes)) {
                tags.put("node-" + n.optLong("id"));
                autoTags.put("node-" + n.optLong("id"));
            }
            String type = g.optString("strategy").startsWith("select") ? "selector" : "urltest";
            outbounds.put(new JSONObject().put("type", type).put("tag", g.getString("slug")).put("outbounds", tags));
            groupTags.put(g.getString("slug"));
        }
        if (groupTags.length() == 0) throw new IllegalArgumentException("policy group not found: " + o.groupSlug);
        outbounds.put(new JSONObject().put("type", "selector").put("tag", "proxy").put("outbounds", groupTags).put("default", groupTags.get(0)));
        outbounds.put(new JSONObject().put("type", "urltest").put("tag", "proxy-auto").put("outbounds", autoTags));
        outbounds.put(new JSONObject().put("type", "direct").put("tag", "direct"));
        outbounds.put(new JSONObject().put("type", "block").put("tag", "block"));

        JSONArray address = new JSONArray().put("172.19.0.1/30");
        if (!o.preferIPv4) address.put("fdfe:dcba:9876::1/126");
        JSONArray inbounds = new JSONArray().put(new JSONObject().put("type", "tun").put("tag", "tun-in").put("mtu", o.mtu)
                .put("address", address).put("auto_route", true).put("strict_route", o.enableKillSwitch)
                .put("include_package", array(o.includePackagesJSON)).put("exclude_package", array(o.excludePackagesJSON)));
        if (o.enableLANShare) {
            inbounds.put(new JSONObject().put("type", "mixed").put("tag", "lan-in").put("listen", "0.0.0.0")
                    .put("listen_port", o.lanPort).put("max_connections", o.lanMaxConnections)
                    .put("users", new JSONArray().put(new JSONObject().put("username", o.lanUsername).put("password", o.lanPassword))));
        }

        JSONArray rules = new JSONArray(), ruleSets = new JSONArray();
        rules.put(new JSONObject().put("domain_suffix", array(o.customBlockDomainsJSON)).put("outbound", "block"));
        rules.put(new JSONObject().put("domain_suffix", array(o.customDirectDomainsJSON)).put("outbound", "direct"));
        rules.put(new JSONObject().put("domain_suffix", array(o.customProxyDomainsJSON)).put("outbound", "proxy"));
        if (o.enableAntiAd) rules.put(ruleSet(ruleSets, o, "geosite-category-ads-all", "block"));
        JSONObject scenarios = o.scenarioRulesJSON.isEmpty() ? new JSONObject() : new JSONObject(o.scenarioRulesJSON);
        for (Iterator<String> it = scenarios.keys(); it.hasNext(); ) {
            String set = it.next();
            rules.put(ruleSet(ruleSets, o, set, scenarios.getString(set)));
        }
        String fin = "direct".equals(o.routingMode) ? "direct" : "proxy";
        if (!"global".equals(o.routingMode) && !"direct".equals(o.routingMode)) {
            rules.put(ruleSet(ruleSets, o, "geosite-cn", "direct"));
            rules.put(ruleSet(ruleSets, o, "geoip-cn", "direct"));
            rules.put(ruleSet(ruleSets, o, "geosite-geolocation-!cn", "proxy"));
        }
        return new JSONObject().put("log", new JSONObject().put("level", "info")).put("inbounds", inbounds)
                .put("outbounds", outbounds)
                .put("route", new JSONObject().put("rules", rules).put("rule_set", ruleSets).put("final", fin));
    }

    private static JSONObject ruleSet(JSONArray sets, ShadowTunnelOptions o, String tag, String outbound) throws Exception {
        sets.put(new JSONObject().put("tag", tag).put("type", "local").put("format", "binary")
                .put("path", new java.io.File(o.srsBaseDir, tag + ".srs").getPath()));
        return new JSONObject().put("rule_set", tag).put("outbound", outbound);
    }

    private static JSONObject nodeOutbound(JSONObject n, ShadowTunnelOptions o) throws Exception {
        String server = n.optString("server");
        int colon = server.lastIndexOf(':');
        JSONObject out = new JSONObject().put("type", n.optString("protocol")).put("tag", "node-" + n.optLong("id"))
                .put("server", server.substring(0, Math.max(colon, 0)))
                .put("server_port", colon < 0 ? 443 : Integer.parseInt(server.substring(colon + 1)));
        String protocol = n.optString("protocol");
        if (protocol.equals("vless") || protocol.equals("vmess") || protocol.equals("tuic")) out.put("uuid", n.optString("uuid"));
        else out.put("password", n.optString("server_key", n.optString("uuid")));
        if (!n.optString("method").isEmpty()) out.put("method", n.optString("method"));
        if (!n.optString("flow").isEmpty()) out.put("flow", n.optString("flow"));
        if (!n.optString("security").isEmpty() && !"none".equals(n.optString("security"))) {
            JSONObject tls = new JSONObject().put("enabled", true).put("server_name", n.optString("sni"))
                    .put("insecure", n.optBoolean("allow_insecure")).put("fragment", o.enableTLSFragment)
                    .put("ech", new JSONObject().put("enabled", o.enableECH));
            if ("reality".equals(n.optString("security"))) {
                tls.put("reality", new JSONObject().put("enabled", true).put("public_key", n.optString("reality_public_key"))
                        .put("short_id", n.optString("reality_short_id")));
            }
            out.put("tls", tls);
        }
        if (!n.optString("transport").isEmpty()) {
            out.put("transport", new JSONObject().put("type", n.optString("transport")).put("path", n.optString("path"))
                    .put("host", n.optString("host")).put("service_name", n.optString("service_name")));
        }
        return out;
    }

    // --- tunnel ---

    @Implementation
    protected static void startTunnelWithConfigJSON(String configJSON, TunnelOptions options, PlatformBridge platform) throws Exception {
        JSONObject config = new JSONObject(configJSON);
        Session old = session;
        if (old != null) old.halt();
        session = new Session(config, Shadow.extract(options), platform);
        log("tunnel started");
    }

    @Implementation
    protected static void reloadTunnelWithConfigJSON(String configJSON, TunnelOptions options) throws Exception {
        JSONObject config = new JSONObject(configJSON);
        Session old = session;
        if (old == null) throw new IllegalStateException("tunnel not running");
        old.halt();
        session = null;
        old.platform.onServiceStopped("reload");
        session = new Session(config, Shadow.extract(options), old.platform);
        log("tunnel reloaded");
    }

    @Implementation
    protected static void reloadTunnelFromVault(byte[] blob, String vaultKey, byte[] salt, TunnelOptions options) throws Exception {
        reloadTunnelWithConfigJSON(buildInMemoryConfigFromVault(blob, vaultKey, salt, options), options);
    }

    @Implementation protected static void stopTunnel() {
        Session s = session;
        if (s == null) return;
        session = null;
        s.halt();
        log("tunnel stopped");
        s.platform.onServiceStopped("stopped");
    }

    /** Best TCP connect time in ms to the nodes behind tag in the running config; -1 if none. */
    @Implementation protected static int urlTestGroup(String tag) {
        Session s = session;
        if (s == null) return -1;
        List<JSONObject> nodes = new ArrayList<>();
        resolve(s.config.optJSONArray("outbounds"), tag, nodes, 0);
        int best = -1;
        for (JSONObject n : nodes) best = better(best, connectMs(n.optString("server"), n.optInt("server_port"), 3000));
        log("url test " + tag + ": " + best + " ms, smoothed " + smooth(tag, best) + " ms");
        return best;
    }

    private static void resolve(JSONArray outbounds, String tag, List<JSONObject> into, int depth) {
        for (int i = 0; outbounds != null && depth < 4 && i < outbounds.length(); i++) {
            JSONObject o = outbounds.optJSONObject(i);
            if (!tag.equals(o.optString("tag"))) continue;
            JSONArray members = o.optJSONArray("outbounds");
            if (members == null && o.has("server")) into.add(o);
            for (int j = 0; members != null && j < members.length(); j++) resolve(outbounds, members.optString(j), into, depth + 1);
        }
    }

    static int connectMs(String host, int port, int timeoutMs) {
        long start = System.nanoTime();
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return (int) ((System.nanoTime() - start + 999_999) / 1_000_000);
        } catch (Exception e) {
            return -1;
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
                // a reset by the peer does not undo the measured connect
            }
        }
    }

    /** Folds rtt (if measured) into group's smoothed latency and returns it; -1 when none. */
    private static long smooth(String group, int rtt) {
        Double value = rtt < 0 ? ewma.get(group) : ewma.merge(group, (double) rtt, (old, now) -> old * 0.7 + now * 0.3);
        return value == null ? -1 : Math.round(value);
    }

    @Implementation protected static void clearEWMAState() {
        ewma.clear();
        log("latency state cleared");
    }

    private static int better(int a, int b) { return a < 0 ? b : b < 0 ? a : Math.min(a, b); }

    // --- prewarm ---

    @Implementation
    protected static String prewarmPolicyGroup(byte[] vault, String privB64, byte[] vaultKey, String slug, String baseURL, int timeoutSec, int rounds) throws Exception {
        return prewarm(openVault(vault, vaultKey, privB64 == null || privB64.isBlank() ? null : publicOf(privB64)), slug, baseURL, timeoutSec, rounds).toString();
    }

    @Implementation
    protected static String prewarmPolicyGroupsBatch(byte[] vault, String privB64, byte[] vaultKey, String slugsJSON, String baseURL, int timeoutSec, int rounds) throws Exception {
        JSONObject bundle = openVault(vault, vaultKey, privB64 == null || privB64.isBlank() ? null : publicOf(privB64));
        JSONArray slugs = new JSONArray(slugsJSON);
        JSONObject out = new JSONObject();
        for (int i = 0; i < slugs.length(); i++) {
            try {
                out.put(slugs.getString(i), prewarm(bundle, slugs.getString(i), baseURL, timeoutSec, rounds));
            } catch (IllegalArgumentException e) {
                out.put(slugs.getString(i), new JSONObject().put("error", e.getMessage()));
            }
        }
        return out.toString();
    }

    private static JSONObject prewarm(JSONObject bundle, String slug, String baseURL, int timeoutSec, int rounds) throws Exception {
        JSONArray groups = bundle.optJSONArray("policy_groups");
        JSONObject group = null;
        for (int i = 0; groups != null && i < groups.length(); i++) {
            if (slug.equals(groups.getJSONObject(i).optString("slug"))) group = groups.getJSONObject(i);
        }
        if (group == null) throw new IllegalArgumentException("policy group not found: " + slug);
        JSONArray results = new JSONArray();
        int best = -1;
        for (JSONObject n : members(group, bundle.optJSONArray("nodes"))) {
            String server = n.optString("server");
            int colon = server.lastIndexOf(':'), rtt = -1;
            for (int r = 0; colon > 0 && r < Math.max(1, rounds); r++) {
                rtt = better(rtt, connectMs(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)), timeoutSec * 1000));
            }
            results.put(new JSONObject().put("id", n.optLong("id")).put("name", n.optString("name")).put("rtt_ms", rtt));
            best = better(best, rtt);
        }
        int api = -1;
        if (baseURL != null && !baseURL.isBlank()) {
            URI uri = URI.create(baseURL);
            api = connectMs(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 443, timeoutSec * 1000);
        }
        log("prewarm " + slug + ": best " + best + " ms");
        return new JSONObject().put("group", slug).put("nodes", results).put("best_rtt_ms", best)
                .put("ewma_rtt_ms", smooth(slug, best)).put("api_rtt_ms", api);
    }

    // --- one running tunnel ---

    static final class Session {
        final JSONObject config;
        final ShadowTunnelOptions options;
        final PlatformBridge platform;
        final int fd;
        final long startedAt = System.currentTimeMillis();
        final InputStream in;
        final Thread pump;
        volatile boolean running = true;
        volatile long bytesIn, reads;

        Session(JSONObject config, ShadowTunnelOptions o, PlatformBridge platform) throws Exception {
            this.config = config;
            this.options = o;
            this.platform = platform;
            JSONObject tun = new JSONObject().put("mtu", o.mtu).put("prefer_ipv4", o.preferIPv4)
                    .put("include_package", array(o.includePackagesJSON)).put("exclude_package", array(o.excludePackagesJSON));
            fd = platform.openTun(tun.toString());
            if (fd < 0) throw new IllegalStateException("openTun failed: " + fd);
            InputStream stream = null;
            try {
                // Read-write, so opening a pipe never waits for a writer; the engine writes nothing.
                stream = new FileInputStream(new RandomAccessFile("/proc/self/fd/" + fd, "rw").getFD());
            } catch (Exception e) {
                log("tun descriptor " + fd + " not readable: " + e.getMessage());
            }
            in = stream;
            platform.startDefaultInterfaceMonitor();
            pump = new Thread(this::pump, "securebox-tun");
            pump.setDaemon(true);
            pump.start();
        }

        /** Counts what the descriptor delivers; pushes status every 1 s (10 s with the screen off). */
        private void pump() {
            byte[] buf = new byte[65536];
            long nextPush = 0;
            while (running) {
                try {
                    while (in != null && in.available() > 0) {
                        int n = in.read(buf);
                        if (n <= 0) break;
                        bytesIn += n;
                        reads++;
                    }
                    if (System.currentTimeMillis() >= nextPush && !paused) {
                        platform.onStatusUpdate(status().toString());
                        nextPush = System.currentTimeMillis() + (screenOn ? 1000 : 10000);
                    }
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    log("tun read stopped: " + e.getMessage());
                    running = false;
                }
            }
        }

        JSONObject status() {
            try {
                return new JSONObject().put("running", running).put("uplink_total", bytesIn).put("downlink_total", 0)
                        .put("packets_in", reads).put("connections_out", 0).put("direct_hits", 0).put("proxy_hits", 0)
                        .put("block_hits", 0).put("lan_connections", 0).put("lan_max_connections", options.lanMaxConnections)
                        .put("uptime_ms", System.currentTimeMillis() - startedAt);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        void halt() {
            running = false;
            pump.interrupt();
            try {
                pump.join(1000);
                if (in != null) in.close();
            } catch (Exception ignored) {
                // the descriptor's owner closes it as well
            }
            platform.closeDefaultInterfaceMonitor();
        }
    }

    // --- helpers ---

    static void log(String line) {
        synchronized (logs) {
            logs.addLast(java.time.Instant.now() + " " + line);
            while (logs.size() > 500) logs.removeFirst();
        }
    }

    private static JSONArray array(String json) throws Exception {
        return json == null || json.isBlank() ? new JSONArray() : new JSONArray(json);
    }

    private static SecretKeySpec aesKey(byte[] key) {
        if (key == null || key.length != 32) throw new IllegalArgumentException("invalid vault key");
        return new SecretKeySpec(key, "AES");
    }

    static byte[] sign(String privB64, byte[] message) throws Exception {
        Signature s = Signature.getInstance("Ed25519", "SunEC");
        s.initSign(KeyFactory.getInstance("Ed25519", "SunEC")
                .generatePrivate(new EdECPrivateKeySpec(NamedParameterSpec.ED25519, seed(privB64))));
        s.update(message);
        return s.sign();
    }

    static boolean verify(byte[] pub, byte[] message, byte[] sig) {
        try {
            Signature s = Signature.getInstance("Ed25519", "SunEC");
            s.initVerify(KeyFactory.getInstance("Ed25519", "SunEC").generatePublic(new X509EncodedKeySpec(concat(X509_ED25519, pub))));
            s.update(message);
            return s.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }

    /** The raw 32-byte public key of an Ed25519 seed (32 bytes, or Go's 64-byte seed||pub). */
    static byte[] publicOf(String privB64) throws Exception {
        byte[] seed = seed(privB64);
        KeyPairGenerator g = KeyPairGenerator.getInstance("Ed25519", "SunEC");
        g.initialize(NamedParameterSpec.ED25519, new SecureRandom() {
            @Override public void nextBytes(byte[] bytes) { System.arraycopy(seed, 0, bytes, 0, bytes.length); }
        });
        byte[] enc = g.generateKeyPair().getPublic().getEncoded();
        return Arrays.copyOfRange(enc, enc.length - 32, enc.length);
    }

    private static byte[] seed(String privB64) {
        byte[] k = dec(privB64);
        if (k.length != 32 && k.length != 64) throw new IllegalArgumentException("invalid private key");
        return Arrays.copyOf(k, 32);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }

    static byte[] dec(String s) { return Base64.getDecoder().decode(s == null ? "" : s.trim()); }
}
