/*
 * Setters store each value in a plain Java field of this shadow instead of passing it to native Go
 * code.
 */
package mynet.host;

import java.util.concurrent.atomic.AtomicInteger;
import net.lorneto.core.securebox.TunnelOptions;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the native core's Go-side TunnelOptions object: per-instance option values, set
 * through the setters SecureBoxCoreAdapter calls and read by ShadowSecurebox. New objects start
 * with Go zero values.
 */
@Implements(TunnelOptions.class)
public class ShadowTunnelOptions {
    private static final AtomicInteger NEXT_REFNUM = new AtomicInteger(1);

    String groupSlug = "", routingMode = "", engineMode = "", lanUsername = "", lanPassword = "", srsBaseDir = "";
    String customDirectDomainsJSON = "", customProxyDomainsJSON = "", customBlockDomainsJSON = "";
    String scenarioRulesJSON = "", includePackagesJSON = "", excludePackagesJSON = "";
    int mtu, lanPort, lanMaxConnections;
    boolean preferIPv4, enableAntiAd, enableTLSFragment, enableECH, enableKillSwitch, enableLANShare, enableProbeInbound;

    /**
     * Refnums count up from 1 and no Go object is created or freed, unlike gomobile's native
     * constructor.
     */
    @Implementation protected static int __NewTunnelOptions() { return NEXT_REFNUM.getAndIncrement(); }

    @Implementation protected void setGroupSlug(String v) { groupSlug = v; }
    @Implementation protected void setRoutingMode(String v) { routingMode = v; }
    @Implementation protected void setEngineMode(String v) { engineMode = v; }
    @Implementation protected void setMTU(int v) { mtu = v; }
    @Implementation protected void setPreferIPv4(boolean v) { preferIPv4 = v; }
    @Implementation protected void setEnableAntiAd(boolean v) { enableAntiAd = v; }
    @Implementation protected void setEnableTLSFragment(boolean v) { enableTLSFragment = v; }
    @Implementation protected void setEnableECH(boolean v) { enableECH = v; }
    @Implementation protected void setEnableKillSwitch(boolean v) { enableKillSwitch = v; }
    @Implementation protected void setEnableLANShare(boolean v) { enableLANShare = v; }
    @Implementation protected void setLANPort(int v) { lanPort = v; }
    @Implementation protected void setLANUsername(String v) { lanUsername = v; }
    @Implementation protected void setLANPassword(String v) { lanPassword = v; }
    @Implementation protected void setLANMaxConnections(int v) { lanMaxConnections = v; }
    @Implementation protected void setSRSBaseDir(String v) { srsBaseDir = v; }
    @Implementation protected void setCustomDirectDomainsJSON(String v) { customDirectDomainsJSON = v; }
    @Implementation protected void setCustomProxyDomainsJSON(String v) { customProxyDomainsJSON = v; }
    @Implementation protected void setCustomBlockDomainsJSON(String v) { customBlockDomainsJSON = v; }
    @Implementation protected void setScenarioRulesJSON(String v) { scenarioRulesJSON = v; }
    @Implementation protected void setIncludePackagesJSON(String v) { includePackagesJSON = v; }
    @Implementation protected void setExcludePackagesJSON(String v) { excludePackagesJSON = v; }
    @Implementation protected void setEnableProbeInbound(boolean v) { enableProbeInbound = v; }
}
