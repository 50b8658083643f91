package unnamed

import android.content.Context
import com.lorneto.client.PlatformBridge
import com.lorneto.client.system.LanProxyHelper
import io.flutter.plugin.common.MethodCall

/**
 * Returns the LAN share status, taking the active connection count from the call or from the tunnel status.
 */
class GetLanShareStatusCall(
    private val bridge: PlatformBridge,
    private val call: MethodCall,
    private val context: Context,
    private val enabled: Boolean,
    private val port: Int,
    private val username: String?,
    private val pin: String?,
    private val regeneratePin: Boolean,
    private val maxConnections: Int,
) {
    suspend fun run(): Any? {
        // The tunnel status is only queried while the tunnel is bound.
        val liveConnections = if (bridge.vpnClient.isTunnelBound())
            // When the tunnel is unbound the empty map leaves lanConnections absent.
            bridge.vpnClient.getStatusMap() else emptyMap()
        // An activeConnections argument wins, then a numeric lanConnections, then 0. Argument 3
        // gives 3; with no argument, lanConnections 5L gives 5.
        return LanProxyHelper.getLanShareStatus(
            context,
            enabled,
            port,
            username,
            pin,
            regeneratePin,
            call.argument<Number>("activeConnections")?.toInt()
                ?: ((liveConnections["lanConnections"] as? Number)?.toInt() ?: 0),
            maxConnections,
        )
    }
}
