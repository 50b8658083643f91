package unnamed

import com.lorneto.client.PlatformBridge
import io.flutter.plugin.common.MethodChannel

// Tünel istemcisinin durum haritasını Flutter'a iletir.
internal suspend fun TunnelStatusCall(
    result: MethodChannel.Result,
    bridge: PlatformBridge
) {
    // Called on the current dispatcher, unlike the IO-wrapped calls.
    result.success(bridge.vpnClient.getStatusMap())
}
