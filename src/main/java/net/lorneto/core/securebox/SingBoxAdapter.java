/*
 * Java handle for a native core adapter constructed with a PlatformBridge. Each CoreAdapter call
 * is forwarded natively to the Go object named by refnum, and the bridge supplied at construction
 * is handed to the native constructor.
 */
package net.lorneto.core.securebox;

import go.Seq;

public final class SingBoxAdapter implements Seq.Proxy, CoreAdapter {
    static { Securebox.touch(); }

    public final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Passes the bridge into __NewSingBoxAdapter. The wrapper itself stores only the resulting
     * refnum, not the bridge.
     */
    public SingBoxAdapter(PlatformBridge bridge) { this.refnum = __NewSingBoxAdapter(bridge); Seq.trackGoRef(refnum, this); }

    private static native int __NewSingBoxAdapter(PlatformBridge bridge);

    public SingBoxAdapter(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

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

    /**
     * Equality ignores both the bridge and the refnum: any two SingBoxAdapter instances compare
     * equal, and hashCode is the constant 1 from an empty array.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof SingBoxAdapter)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("SingBoxAdapter").append("{");
        b.append("}");
        return b.toString();
    }
}
