/*
 * Answers a Flutter call with a Boolean. TunnelCommandCall runs on the IO dispatcher with the
 * bridge, the call's arguments and 1 as its last argument, and its result is cast before the
 * reply.
 */
package unnamed

import com.lorneto.client.PlatformBridge
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the tunnel command on the IO dispatcher and replies with its boolean outcome.
 */
internal class VpnReloadCoroutine(private val result: MethodChannel.Result, private val bridge: PlatformBridge, private val arguments: Map<String, Any?>,) {

    suspend fun run() {
        val res = withContext(Dispatchers.IO) {
            TunnelCommandCall(bridge, arguments, 1).invoke()
        }

        // A non-Boolean result throws ClassCastException, and with no catch here result gets no
        // reply.
        result.success(res as Boolean)
    }

}
