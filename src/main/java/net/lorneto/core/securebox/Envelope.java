/*
 * Java proxy for a Go-side value with three string fields, Data, Time and Sign, read and written
 * through native accessors. Each instance is bound to a Go object by refnum and registered with
 * Seq when constructed. The no-argument constructor creates a fresh Go object via __New, while the
 * int constructor wraps an existing one. equals, hashCode and toString all go through the native
 * getters, so they reflect the current Go-side values, not object identity.
 */
package net.lorneto.core.securebox;

import go.Seq;

public final class Envelope implements Seq.Proxy {
    static {
        Securebox.touch();
    }

    public Envelope() {
        refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    public Envelope(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final int refnum;

    @Override
    public final int incRefnum() {
        // Records one more Java-held reference to the Go object with Seq before handing its refnum
        // out.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Envelope)) {
            return false;
        }
        Envelope that = (Envelope) o;
        java.lang.String thisData = this.getData();
        java.lang.String thatData = that.getData();
        // Null-safe field comparison: two null values count as equal.
        if (!((thisData == null) ? (thatData == null) : thisData.equals(thatData))) {
            return false;
        }
        java.lang.String thisTime = this.getTime();
        java.lang.String thatTime = that.getTime();
        if (!((thisTime == null) ? (thatTime == null) : thisTime.equals(thatTime))) {
            return false;
        }
        java.lang.String thisSign = this.getSign();
        java.lang.String thatSign = that.getSign();
        if (!((thisSign == null) ? (thatSign == null) : thisSign.equals(thatSign))) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares. Calling a setter afterwards changes
        // the hash, so a mutated envelope cannot be found in a hash-based collection.
        return java.util.Arrays.hashCode(new Object[]{
                getData(),getTime(),getSign(),});
    }

    @Override
    public java.lang.String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Envelope").append("{");
        b.append("Data:").append(getData()).append(",");
        b.append("Time:").append(getTime()).append(",");
        b.append("Sign:").append(getSign()).append(",");
        return b.append("}").toString();
    }

    public final native java.lang.String getData();

    public final native void setData(java.lang.String v);

    public final native java.lang.String getTime();

    public final native void setTime(java.lang.String v);

    public final native java.lang.String getSign();

    public final native void setSign(java.lang.String v);

}
