/*
 * Answers a Flutter call with the map that VpnCheckRunner builds from the bridge and targetsJson,
 * with 1 as its last argument. The runner works on the IO dispatcher, and a result that is not a
 * map throws at the cast.
 */
package unnamed

import com.lorneto.client.PlatformBridge
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UnlockCheckCall(
    private val bridge: PlatformBridge,
    private val result: MethodChannel.Result,
    private val targetsJson: String
) {
    suspend fun run(scope: CoroutineScope) {
        // Any failure from the runner propagates out of run, and the channel gets no error reply
        // here.
        val map = withContext(Dispatchers.IO) { VpnCheckRunner(bridge, targetsJson, 1).invoke() } as Map<*, *>

        result.success(map)
    }
}
