/*
 * A Java handle onto a node record whose fields live on the Go side of a go.Seq binding, where the
 * instance holds only the reference number `refnum`. A handle either wraps a number already handed
 * out by Seq, or asks native code for a new record through `__New`. Both constructors register the
 * handle with Seq so the Go value stays reachable while the Java object is. Every getter and
 * setter is a native call into that record, so state is shared by all handles with the same
 * number. `equals`, `hashCode` and `toString` build their results from those getters on each call.
 */
package net.lorneto.core.securebox;

import go.Seq;

import java.util.Arrays;

/**
 * Being final, no subclass can change which fields `equals` reads, so the `instanceof` test inside
 * it gives a symmetric comparison. `Seq.Proxy` requires `incRefnum`, through which Seq gets the
 * number for this handle.
 */
public final class MobileBundleNode implements Seq.Proxy {
    static {
        // Calling a static method of `Securebox` forces that class to be initialized first, as the
        // language requires. So whatever its initializer sets up is in place before any native
        // method of this class can run.
        Securebox.touch();
    }

    /**
     * Number naming the Go-side record this handle speaks for. It is fixed once a constructor has
     * run, so a handle never switches records. Two handles may share a number, and then each sees
     * the other's writes.
     */
    public final int refnum;

    /**
     * Tells Seq about one more hold on the record for this number before returning it. Callers
     * that pass the number across the boundary get a counted reference rather than a bare integer.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps a record that already exists on the Go side. `trackGoRef` ties the number to this Java
     * object, so Seq knows of the handle for as long as the object is alive. No record is created
     * here, so the number must be one that Seq issued.
     */
    public MobileBundleNode(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Creates a fresh record through the native `__New` and keeps its number. It then registers
     * the handle exactly as the wrapping constructor does. The two steps must stay in this order
     * because `trackGoRef` needs the number that `__New` returns.
     */
    public MobileBundleNode() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Native factory that returns the number of a newly created record. It is only called from the
     * no-argument constructor.
     */
    private static native int __New();

    /**
     * Each accessor pair below reads or writes one field of the Go record directly; nothing is
     * cached in Java. A value read twice can therefore differ if any handle with the same `refnum`
     * calls a setter in between. Six fields are `long`: the id, hop interval, up and down Mbps,
     * heartbeat and UoT version.
     */
    public final native long getId();
    public final native void setId(long v);

    /**
     * String getters may return null, and `equals` treats a null field as equal only to another
     * null, so callers comparing names should allow for it.
     */
    public final native String getName();
    public final native void setName(String v);

    public final native String getProtocol();
    public final native void setProtocol(String v);

    public final native String getServer();
    public final native void setServer(String v);

    public final native String getUuid();
    public final native void setUuid(String v);

    public final native String getCountry();
    public final native void setCountry(String v);

    public final native String getCity();
    public final native void setCity(String v);

    public final native String getNetwork();
    public final native void setNetwork(String v);

    public final native String getSecurity();
    public final native void setSecurity(String v);

    public final native String getSNI();
    public final native void setSNI(String v);

    /**
     * One of the eight `boolean` fields. The others are DisableSNI, ReduceRtt,
     * UserHintIsMandatory, UoT, EchEnable, SupportsTCP and SupportsUDP. `equals` compares each of
     * them with `!=`.
     */
    public final native boolean getAllowInsecure();
    public final native void setAllowInsecure(boolean v);

    public final native String getFingerprint();
    public final native void setFingerprint(String v);

    public final native String getRealityPublicKey();
    public final native void setRealityPublicKey(String v);

    public final native String getRealityShortId();
    public final native void setRealityShortId(String v);

    public final native String getTransport();
    public final native void setTransport(String v);

    public final native String getHost();
    public final native void setHost(String v);

    public final native String getPath();
    public final native void setPath(String v);

    public final native String getServiceName();
    public final native void setServiceName(String v);

    public final native String getMethod();
    public final native void setMethod(String v);

    public final native String getServerKey();
    public final native void setServerKey(String v);

    public final native String getFlow();
    public final native void setFlow(String v);

    public final native String getHopPorts();
    public final native void setHopPorts(String v);

    /**
     * A `long`, so `hashCode` boxes it as a `Long` and `toString` prints it as a decimal integer.
     */
    public final native long getHopInterval();
    public final native void setHopInterval(long v);

    public final native String getObfs();
    public final native void setObfs(String v);

    public final native String getObfsPassword();
    public final native void setObfsPassword(String v);

    public final native long getUpMbps();
    public final native void setUpMbps(long v);

    public final native long getDownMbps();
    public final native void setDownMbps(long v);

    public final native boolean getDisableSNI();
    public final native void setDisableSNI(boolean v);

    public final native boolean getReduceRtt();
    public final native void setReduceRtt(boolean v);

    public final native long getHeartbeat();
    public final native void setHeartbeat(long v);

    public final native String getUDPRelayMode();
    public final native void setUDPRelayMode(String v);

    public final native String getCongestionController();
    public final native void setCongestionController(String v);

    public final native String getQUICCongestionControl();
    public final native void setQUICCongestionControl(String v);

    public final native String getMultiplex();
    public final native void setMultiplex(String v);

    public final native String getPaddingScheme();
    public final native void setPaddingScheme(String v);

    public final native String getTrafficPattern();
    public final native void setTrafficPattern(String v);

    public final native boolean getUserHintIsMandatory();
    public final native void setUserHintIsMandatory(boolean v);

    public final native boolean getUoT();
    public final native void setUoT(boolean v);

    public final native long getUoTVersion();
    public final native void setUoTVersion(long v);

    public final native String getXhttpMode();
    public final native void setXhttpMode(String v);

    public final native String getXhttpExtra();
    public final native void setXhttpExtra(String v);

    public final native String getEncryption();
    public final native void setEncryption(String v);

    public final native String getEncryptionMode();
    public final native void setEncryptionMode(String v);

    public final native String getEncryptionRtt();
    public final native void setEncryptionRtt(String v);

    public final native String getEncryptionClientPadding();
    public final native void setEncryptionClientPadding(String v);

    public final native String getEncryptionPassword();
    public final native void setEncryptionPassword(String v);

    public final native boolean getEchEnable();
    public final native void setEchEnable(boolean v);

    public final native String getEchServerName();
    public final native void setEchServerName(String v);

    public final native String getCertMode();
    public final native void setCertMode(String v);

    public final native String getCertPinSHA256();
    public final native void setCertPinSHA256(String v);

    /**
     * The only `double` field. `equals` tests it with `!=` while `hashCode` boxes it to a
     * `Double`, and `toString` prints it in Java's default double format, for example 1.5 as
     * "1.5".
     */
    public final native double getRatio();
    public final native void setRatio(double v);

    public final native boolean getSupportsTCP();
    public final native void setSupportsTCP(boolean v);

    public final native boolean getSupportsUDP();
    public final native void setSupportsUDP(boolean v);

    /**
     * Value equality over all 53 fields, not identity of the Go record. Two handles with different
     * `refnum` values are equal when every field matches, and a handle is equal to itself. Fields
     * are compared in declaration order and the method returns at the first difference. A pair of
     * equal nodes costs two native reads per field, 106 calls in all.
     */
    @Override
    public boolean equals(Object o) {
        // Both a null argument and an object of any other type make the result false before any
        // native call is made.
        if (o == null ||!(o instanceof MobileBundleNode)) {
            return false;
        }
        MobileBundleNode proxy = (MobileBundleNode)o;
        // The id is checked first, so nodes with different ids are told apart after just two
        // native calls.
        if (this.getId() != proxy.getId()) {
            return false;
        }
        // Each string field uses the same null-aware test. Both null: go on. This null and the
        // other "x": false. This "a" and the other null: `"a".equals(null)` is false. This "a" and
        // the other "a": go on. The same shape repeats for every string field below.
        String thisName = this.getName();
        String proxyName = proxy.getName();
        if (thisName == null) {
            if (proxyName != null) {
                return false;
            }
        } else if (!thisName.equals(proxyName)) {
            return false;
        }
        String thisProtocol = this.getProtocol();
        String proxyProtocol = proxy.getProtocol();
        if (thisProtocol == null) {
            if (proxyProtocol != null) {
                return false;
            }
        } else if (!thisProtocol.equals(proxyProtocol)) {
            return false;
        }
        String thisServer = this.getServer();
        String proxyServer = proxy.getServer();
        if (thisServer == null) {
            if (proxyServer != null) {
                return false;
            }
        } else if (!thisServer.equals(proxyServer)) {
            return false;
        }
        String thisUuid = this.getUuid();
        String proxyUuid = proxy.getUuid();
        if (thisUuid == null) {
            if (proxyUuid != null) {
                return false;
            }
        } else if (!thisUuid.equals(proxyUuid)) {
            return false;
        }
        String thisCountry = this.getCountry();
        String proxyCountry = proxy.getCountry();
        if (thisCountry == null) {
            if (proxyCountry != null) {
                return false;
            }
        } else if (!thisCountry.equals(proxyCountry)) {
            return false;
        }
        String thisCity = this.getCity();
        String proxyCity = proxy.getCity();
        if (thisCity == null) {
            if (proxyCity != null) {
                return false;
            }
        } else if (!thisCity.equals(proxyCity)) {
            return false;
        }
        String thisNetwork = this.getNetwork();
        String proxyNetwork = proxy.getNetwork();
        if (thisNetwork == null) {
            if (proxyNetwork != null) {
                return false;
            }
        } else if (!thisNetwork.equals(proxyNetwork)) {
            return false;
        }
        String thisSecurity = this.getSecurity();
        String proxySecurity = proxy.getSecurity();
        if (thisSecurity == null) {
            if (proxySecurity != null) {
                return false;
            }
        } else if (!thisSecurity.equals(proxySecurity)) {
            return false;
        }
        String thisSNI = this.getSNI();
        String proxySNI = proxy.getSNI();
        if (thisSNI == null) {
            if (proxySNI != null) {
                return false;
            }
        } else if (!thisSNI.equals(proxySNI)) {
            return false;
        }
        // Boolean and long fields are compared with `!=`, with no null case because these getters
        // return primitives.
        if (this.getAllowInsecure() != proxy.getAllowInsecure()) {
            return false;
        }
        String thisFingerprint = this.getFingerprint();
        String proxyFingerprint = proxy.getFingerprint();
        if (thisFingerprint == null) {
            if (proxyFingerprint != null) {
                return false;
            }
        } else if (!thisFingerprint.equals(proxyFingerprint)) {
            return false;
        }
        // The key and short-id strings compare by exact content, case included, since
        // `String.equals` is used rather than a case-insensitive test.
        String thisRealityPublicKey = this.getRealityPublicKey();
        String proxyRealityPublicKey = proxy.getRealityPublicKey();
        if (thisRealityPublicKey == null) {
            if (proxyRealityPublicKey != null) {
                return false;
            }
        } else if (!thisRealityPublicKey.equals(proxyRealityPublicKey)) {
            return false;
        }
        String thisRealityShortId = this.getRealityShortId();
        String proxyRealityShortId = proxy.getRealityShortId();
        if (thisRealityShortId == null) {
            if (proxyRealityShortId != null) {
                return false;
            }
        } else if (!thisRealityShortId.equals(proxyRealityShortId)) {
            return false;
        }
        String thisTransport = this.getTransport();
        String proxyTransport = proxy.getTransport();
        if (thisTransport == null) {
            if (proxyTransport != null) {
                return false;
            }
        } else if (!thisTransport.equals(proxyTransport)) {
            return false;
        }
        String thisHost = this.getHost();
        String proxyHost = proxy.getHost();
        if (thisHost == null) {
            if (proxyHost != null) {
                return false;
            }
        } else if (!thisHost.equals(proxyHost)) {
            return false;
        }
        String thisPath = this.getPath();
        String proxyPath = proxy.getPath();
        if (thisPath == null) {
            if (proxyPath != null) {
                return false;
            }
        } else if (!thisPath.equals(proxyPath)) {
            return false;
        }
        String thisServiceName = this.getServiceName();
        String proxyServiceName = proxy.getServiceName();
        if (thisServiceName == null) {
            if (proxyServiceName != null) {
                return false;
            }
        } else if (!thisServiceName.equals(proxyServiceName)) {
            return false;
        }
        String thisMethod = this.getMethod();
        String proxyMethod = proxy.getMethod();
        if (thisMethod == null) {
            if (proxyMethod != null) {
                return false;
            }
        } else if (!thisMethod.equals(proxyMethod)) {
            return false;
        }
        String thisServerKey = this.getServerKey();
        String proxyServerKey = proxy.getServerKey();
        if (thisServerKey == null) {
            if (proxyServerKey != null) {
                return false;
            }
        } else if (!thisServerKey.equals(proxyServerKey)) {
            return false;
        }
        String thisFlow = this.getFlow();
        String proxyFlow = proxy.getFlow();
        if (thisFlow == null) {
            if (proxyFlow != null) {
                return false;
            }
        } else if (!thisFlow.equals(proxyFlow)) {
            return false;
        }
        String thisHopPorts = this.getHopPorts();
        String proxyHopPorts = proxy.getHopPorts();
        if (thisHopPorts == null) {
            if (proxyHopPorts != null) {
                return false;
            }
        } else if (!thisHopPorts.equals(proxyHopPorts)) {
            return false;
        }
        // The hop interval sits between the hop-ports string and the obfs strings, following the
        // order the accessors are declared in.
        if (this.getHopInterval() != proxy.getHopInterval()) {
            return false;
        }
        String thisObfs = this.getObfs();
        String proxyObfs = proxy.getObfs();
        if (thisObfs == null) {
            if (proxyObfs != null) {
                return false;
            }
        } else if (!thisObfs.equals(proxyObfs)) {
            return false;
        }
        String thisObfsPassword = this.getObfsPassword();
        String proxyObfsPassword = proxy.getObfsPassword();
        if (thisObfsPassword == null) {
            if (proxyObfsPassword != null) {
                return false;
            }
        } else if (!thisObfsPassword.equals(proxyObfsPassword)) {
            return false;
        }
        // The four primitive fields from here to the heartbeat are compared one after another,
        // each returning false as soon as this node and the other disagree.
        if (this.getUpMbps() != proxy.getUpMbps()) {
            return false;
        }
        if (this.getDownMbps() != proxy.getDownMbps()) {
            return false;
        }
        if (this.getDisableSNI() != proxy.getDisableSNI()) {
            return false;
        }
        if (this.getReduceRtt() != proxy.getReduceRtt()) {
            return false;
        }
        if (this.getHeartbeat() != proxy.getHeartbeat()) {
            return false;
        }
        String thisUDPRelayMode = this.getUDPRelayMode();
        String proxyUDPRelayMode = proxy.getUDPRelayMode();
        if (thisUDPRelayMode == null) {
            if (proxyUDPRelayMode != null) {
                return false;
            }
        } else if (!thisUDPRelayMode.equals(proxyUDPRelayMode)) {
            return false;
        }
        String thisCongestionController = this.getCongestionController();
        String proxyCongestionController = proxy.getCongestionController();
        if (thisCongestionController == null) {
            if (proxyCongestionController != null) {
                return false;
            }
        } else if (!thisCongestionController.equals(proxyCongestionController)) {
            return false;
        }
        String thisQUICCongestionControl = this.getQUICCongestionControl();
        String proxyQUICCongestionControl = proxy.getQUICCongestionControl();
        if (thisQUICCongestionControl == null) {
            if (proxyQUICCongestionControl != null) {
                return false;
            }
        } else if (!thisQUICCongestionControl.equals(proxyQUICCongestionControl)) {
            return false;
        }
        String thisMultiplex = this.getMultiplex();
        String proxyMultiplex = proxy.getMultiplex();
        if (thisMultiplex == null) {
            if (proxyMultiplex != null) {
                return false;
            }
        } else if (!thisMultiplex.equals(proxyMultiplex)) {
            return false;
        }
        String thisPaddingScheme = this.getPaddingScheme();
        String proxyPaddingScheme = proxy.getPaddingScheme();
        if (thisPaddingScheme == null) {
            if (proxyPaddingScheme != null) {
                return false;
            }
        } else if (!thisPaddingScheme.equals(proxyPaddingScheme)) {
            return false;
        }
        String thisTrafficPattern = this.getTrafficPattern();
        String proxyTrafficPattern = proxy.getTrafficPattern();
        if (thisTrafficPattern == null) {
            if (proxyTrafficPattern != null) {
                return false;
            }
        } else if (!thisTrafficPattern.equals(proxyTrafficPattern)) {
            return false;
        }
        // These three checks compare two booleans and then a `long` version number.
        if (this.getUserHintIsMandatory() != proxy.getUserHintIsMandatory()) {
            return false;
        }
        if (this.getUoT() != proxy.getUoT()) {
            return false;
        }
        if (this.getUoTVersion() != proxy.getUoTVersion()) {
            return false;
        }
        String thisXhttpMode = this.getXhttpMode();
        String proxyXhttpMode = proxy.getXhttpMode();
        if (thisXhttpMode == null) {
            if (proxyXhttpMode != null) {
                return false;
            }
        } else if (!thisXhttpMode.equals(proxyXhttpMode)) {
            return false;
        }
        String thisXhttpExtra = this.getXhttpExtra();
        String proxyXhttpExtra = proxy.getXhttpExtra();
        if (thisXhttpExtra == null) {
            if (proxyXhttpExtra != null) {
                return false;
            }
        } else if (!thisXhttpExtra.equals(proxyXhttpExtra)) {
            return false;
        }
        // The five encryption-related strings are compared one after another with the same
        // null-aware pattern.
        String thisEncryption = this.getEncryption();
        String proxyEncryption = proxy.getEncryption();
        if (thisEncryption == null) {
            if (proxyEncryption != null) {
                return false;
            }
        } else if (!thisEncryption.equals(proxyEncryption)) {
            return false;
        }
        String thisEncryptionMode = this.getEncryptionMode();
        String proxyEncryptionMode = proxy.getEncryptionMode();
        if (thisEncryptionMode == null) {
            if (proxyEncryptionMode != null) {
                return false;
            }
        } else if (!thisEncryptionMode.equals(proxyEncryptionMode)) {
            return false;
        }
        String thisEncryptionRtt = this.getEncryptionRtt();
        String proxyEncryptionRtt = proxy.getEncryptionRtt();
        if (thisEncryptionRtt == null) {
            if (proxyEncryptionRtt != null) {
                return false;
            }
        } else if (!thisEncryptionRtt.equals(proxyEncryptionRtt)) {
            return false;
        }
        String thisEncryptionClientPadding = this.getEncryptionClientPadding();
        String proxyEncryptionClientPadding = proxy.getEncryptionClientPadding();
        if (thisEncryptionClientPadding == null) {
            if (proxyEncryptionClientPadding != null) {
                return false;
            }
        } else if (!thisEncryptionClientPadding.equals(proxyEncryptionClientPadding)) {
            return false;
        }
        String thisEncryptionPassword = this.getEncryptionPassword();
        String proxyEncryptionPassword = proxy.getEncryptionPassword();
        if (thisEncryptionPassword == null) {
            if (proxyEncryptionPassword != null) {
                return false;
            }
        } else if (!thisEncryptionPassword.equals(proxyEncryptionPassword)) {
            return false;
        }
        // The ECH flag is compared on its own before its server-name string, so nodes that differ
        // only in the flag return false here.
        if (this.getEchEnable() != proxy.getEchEnable()) {
            return false;
        }
        String thisEchServerName = this.getEchServerName();
        String proxyEchServerName = proxy.getEchServerName();
        if (thisEchServerName == null) {
            if (proxyEchServerName != null) {
                return false;
            }
        } else if (!thisEchServerName.equals(proxyEchServerName)) {
            return false;
        }
        String thisCertMode = this.getCertMode();
        String proxyCertMode = proxy.getCertMode();
        if (thisCertMode == null) {
            if (proxyCertMode != null) {
                return false;
            }
        } else if (!thisCertMode.equals(proxyCertMode)) {
            return false;
        }
        String thisCertPinSHA256 = this.getCertPinSHA256();
        String proxyCertPinSHA256 = proxy.getCertPinSHA256();
        if (thisCertPinSHA256 == null) {
            if (proxyCertPinSHA256 != null) {
                return false;
            }
        } else if (!thisCertPinSHA256.equals(proxyCertPinSHA256)) {
            return false;
        }
        // The double is compared with `!=`, so 1.0 and 1.0 match and 1.0 and 1.5 do not.
        if (this.getRatio() != proxy.getRatio()) {
            return false;
        }
        if (this.getSupportsTCP() != proxy.getSupportsTCP()) {
            return false;
        }
        if (this.getSupportsUDP() != proxy.getSupportsUDP()) {
            return false;
        }
        // Reached only when none of the 53 comparisons above returned false.
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields in the same order as `equals`, so equal nodes give equal codes.
        // Each primitive is boxed, and `Arrays.hashCode` folds the array as result = 31 * result +
        // element hash, starting from 1, with null elements adding 0. For a two-element array {7L,
        // null}: `Long.hashCode(7)` is 7, so 31 * 1 + 7 = 38, then 31 * 38 + 0 = 1178. The code
        // comes from live native reads, so calling a setter changes it. A node mutated while
        // stored in a hash-based collection will then sit in the wrong bucket.
        return Arrays.hashCode(new Object[]{
                this.getId(),
                this.getName(),
                this.getProtocol(),
                this.getServer(),
                this.getUuid(),
                this.getCountry(),
                this.getCity(),
                this.getNetwork(),
                this.getSecurity(),
                this.getSNI(),
                this.getAllowInsecure(),
                this.getFingerprint(),
                this.getRealityPublicKey(),
                this.getRealityShortId(),
                this.getTransport(),
                this.getHost(),
                this.getPath(),
                this.getServiceName(),
                this.getMethod(),
                this.getServerKey(),
                this.getFlow(),
                this.getHopPorts(),
                this.getHopInterval(),
                this.getObfs(),
                this.getObfsPassword(),
                this.getUpMbps(),
                this.getDownMbps(),
                this.getDisableSNI(),
                this.getReduceRtt(),
                this.getHeartbeat(),
                this.getUDPRelayMode(),
                this.getCongestionController(),
                this.getQUICCongestionControl(),
                this.getMultiplex(),
                this.getPaddingScheme(),
                this.getTrafficPattern(),
                this.getUserHintIsMandatory(),
                this.getUoT(),
                this.getUoTVersion(),
                this.getXhttpMode(),
                this.getXhttpExtra(),
                this.getEncryption(),
                this.getEncryptionMode(),
                this.getEncryptionRtt(),
                this.getEncryptionClientPadding(),
                this.getEncryptionPassword(),
                this.getEchEnable(),
                this.getEchServerName(),
                this.getCertMode(),
                this.getCertPinSHA256(),
                this.getRatio(),
                this.getSupportsTCP(),
                this.getSupportsUDP()
        });
    }

    /**
     * Reads every field once more through native calls and joins them as Name:value pairs in
     * declaration order. A null string field prints as "null" because `StringBuilder.append`
     * writes that for a null reference. For a node with id 7 and no name, the text starts
     * "MobileBundleNode{Id:7,Name:null,". Every pair, the last included, is followed by a comma.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MobileBundleNode").append("{");
        b.append("Id:").append(getId()).append(",");
        b.append("Name:").append(getName()).append(",");
        b.append("Protocol:").append(getProtocol()).append(",");
        b.append("Server:").append(getServer()).append(",");
        b.append("Uuid:").append(getUuid()).append(",");
        b.append("Country:").append(getCountry()).append(",");
        b.append("City:").append(getCity()).append(",");
        b.append("Network:").append(getNetwork()).append(",");
        b.append("Security:").append(getSecurity()).append(",");
        b.append("SNI:").append(getSNI()).append(",");
        b.append("AllowInsecure:").append(getAllowInsecure()).append(",");
        b.append("Fingerprint:").append(getFingerprint()).append(",");
        b.append("RealityPublicKey:").append(getRealityPublicKey()).append(",");
        b.append("RealityShortId:").append(getRealityShortId()).append(",");
        b.append("Transport:").append(getTransport()).append(",");
        b.append("Host:").append(getHost()).append(",");
        b.append("Path:").append(getPath()).append(",");
        b.append("ServiceName:").append(getServiceName()).append(",");
        b.append("Method:").append(getMethod()).append(",");
        b.append("ServerKey:").append(getServerKey()).append(",");
        b.append("Flow:").append(getFlow()).append(",");
        b.append("HopPorts:").append(getHopPorts()).append(",");
        b.append("HopInterval:").append(getHopInterval()).append(",");
        b.append("Obfs:").append(getObfs()).append(",");
        b.append("ObfsPassword:").append(getObfsPassword()).append(",");
        b.append("UpMbps:").append(getUpMbps()).append(",");
        b.append("DownMbps:").append(getDownMbps()).append(",");
        b.append("DisableSNI:").append(getDisableSNI()).append(",");
        b.append("ReduceRtt:").append(getReduceRtt()).append(",");
        b.append("Heartbeat:").append(getHeartbeat()).append(",");
        b.append("UDPRelayMode:").append(getUDPRelayMode()).append(",");
        b.append("CongestionController:").append(getCongestionController()).append(",");
        b.append("QUICCongestionControl:").append(getQUICCongestionControl()).append(",");
        b.append("Multiplex:").append(getMultiplex()).append(",");
        b.append("PaddingScheme:").append(getPaddingScheme()).append(",");
        b.append("TrafficPattern:").append(getTrafficPattern()).append(",");
        b.append("UserHintIsMandatory:").append(getUserHintIsMandatory()).append(",");
        b.append("UoT:").append(getUoT()).append(",");
        b.append("UoTVersion:").append(getUoTVersion()).append(",");
        b.append("XhttpMode:").append(getXhttpMode()).append(",");
        b.append("XhttpExtra:").append(getXhttpExtra()).append(",");
        b.append("Encryption:").append(getEncryption()).append(",");
        b.append("EncryptionMode:").append(getEncryptionMode()).append(",");
        b.append("EncryptionRtt:").append(getEncryptionRtt()).append(",");
        b.append("EncryptionClientPadding:").append(getEncryptionClientPadding()).append(",");
        b.append("EncryptionPassword:").append(getEncryptionPassword()).append(",");
        b.append("EchEnable:").append(getEchEnable()).append(",");
        b.append("EchServerName:").append(getEchServerName()).append(",");
        b.append("CertMode:").append(getCertMode()).append(",");
        b.append("CertPinSHA256:").append(getCertPinSHA256()).append(",");
        // `append(double)` uses Java's default formatting, so a ratio of 2.0 appears as
        // "Ratio:2.0".
        b.append("Ratio:").append(getRatio()).append(",");
        b.append("SupportsTCP:").append(getSupportsTCP()).append(",");
        b.append("SupportsUDP:").append(getSupportsUDP()).append(",");
        // A comma has already been written after the last pair, so the text ends with ",}" and not
        // just "}".
        b.append("}");
        return b.toString();
    }

}
