package unnamed

import android.content.Context
import com.lorneto.client.PlatformBridge
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the prewarm on the IO dispatcher and replies with its result string,
 * or with `PREWARM_ERROR` and the failure's message.
 */
internal class PrewarmCoroutine(private val bridge: PlatformBridge, private val context: Context, private val groupSlug: String, private val baseUrl: String, private val timeoutSec: Int, private val rounds: Int, private val result: MethodChannel.Result) {

    suspend fun run() {
        // runCatching also catches CancellationException, so cancellation is answered as
        // PREWARM_ERROR instead of propagating.
        runCatching {
            withContext(Dispatchers.IO) {
                prewarmPolicyGroup(bridge, context, groupSlug, baseUrl, timeoutSec, rounds)
            }
        }.onSuccess { resultStr ->
            result.success(resultStr)
        }.onFailure { e ->
            result.error("PREWARM_ERROR", e.message, null)
        }
    }

}
