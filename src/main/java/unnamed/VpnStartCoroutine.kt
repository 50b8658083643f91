package unnamed

import com.lorneto.client.PlatformBridge
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Starts the VPN on the IO dispatcher and replies with the client's status map.
 * Any failure is reported as `VPN_START_FAILED`; cancellation is rethrown.
 */
internal class VpnStartCoroutine(private val result: MethodChannel.Result, private val bridge: PlatformBridge, private val arguments: Map<String, Any?>,) {

    suspend fun run() {
        try {
            val started = withContext(Dispatchers.IO) {
                // A non-Boolean result throws ClassCastException here, which the generic catch
                // below reports as VPN_START_FAILED.
                TunnelCommandCall(bridge, arguments, 0).invoke() as Boolean
            }

            if (!started) {
                result.error("VPN_START_FAILED", null, null)
                return
            }

            // This runs on the calling dispatcher, not IO; a failure here is also reported as
            // VPN_START_FAILED.
            val statusMap = bridge.vpnClient.getStatusMap()
            result.success(statusMap)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            result.error("VPN_START_FAILED", null, null)
        }
    }

}
