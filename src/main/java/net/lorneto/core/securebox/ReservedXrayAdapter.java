/*
 * Java handle for a core adapter object that lives on the native side. Every CoreAdapter method is
 * a native call forwarded to the Go object named by refnum, with configuration, capabilities and
 * state passed as strings. Unlike SingBoxAdapter, it is built without a platform bridge.
 */
package net.lorneto.core.securebox;

import go.Seq;

public final class ReservedXrayAdapter implements Seq.Proxy, CoreAdapter {
    static { Securebox.touch(); }

    public final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Asks the native side for a new adapter through __NewReservedXrayAdapter and registers the
     * wrapper under the returned refnum.
     */
    public ReservedXrayAdapter() { this.refnum = __NewReservedXrayAdapter(); Seq.trackGoRef(refnum, this); }

    private static native int __NewReservedXrayAdapter();

    public ReservedXrayAdapter(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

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
     * Holds no Java-visible fields, so any two instances of this final class compare equal, and
     * hashCode is always 1, the Arrays.hashCode of an empty array.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ReservedXrayAdapter)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ReservedXrayAdapter").append("{");
        b.append("}");
        return b.toString();
    }
}
