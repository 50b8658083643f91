/*
 * Forwards a latency request for the group ids, subscription URL and uuid to MeasureLatenciesCall
 * and replies to Flutter with its result, which may be null.
 */
package unnamed

import android.content.Context
import com.lorneto.client.PlatformBridge
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Gecikme ölçüm sonuçlarını IO dispatcher'ında alıp Flutter'a döndürür.
internal suspend fun LatencyMapCall(
    result: MethodChannel.Result,
    bridge: PlatformBridge,
    context: Context,
    groupIds: List<Any?>,
    subscriptionUrl: String,
    uuid: String
) {
    result.success(
        withContext(Dispatchers.IO) {
            // MeasureLatenciesCall is itself a suspend function, so it runs inside the withContext
            // block.
            MeasureLatenciesCall(bridge, context, groupIds, subscriptionUrl, uuid)
        }
    )
}
