/*
 * Static gateway to the native package, where every function is a native call into the Go side.
 * The signatures pass JSON strings, byte arrays, Base64 keys, TunnelOptions and a PlatformBridge,
 * and return strings, Envelope objects or wrappers. Loading this class runs Seq.touch and then
 * _init. The other wrapper classes call touch from their own static blocks so that this setup
 * happens before any of their native calls. Go package-level error values are reached through
 * getErr and setErr pairs. Two nested proxy classes let Java hold Go implementations of
 * PlatformBridge and CoreAdapter.
 */
package net.lorneto.core.securebox;

import go.Seq;

public abstract class Securebox  {
    private Securebox() {} // uninstantiable

    // touch is called from other bound packages to initialize this package
    public static void touch() {}

    /**
     * Assigned in the static block rather than with a constant expression, so it is not a
     * compile-time constant and callers read it at run time.
     */
    public static final int reserved;

    private static native void _init();
    static {
        reserved = 0;
        // Seq.touch runs Seq's own setup first. _init is this package's first native call and must
        // come after it.
        Seq.touch();
        _init();
    }


    /**
     * Compile-time constant, so callers get 30 copied in when they compile and must be recompiled
     * if it changes. The same holds for the 300 below.
     */
    public static final long EnvelopeFutureSkewSeconds = 30L;

    public static final long EnvelopeMaxAgeSeconds = 300L;

    public static native String bootstrapPubKeyBase64();

    /**
     * Takes the timestamp as a String, whereas buildPoPCanonical takes a long, so callers must
     * format the seconds value themselves here.
     */
    public static native String buildEnvelopeQueryParams(String method, String path, String timestampSeconds, String nonce);

    public static native String buildInMemoryConfigFromVault(byte[] vaultBlob, String vaultKey, byte[] salt, TunnelOptions options);

    public static native String buildPoPCanonical(String method, String path, long timestampSeconds, String nonce, String bodySHA256Hex);

    public static native void checkConfig(String configJSON);

    public static native void clearEWMAState();

    public static native String collectRASPFlags(String packageName, String signingHash);

    public static native void configureMemoryBudget(long heapLimitBytes, int gcPercent);

    public static native String coreCapabilitiesJSON();

    public static native String coreVersion();

    public static native String decryptWithNonce(String keyB64, String nonceB64, String ciphertextB64);

    public static native String deriveIVHex(String password, String salt);

    public static native String encryptWithNonce(byte[] plaintext, String keyB64, String nonceB64);

    public static native void freeOSMemory();

    public static native String generatePoPNonce();

    /**
     * Read the Go package's error variables. The matching setErr methods below overwrite them on
     * the Go side, which changes what every later reader sees.
     */
    public static native Exception getErrAdapterReserved();

    public static native Exception getErrBootstrapPubKey();

    public static native Exception getErrInvalidBootstrapManifest();

    public static native Exception getErrInvalidCiphertext();

    public static native Exception getErrInvalidEnvelope();

    public static native Exception getErrInvalidVaultBlob();

    public static native Exception getErrInvalidVaultKey();

    public static native Exception getErrPolicyGroupNotFound();

    public static native String getSanitizedLogs(int maxLines);

    public static native String getTrafficStatusJSON();

    public static native String loadVaultSummary(byte[] vaultBlob, String vaultKey, byte[] salt, String pinnedPubKeyB64);

    /**
     * Factory forms that return wrappers over Go adapter objects, alongside the public
     * constructors of ReservedXrayAdapter and SingBoxAdapter.
     */
    public static native ReservedXrayAdapter newReservedXrayAdapter();

    public static native SingBoxAdapter newSingBoxAdapter(PlatformBridge platform);

    public static native TunnelOptions newTunnelOptions();

    /**
     * openEnvelope and openEnvelopeJSONAt take nowSeconds explicitly, while openEnvelopeNow and
     * openEnvelopeJSON do not, so the explicit forms let the caller supply the clock value.
     */
    public static native String openEnvelope(String envelopeJSON, String signature, String keyId, String method, String path, String bodySHA256Hex, String clientPublicKeyB64, long nowSeconds);

    public static native String openEnvelopeJSON(String envelopeJSON, String keyId, String method, String path, String clientPublicKeyB64);

    public static native String openEnvelopeJSONAt(String envelopeJSON, String keyId, String method, String path, String clientPublicKeyB64, long nowSeconds);

    public static native String openEnvelopeNow(String envelopeJSON, String signature, String keyId, String method, String path, String bodySHA256Hex, String clientPublicKeyB64);

    public static native String openVaultBundleRaw(byte[] vaultBytes, String vaultKeyB64, byte[] expectedPubKey);

    public static native void parseConfig(String configJSON);

    public static native void pauseTunnel();

    public static native String prewarmPolicyGroup(byte[] vaultBytes, String clientPrivKeyB64, byte[] vaultKeyBytes, String groupSlug, String baseURL, int timeoutSec, int rounds);

