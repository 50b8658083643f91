package unnamed

import io.flutter.plugin.common.MethodChannel

class PlatformMapQuery(
    private val resultChannel: MethodChannel.Result
) {

    suspend fun run() {
        // Failures propagate uncaught, and no error reply is sent on the channel.
        val map = CoroutineHelpers.withContext(
            CoroutineContextHolder.instance,
            { IpCoroutine(1).invoke() }
        ) as Map<*, *>

        resultChannel.success(map)
    }
}
