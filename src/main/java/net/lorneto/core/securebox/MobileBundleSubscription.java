/*
 * Java handle for a native subscription record with two identifiers, a plan name, an app-only
 * flag, a status code, three traffic counters and two time values. Each accessor is a native read
 * or write on the Go object named by refnum. equals, hashCode and toString call those accessors
 * for all ten fields. MobileBundleResponse embeds this type and relies on its equals and hashCode.
 */
package net.lorneto.core.securebox;

import go.Seq;

public final class MobileBundleSubscription implements Seq.Proxy {
    static { Securebox.touch(); }

    public final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Creates a new Go object through __New and registers this wrapper with Seq under its refnum.
     * The other constructor instead adopts a refnum the native side already owns.
     */
    public MobileBundleSubscription() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();

    public MobileBundleSubscription(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public final native long getId();
    public final native void setId(long id);

    public final native long getSubscribeId();
    public final native void setSubscribeId(long subscribeId);

    public final native String getPlanName();
    public final native void setPlanName(String planName);

    public final native boolean getAppOnly();
    public final native void setAppOnly(boolean appOnly);

    /**
     * Status crosses as a Java int, whereas the other numeric fields are long.
     */
    public final native int getStatus();
    public final native void setStatus(int status);

    public final native long getTraffic();
    public final native void setTraffic(long traffic);

    public final native long getUpload();
    public final native void setUpload(long upload);

    public final native long getDownload();
    public final native void setDownload(long download);

    public final native long getExpireAt();
    public final native void setExpireAt(long expireAt);

    public final native long getResetTime();
    public final native void setResetTime(long resetTime);

    /**
     * Makes ten checks in hashCode's order. Only PlanName needs a null-aware compare; the rest are
     * primitives compared with ==, and the first difference returns false.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof MobileBundleSubscription)) {
            return false;
        }
        MobileBundleSubscription that = (MobileBundleSubscription)o;
        if (!(getId() == that.getId())) { return false; }
        if (!(getSubscribeId() == that.getSubscribeId())) { return false; }
        {
            String a = getPlanName();
            String b = that.getPlanName();
            if (a == null) {
                if (b != null) { return false; }
            } else if (!a.equals(b)) { return false; }
        }
        if (!(getAppOnly() == that.getAppOnly())) { return false; }
        if (!(getStatus() == that.getStatus())) { return false; }
        if (!(getTraffic() == that.getTraffic())) { return false; }
        if (!(getUpload() == that.getUpload())) { return false; }
        if (!(getDownload() == that.getDownload())) { return false; }
        if (!(getExpireAt() == that.getExpireAt())) { return false; }
        if (!(getResetTime() == that.getResetTime())) { return false; }
        return true;
    }

    @Override public int hashCode() {
        // Arrays.hashCode over the boxed fields, so any two objects that equals accepts produce
        // the same value.
        return java.util.Arrays.hashCode(new Object[] {getId(), getSubscribeId(), getPlanName(), getAppOnly(), getStatus(), getTraffic(), getUpload(), getDownload(), getExpireAt(), getResetTime()});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MobileBundleSubscription").append("{");
        b.append("Id:").append(getId()).append(",");
        b.append("SubscribeId:").append(getSubscribeId()).append(",");
        b.append("PlanName:").append(getPlanName()).append(",");
        b.append("AppOnly:").append(getAppOnly()).append(",");
        b.append("Status:").append(getStatus()).append(",");
        b.append("Traffic:").append(getTraffic()).append(",");
        b.append("Upload:").append(getUpload()).append(",");
        b.append("Download:").append(getDownload()).append(",");
        b.append("ExpireAt:").append(getExpireAt()).append(",");
        // The last pair is also followed by a comma, so the output ends in ",}".
        b.append("ResetTime:").append(getResetTime()).append(",");
        b.append("}");
        return b.toString();
    }
}
