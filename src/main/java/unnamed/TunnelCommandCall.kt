package unnamed

import com.lorneto.client.PlatformBridge
import com.lorneto.client.vpn.MyNetVpnService

/**
 * Builds the tunnel payload from the options and forwards it to the VPN client.
 * Mode 0 starts the tunnel; any other mode reloads it.
 */
class TunnelCommandCall(
    private val bridge: PlatformBridge,
    private val options: Map<String, Any?>,
    private val mode: Int,
) {
    suspend fun invoke(): Any? {
        val rulesDir = bridge.srsManager.rulesDir
        // Bundled rules are only extracted before a start.
        if (mode == 0) bridge.srsManager.ensureBundledRulesExtracted()
        val rulesDirPath = rulesDir.absolutePath
        // On a start, the payload is built only after bundled rules are extracted.
        val coreJson = bridge.buildRamTunnelPayload(options, rulesDirPath)
        // policyGroupSlug wins over groupId; with neither present the id is an empty string.
        val groupId = (options["policyGroupSlug"] ?: options["groupId"])?.toString().orEmpty()
        val routingMode = options["routingMode"]?.toString() ?: "smart"
        val engineMode = options["engineMode"]?.toString() ?: "smart"
        // A value of the wrong type falls back to its default as if absent; an mtu of 1500.0
        // becomes 1500.
        val preferIpv4 = options["preferIpv4"] as? Boolean ?: true
        val mtu = (options["mtu"] as? Number)?.toInt() ?: MyNetVpnService.DEFAULT_MTU
        val killSwitchEnabled = options["killSwitchEnabled"] as? Boolean ?: false
        return if (mode == 0) {
            bridge.vpnClient.startTunnel(
                coreJson, groupId, routingMode, engineMode, preferIpv4, mtu, killSwitchEnabled, rulesDirPath
            )
        } else {
            bridge.vpnClient.reloadTunnel(
                coreJson, groupId, routingMode, engineMode, preferIpv4, mtu, killSwitchEnabled, rulesDirPath
            )
        }
    }
}
