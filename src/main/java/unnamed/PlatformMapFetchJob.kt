package unnamed

import com.lorneto.client.PlatformBridge
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlatformMapFetchJob(
    private val manager: PlatformBridge,
    private val channel: MethodChannel.Result,
    private val id: String
) {
    suspend fun run(scope: CoroutineScope) {
        // Any failure from the runner propagates out of run, and the channel gets no error reply
        // here.
        val map = withContext(Dispatchers.IO) { VpnCheckRunner(manager, id, 1).invoke() } as Map<*, *>

        channel.success(map)
    }
}
