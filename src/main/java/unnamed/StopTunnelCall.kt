package unnamed

import com.lorneto.client.PlatformBridge
import io.flutter.plugin.common.MethodChannel

// Tüneli durdurur ve işlem sonucunu Flutter'a döndürür.
internal suspend fun StopTunnelCall(
    result: MethodChannel.Result,
    bridge: PlatformBridge
) {
    // Runs on the caller's dispatcher; no switch to IO happens here.
    result.success(bridge.vpnClient.stopTunnel())
}
