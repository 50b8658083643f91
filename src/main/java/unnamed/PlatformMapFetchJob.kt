package unnamed

import com.lorneto.client.PlatformBridge
import io.flutter.plugin.common.MethodChannel

class PlatformMapFetchJob(
    private val manager: PlatformBridge,
    private val channel: MethodChannel.Result,
    private val id: String
) {
    suspend fun run(scope: WorkScope) {
        // Any failure from the runner propagates out of run, and the channel gets no error reply
        // here.
        val map = CoroutineHelpers.withContext(
            CoroutineContextHolder.instance,
            { VpnCheckRunner(manager, id, 1).invoke() }
        ) as Map<*, *>

        channel.success(map)
    }
}
