/*
 * Runs VPN diagnostics off the main thread and returns the resulting map to Flutter.
 */
package unnamed

import com.lorneto.client.PlatformBridge

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DiagnosticsMapCall(private val bridge: PlatformBridge, private val result: MethodChannel.Result, private val payload: String) {
    suspend fun invoke() {
        // Kind 0 selects the runner's diagnostics branch.
        val map = withContext(Dispatchers.IO) { VpnCheckRunner(bridge, payload, 0).invoke() } as Map<*, *>
        result.success(map)
    }
}
