/*
 * Exposes tunnel settings that live on the Go side through a gomobile Seq proxy. Each Java object
 * holds only refnum, and every getter and setter is a native call that reads or writes the Go
 * object behind that number. Construction either wraps an existing Go object by its refnum or
 * creates a new one natively, and both paths register the proxy with Seq. equals, hashCode and
 * toString are built on the same getters, so they reflect the Go-side values at the moment of the
 * call rather than any Java-side copy.
 */
package net.lorneto.core.securebox;

import go.Seq;

import java.util.Arrays;

public final class TunnelOptions implements Seq.Proxy {
    static {
        // Referencing a static member of Securebox forces that class to be initialized before any
        // native method of this class can be called.
        Securebox.touch();
    }

    /**
     * Seq reference number of the Go object this proxy stands for; it is final, so a proxy never
     * switches objects, and it is the only state this class keeps in Java.
     */
    public final int refnum;

    /**
     * Raises the Go-side reference count for refnum through Seq and then returns the number, so
     * the number can be passed across while this proxy keeps its own tracked reference.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps a Go object that already exists under refnum and registers this proxy with Seq under
     * that number.
     */
    public TunnelOptions(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * Asks native code for a new Go object and its reference number; the field must be assigned
     * first because trackGoRef is passed refnum.
     */
    public TunnelOptions() { this.refnum = __NewTunnelOptions(); Seq.trackGoRef(refnum, this); }

    private static native int __NewTunnelOptions();

    /**
     * Every accessor below is a native call on the Go object; nothing is cached in Java, so each
     * get reads the Go side afresh.
     */
    public final native String getGroupSlug();
    public final native void setGroupSlug(String v);

    public final native String getRoutingMode();
    public final native void setRoutingMode(String v);

    public final native String getEngineMode();
    public final native void setEngineMode(String v);

    /**
     * MTU and the other int properties take plain Java ints with no range check on this side, so
     * zero or negative values are passed to native code like any other.
     */
    public final native int getMTU();
    public final native void setMTU(int v);

    public final native boolean getPreferIPv4();
    public final native void setPreferIPv4(boolean v);

    public final native boolean getEnableAntiAd();
    public final native void setEnableAntiAd(boolean v);

    public final native boolean getEnableTLSFragment();
    public final native void setEnableTLSFragment(boolean v);

    public final native boolean getEnableECH();
    public final native void setEnableECH(boolean v);

    public final native boolean getEnableKillSwitch();
    public final native void setEnableKillSwitch(boolean v);

    public final native boolean getEnableLANShare();
    public final native void setEnableLANShare(boolean v);

    public final native int getLANPort();
    public final native void setLANPort(int v);

    public final native String getLANUsername();
    public final native void setLANUsername(String v);

    public final native String getLANPassword();
    public final native void setLANPassword(String v);

    public final native int getLANMaxConnections();
    public final native void setLANMaxConnections(int v);

    public final native String getSRSBaseDir();
    public final native void setSRSBaseDir(String v);

    /**
     * The JSON-named properties are plain Strings that Java neither parses nor validates, and
     * equals compares them as text, so the same JSON with different spacing or key order counts as
     * unequal.
     */
    public final native String getCustomDirectDomainsJSON();
    public final native void setCustomDirectDomainsJSON(String v);

    public final native String getCustomProxyDomainsJSON();
    public final native void setCustomProxyDomainsJSON(String v);

    public final native String getCustomBlockDomainsJSON();
    public final native void setCustomBlockDomainsJSON(String v);

    public final native String getScenarioRulesJSON();
    public final native void setScenarioRulesJSON(String v);

    public final native String getIncludePackagesJSON();
    public final native void setIncludePackagesJSON(String v);

    public final native String getExcludePackagesJSON();
    public final native void setExcludePackagesJSON(String v);

    public final native int getMaxPortsPerGroup();
    public final native void setMaxPortsPerGroup(int v);

    public final native boolean getEnableProbeInbound();
    public final native void setEnableProbeInbound(boolean v);

    public static final int DEFAULT_FLAGS = 0;

    /**
     * Value equality over every property, not over refnum: two proxies for distinct Go objects are
     * equal when all getters return matching values. Properties are checked in declaration order
     * and the first mismatch returns false, so the getters after it are never called.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof TunnelOptions)) {
            return false;
        }
        TunnelOptions that = (TunnelOptions)o;
        // Strings use a null-safe pattern: both null counts as a match, exactly one null is a
        // mismatch, otherwise String.equals decides; for example, null against an empty string
        // returns false.
        String thisGroupSlug = this.getGroupSlug();
        String thatGroupSlug = that.getGroupSlug();
        if (thisGroupSlug == null) {
            if (thatGroupSlug != null) {
                return false;
            }
        } else if (!thisGroupSlug.equals(thatGroupSlug)) {
            return false;
        }
        String thisRoutingMode = this.getRoutingMode();
        String thatRoutingMode = that.getRoutingMode();
        if (thisRoutingMode == null) {
            if (thatRoutingMode != null) {
                return false;
            }
        } else if (!thisRoutingMode.equals(thatRoutingMode)) {
            return false;
        }
        String thisEngineMode = this.getEngineMode();
        String thatEngineMode = that.getEngineMode();
        if (thisEngineMode == null) {
            if (thatEngineMode != null) {
                return false;
            }
        } else if (!thisEngineMode.equals(thatEngineMode)) {
            return false;
        }
        // Ints and booleans are compared with !=; for example, MTU 1500 against 1400 returns false
        // here before any later property is read.
        if (this.getMTU() != that.getMTU()) {
            return false;
        }
        if (this.getPreferIPv4() != that.getPreferIPv4()) {
            return false;
        }
        if (this.getEnableAntiAd() != that.getEnableAntiAd()) {
            return false;
        }
        if (this.getEnableTLSFragment() != that.getEnableTLSFragment()) {
            return false;
        }
        if (this.getEnableECH() != that.getEnableECH()) {
            return false;
        }
        if (this.getEnableKillSwitch() != that.getEnableKillSwitch()) {
            return false;
        }
        if (this.getEnableLANShare() != that.getEnableLANShare()) {
            return false;
        }
        if (this.getLANPort() != that.getLANPort()) {
            return false;
        }
        String thisLANUsername = this.getLANUsername();
        String thatLANUsername = that.getLANUsername();
        if (thisLANUsername == null) {
            if (thatLANUsername != null) {
                return false;
            }
        } else if (!thisLANUsername.equals(thatLANUsername)) {
            return false;
        }
        String thisLANPassword = this.getLANPassword();
        String thatLANPassword = that.getLANPassword();
        if (thisLANPassword == null) {
            if (thatLANPassword != null) {
                return false;
            }
        } else if (!thisLANPassword.equals(thatLANPassword)) {
            return false;
        }
        if (this.getLANMaxConnections() != that.getLANMaxConnections()) {
            return false;
        }
        String thisSRSBaseDir = this.getSRSBaseDir();
        String thatSRSBaseDir = that.getSRSBaseDir();
        if (thisSRSBaseDir == null) {
            if (thatSRSBaseDir != null) {
                return false;
            }
        } else if (!thisSRSBaseDir.equals(thatSRSBaseDir)) {
            return false;
        }
        String thisCustomDirectDomainsJSON = this.getCustomDirectDomainsJSON();
        String thatCustomDirectDomainsJSON = that.getCustomDirectDomainsJSON();
        if (thisCustomDirectDomainsJSON == null) {
            if (thatCustomDirectDomainsJSON != null) {
                return false;
            }
        } else if (!thisCustomDirectDomainsJSON.equals(thatCustomDirectDomainsJSON)) {
            return false;
        }
        String thisCustomProxyDomainsJSON = this.getCustomProxyDomainsJSON();
        String thatCustomProxyDomainsJSON = that.getCustomProxyDomainsJSON();
        if (thisCustomProxyDomainsJSON == null) {
            if (thatCustomProxyDomainsJSON != null) {
                return false;
            }
        } else if (!thisCustomProxyDomainsJSON.equals(thatCustomProxyDomainsJSON)) {
            return false;
        }
        String thisCustomBlockDomainsJSON = this.getCustomBlockDomainsJSON();
        String thatCustomBlockDomainsJSON = that.getCustomBlockDomainsJSON();
        if (thisCustomBlockDomainsJSON == null) {
            if (thatCustomBlockDomainsJSON != null) {
                return false;
            }
        } else if (!thisCustomBlockDomainsJSON.equals(thatCustomBlockDomainsJSON)) {
            return false;
        }
        String thisScenarioRulesJSON = this.getScenarioRulesJSON();
        String thatScenarioRulesJSON = that.getScenarioRulesJSON();
        if (thisScenarioRulesJSON == null) {
            if (thatScenarioRulesJSON != null) {
                return false;
            }
        } else if (!thisScenarioRulesJSON.equals(thatScenarioRulesJSON)) {
            return false;
        }
        String thisIncludePackagesJSON = this.getIncludePackagesJSON();
        String thatIncludePackagesJSON = that.getIncludePackagesJSON();
        if (thisIncludePackagesJSON == null) {
            if (thatIncludePackagesJSON != null) {
                return false;
            }
        } else if (!thisIncludePackagesJSON.equals(thatIncludePackagesJSON)) {
            return false;
        }
        String thisExcludePackagesJSON = this.getExcludePackagesJSON();
        String thatExcludePackagesJSON = that.getExcludePackagesJSON();
        if (thisExcludePackagesJSON == null) {
            if (thatExcludePackagesJSON != null) {
                return false;
            }
        } else if (!thisExcludePackagesJSON.equals(thatExcludePackagesJSON)) {
            return false;
        }
        if (this.getMaxPortsPerGroup() != that.getMaxPortsPerGroup()) {
            return false;
        }
        if (this.getEnableProbeInbound() != that.getEnableProbeInbound()) {
            return false;
        }
        // Reached only when every property matched, which keeps equals reflexive and symmetric as
        // long as the Go-side values do not change during the call.
        return true;
    }

    /**
     * Hashes exactly the properties equals compares, in the same order, so equal objects get equal
     * codes; ints and booleans are boxed into the array and null strings contribute 0. Because
     * values are read live, any setter call can change the result, so an instance mutated after
     * being stored as a HashMap key or in a HashSet can no longer be found there.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[]{getGroupSlug(), getRoutingMode(), getEngineMode(), getMTU(), getPreferIPv4(), getEnableAntiAd(), getEnableTLSFragment(), getEnableECH(), getEnableKillSwitch(), getEnableLANShare(), getLANPort(), getLANUsername(), getLANPassword(), getLANMaxConnections(), getSRSBaseDir(), getCustomDirectDomainsJSON(), getCustomProxyDomainsJSON(), getCustomBlockDomainsJSON(), getScenarioRulesJSON(), getIncludePackagesJSON(), getExcludePackagesJSON(), getMaxPortsPerGroup(), getEnableProbeInbound()});
    }

    /**
     * Produces Name:value pairs in declaration order; StringBuilder prints null strings as null
     * and booleans as true or false.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TunnelOptions").append("{");
        b.append("GroupSlug:").append(getGroupSlug()).append(",");
        b.append("RoutingMode:").append(getRoutingMode()).append(",");
        b.append("EngineMode:").append(getEngineMode()).append(",");
        b.append("MTU:").append(getMTU()).append(",");
        b.append("PreferIPv4:").append(getPreferIPv4()).append(",");
        b.append("EnableAntiAd:").append(getEnableAntiAd()).append(",");
        b.append("EnableTLSFragment:").append(getEnableTLSFragment()).append(",");
        b.append("EnableECH:").append(getEnableECH()).append(",");
        b.append("EnableKillSwitch:").append(getEnableKillSwitch()).append(",");
        b.append("EnableLANShare:").append(getEnableLANShare()).append(",");
        b.append("LANPort:").append(getLANPort()).append(",");
        b.append("LANUsername:").append(getLANUsername()).append(",");
        b.append("LANPassword:").append(getLANPassword()).append(",");
        b.append("LANMaxConnections:").append(getLANMaxConnections()).append(",");
        b.append("SRSBaseDir:").append(getSRSBaseDir()).append(",");
        b.append("CustomDirectDomainsJSON:").append(getCustomDirectDomainsJSON()).append(",");
        b.append("CustomProxyDomainsJSON:").append(getCustomProxyDomainsJSON()).append(",");
        b.append("CustomBlockDomainsJSON:").append(getCustomBlockDomainsJSON()).append(",");
        b.append("ScenarioRulesJSON:").append(getScenarioRulesJSON()).append(",");
        b.append("IncludePackagesJSON:").append(getIncludePackagesJSON()).append(",");
        b.append("ExcludePackagesJSON:").append(getExcludePackagesJSON()).append(",");
        b.append("MaxPortsPerGroup:").append(getMaxPortsPerGroup()).append(",");
        b.append("EnableProbeInbound:").append(getEnableProbeInbound()).append(",");
        // Each pair, including the last, is followed by a comma, so the output ends in ",}", for
        // example ...EnableProbeInbound:false,}.
        b.append("}");
        return b.toString();
    }

}
