/*
 * Answers a Flutter call with the OEM ROM info map, built by ContextFreeTask kind 1 on the IO
 * dispatcher; no Context is needed.
 */
package unnamed

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OemRomInfoCall(
    private val resultChannel: MethodChannel.Result
) {

    suspend fun run() {
        // Failures propagate uncaught, and no error reply is sent on the channel.
        val map = withContext(Dispatchers.IO) { ContextFreeTask(1).invoke() } as Map<*, *>

        resultChannel.success(map)
    }
}
