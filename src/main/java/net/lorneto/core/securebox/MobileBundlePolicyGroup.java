/*
 * Java handle for one policy-group record that lives on the native Go side. The object's data is
 * held there, and this class keeps only the integer refnum that names it. Every getter and setter
 * is a native call that reads or writes a field on that Go object, so nothing is cached in Java. A
 * value read twice can therefore differ if another holder of the same object set it in between.
 * equals, hashCode and toString are built entirely from those getters, so each makes one native
 * round trip per field it touches.
 */
package net.lorneto.core.securebox;

import go.Seq;

public final class MobileBundlePolicyGroup implements Seq.Proxy {
    static { Securebox.touch(); }

    /**
     * Identifies the Go object behind this wrapper. It is not part of equals or hashCode, so two
     * wrappers over different Go objects with the same field values compare equal.
     */
    public final int refnum;

    /**
     * Bumps the Go-side reference count for this object through Seq and returns the same refnum,
     * so the Go object stays alive while the number is passed across the boundary.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Allocates a fresh Go object through the native __New, then registers this wrapper with Seq
     * under the returned refnum.
     */
    public MobileBundlePolicyGroup() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();

    /**
     * Wraps a Go object that already exists, for when the native side hands one back. The refnum
     * must come from Seq rather than be made up.
     */
    public MobileBundlePolicyGroup(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * Setters act on the shared Go object at once; there is no separate save step.
     */
    public final native long getId();
    public final native void setId(long id);

    public final native String getSlug();
    public final native void setSlug(String slug);

    public final native String getNameZh();
    public final native void setNameZh(String nameZh);

    public final native String getNameEn();
    public final native void setNameEn(String nameEn);

    public final native String getDescriptionZh();
    public final native void setDescriptionZh(String descriptionZh);

    public final native String getDescriptionEn();
    public final native void setDescriptionEn(String descriptionEn);

    public final native String getStrategy();
    public final native void setStrategy(String strategy);

    public final native boolean getRequireCleanGoogle();
    public final native void setRequireCleanGoogle(boolean requireCleanGoogle);

    public final native long getSort();
    public final native void setSort(long sort);

    public final native String getCountryCode();
    public final native void setCountryCode(String countryCode);

    public final native String getCountryName();
    public final native void setCountryName(String countryName);

    public final native String getCity();
    public final native void setCity(String city);

    public final native long getTrafficMultiplier();
    public final native void setTrafficMultiplier(long trafficMultiplier);

    /**
     * Compares field by field in the same order hashCode uses, returning at the first mismatch.
     * The class is final, so instanceof here amounts to an exact type check.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof MobileBundlePolicyGroup)) {
            return false;
        }
        MobileBundlePolicyGroup that = (MobileBundlePolicyGroup)o;
        // Primitive fields such as Id, RequireCleanGoogle, Sort and TrafficMultiplier compare with
        // == and have no null case.
        if (!(getId() == that.getId())) { return false; }
        {
            String a = getSlug();
            String b = that.getSlug();
            // Null-aware string compare: two nulls count as equal, and null never equals a
            // non-null string.
            if (a == null) {
                if (b != null) { return false; }
            } else if (!a.equals(b)) { return false; }
        }
        {
            String a = getNameZh();
            String b = that.getNameZh();
            if (a == null) {
                if (b != null) { return false; }
            } else if (!a.equals(b)) { return false; }
        }
        {
            String a = getNameEn();
            String b = that.getNameEn();
            if (a == null) {
                if (b != null) { return false; }
            } else if (!a.equals(b)) { return false; }
        }
        {
            String a = getDescriptionZh();
            String b = that.getDescriptionZh();
            if (a == null) {
                if (b != null) { return false; }
            } else if (!a.equals(b)) { return false; }
        }
        {
            String a = getDescriptionEn();
            String b = that.getDescriptionEn();
            if (a == null) {
                if (b != null) { return false; }
            } else if (!a.equals(b)) { return false; }
        }
        {
            String a = getStrategy();
            String b = that.getStrategy();
            if (a == null) {
                if (b != null) { return false; }
            } else if (!a.equals(b)) { return false; }
        }
        if (!(getRequireCleanGoogle() == that.getRequireCleanGoogle())) { return false; }
        if (!(getSort() == that.getSort())) { return false; }
        {
            String a = getCountryCode();
            String b = that.getCountryCode();
            if (a == null) {
                if (b != null) { return false; }
            } else if (!a.equals(b)) { return false; }
        }
        {
            String a = getCountryName();
            String b = that.getCountryName();
            if (a == null) {
                if (b != null) { return false; }
            } else if (!a.equals(b)) { return false; }
        }
        {
            String a = getCity();
            String b = that.getCity();
            if (a == null) {
                if (b != null) { return false; }
            } else if (!a.equals(b)) { return false; }
        }
        if (!(getTrafficMultiplier() == that.getTrafficMultiplier())) { return false; }
        return true;
    }

    /**
     * Boxes the same thirteen fields that equals compares and lets Arrays.hashCode combine them,
     * so equal objects hash equally. A null string contributes 0.
     */
    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {getId(), getSlug(), getNameZh(), getNameEn(), getDescriptionZh(), getDescriptionEn(), getStrategy(), getRequireCleanGoogle(), getSort(), getCountryCode(), getCountryName(), getCity(), getTrafficMultiplier()});
    }

    /**
     * Writes Name:value pairs joined by commas, and a null string prints as the word null, e.g.
     * Slug:null.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MobileBundlePolicyGroup").append("{");
        b.append("Id:").append(getId()).append(",");
        b.append("Slug:").append(getSlug()).append(",");
        b.append("NameZh:").append(getNameZh()).append(",");
        b.append("NameEn:").append(getNameEn()).append(",");
        b.append("DescriptionZh:").append(getDescriptionZh()).append(",");
        b.append("DescriptionEn:").append(getDescriptionEn()).append(",");
        b.append("Strategy:").append(getStrategy()).append(",");
        b.append("RequireCleanGoogle:").append(getRequireCleanGoogle()).append(",");
        b.append("Sort:").append(getSort()).append(",");
        b.append("CountryCode:").append(getCountryCode()).append(",");
        b.append("CountryName:").append(getCountryName()).append(",");
        b.append("City:").append(getCity()).append(",");
        // Every pair, including the last, is followed by a comma, so the text always ends with
        // ",}".
        b.append("TrafficMultiplier:").append(getTrafficMultiplier()).append(",");
        b.append("}");
        return b.toString();
    }
}
