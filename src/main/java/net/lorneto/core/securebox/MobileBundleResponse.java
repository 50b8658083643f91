/*
 * Java handle for a native bundle response holding an ETag string, a GeneratedAt number and a
 * nested subscription record. Fields are read and written through native calls on the Go object
 * named by refnum. equals, hashCode and toString are derived from those getters and reach into
 * MobileBundleSubscription for the nested part.
 */
package net.lorneto.core.securebox;

import go.Seq;

public final class MobileBundleResponse implements Seq.Proxy {
    static { Securebox.touch(); }

    public final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public MobileBundleResponse() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();

    public MobileBundleResponse(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public final native String getETag();
    public final native void setETag(String eTag);

    public final native long getGeneratedAt();
    public final native void setGeneratedAt(long generatedAt);

    /**
     * Returns a MobileBundleSubscription wrapper for the Go-side value. Comparing responses
     * therefore depends on field values, not on which wrapper instance comes back.
     */
    public final native MobileBundleSubscription getSubscription();
    public final native void setSubscription(MobileBundleSubscription subscription);

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof MobileBundleResponse)) {
            return false;
        }
        MobileBundleResponse that = (MobileBundleResponse)o;
        {
            String a = getETag();
            String b = that.getETag();
            if (a == null) {
                if (b != null) { return false; }
            } else if (!a.equals(b)) { return false; }
        }
        if (!(getGeneratedAt() == that.getGeneratedAt())) { return false; }
        {
            // Delegates to MobileBundleSubscription.equals, so subscriptions are compared field by
            // field, and both being null counts as equal.
            MobileBundleSubscription a = getSubscription();
            MobileBundleSubscription b = that.getSubscription();
            if (a == null) {
                if (b != null) { return false; }
            } else if (!a.equals(b)) { return false; }
        }
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {getETag(), getGeneratedAt(), getSubscription()});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MobileBundleResponse").append("{");
        b.append("ETag:").append(getETag()).append(",");
        b.append("GeneratedAt:").append(getGeneratedAt()).append(",");
        // Appends the subscription's own toString, so braces nest, e.g.
        // Subscription:MobileBundleSubscription{Id:1,...,},}.
        b.append("Subscription:").append(getSubscription()).append(",");
        b.append("}");
        return b.toString();
    }
}
