/*
 * Java proxy for a Go-side value holding one long field, WeakNetUDPFallbackMs, accessed through
 * native getters and setters. Construction either creates a new Go object or wraps an existing
 * refnum, and both paths register it with Seq. Equality, hash and string form depend only on that
 * field.
 */
package net.lorneto.core.securebox;

import go.Seq;

/**
 * 移动网络引擎提示。
 */
public final class MobileBundleEngineHints implements Seq.Proxy {
    static {
        Securebox.touch();
    }

    public MobileBundleEngineHints() {
        refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    public MobileBundleEngineHints(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof MobileBundleEngineHints)) {
            return false;
        }
        MobileBundleEngineHints that = (MobileBundleEngineHints) o;
        // Compares primitive longs, so equal values match even across different Go objects.
        if (this.getWeakNetUDPFallbackMs() != that.getWeakNetUDPFallbackMs()) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same single field equals uses, keeping the two consistent.
        return java.util.Arrays.hashCode(new Object[]{
                getWeakNetUDPFallbackMs(),});
    }

    @Override
    public java.lang.String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MobileBundleEngineHints").append("{");
        b.append("WeakNetUDPFallbackMs:").append(getWeakNetUDPFallbackMs()).append(",");
        return b.append("}").toString();
    }

    public final native long getWeakNetUDPFallbackMs();

    public final native void setWeakNetUDPFallbackMs(long v);

}