    public static native String prewarmPolicyGroupsBatch(byte[] vaultBytes, String clientPrivKeyB64, byte[] vaultKeyBytes, String groupSlugsJSON, String baseURL, int timeoutSec, int rounds);

    public static native void recordScreenState(boolean interactive);

    public static native void reloadTunnelFromVault(byte[] vaultBlob, String vaultKey, byte[] salt, TunnelOptions options);

    public static native void reloadTunnelWithConfigJSON(String configJSON, TunnelOptions options);

    public static native void reportNodeFeedback(long serverID, long groupID, boolean success);

    public static native void resetTunnelNetwork();

    public static native String resolveBootstrapEndpoints(String manifest);

    public static native String runTunnelDiagnosticsJSON(String optionsJSON);

    public static native String runUnlockCheckJSON(String servicesJSON);

    public static native Envelope sealEnvelope(byte[] apiPayload, String clientPrivKeyB64, String method, String path, String forcedNonce);

    public static native String sealEnvelopeJSON(String apiPayload, String clientPrivKeyB64, String method, String path, String forcedNonce);

    public static native Envelope sealEnvelopeWithNonce(byte[] apiPayload, String clientPrivKeyB64, String method, String path, String bodySHA256Hex, String nonceB64);

    public static native byte[] sealVaultBundle(byte[] bundleJSON, String vaultKeyB64, String clientPrivKeyB64);

    public static native void setErrAdapterReserved(Exception v);

    public static native void setErrBootstrapPubKey(Exception v);

    public static native void setErrInvalidBootstrapManifest(Exception v);

    public static native void setErrInvalidCiphertext(Exception v);

    public static native void setErrInvalidEnvelope(Exception v);

    public static native void setErrInvalidVaultBlob(Exception v);

    public static native void setErrInvalidVaultKey(Exception v);

    public static native void setErrPolicyGroupNotFound(Exception v);

    public static native void setupRuntime(String basePath, String workingPath, String tempPath, boolean debug);

    public static native String signEnvelope(String method, String path, String timestampSeconds, String nonce, String bodySHA256Hex, String clientPrivKeyB64);

    /**
     * The tunnel start calls take a PlatformBridge along with TunnelOptions, while the reload
     * calls take only options.
     */
    public static native void startTunnelFromVault(byte[] vaultBlob, String vaultKey, byte[] salt, TunnelOptions options, PlatformBridge platform);

    public static native void startTunnelWithConfigJSON(String configJSON, TunnelOptions options, PlatformBridge platform);

    public static native void stopTunnel();

    public static native void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);

    public static native int urlTestActiveGroup();

    public static native int urlTestGroup(String groupSlug);

    public static native void validateConfigJSON(String configJSON);

    public static native String verifyBootstrapManifest(String manifest, long nowSeconds);

    public static native void wakeTunnel();

    public static native void wakeTunnelNow();

    public static native void wipeVaultFile(String vaultPath);

    /**
     * Wraps a PlatformBridge implemented on the Go side so Java code can hold and call it. Each
     * method is a native call to the Go object named by refnum.
     */
    public static final class proxyPlatformBridge implements Seq.Proxy, PlatformBridge {
        public final int refnum;

        /**
         * Adopts an existing Go refnum and registers it with Seq; this class has no constructor
         * that creates a new Go object.
         */
        public proxyPlatformBridge(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        @Override public native int openTun(String optionsJSON);

        @Override public native String getInterfacesJSON();
        
        @Override public native String readWIFIStateJSON();

        @Override public native void autoDetectInterfaceControl(int fd);

        @Override public native boolean usePlatformAutoDetectInterfaceControl();

        @Override public native String findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort);

        @Override public native void startDefaultInterfaceMonitor();

        @Override public native void closeDefaultInterfaceMonitor();

        @Override public native void clearDNSCache();

        @Override public native byte[] exchangeLocalDNS(byte[] packet);

        @Override public native void onServiceStopped(String reason);

        @Override public native void onStatusUpdate(String statusJSON);
    }

    /**
     * Same pattern for CoreAdapter: a Java view of a Go-side adapter, with every method forwarded
     * natively.
     */
    public static final class proxyCoreAdapter implements Seq.Proxy, CoreAdapter {
        public final int refnum;

        public proxyCoreAdapter(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        @Override public native String name();

        @Override public native boolean supportsTransport(String alpn, String transport);

        @Override public native String capabilitiesJSON();

        @Override public native void startOrReload(String configJSON, String groupSlug, String appState);

        @Override public native void pause();

        @Override public native void wake();

        @Override public native void wakeNow();

        @Override public native void resetNetwork();

        @Override public native void updateWIFIState();

        @Override public native void closeService();

        @Override public native void recordScreenState(boolean interactive);

        @Override public native int urlTest(String groupSlug);
    }

}
