/*
 * Replies to a Flutter logs request with the list ReadRuntimeLogs builds for the given limit,
 * keeping its file and native reads off the caller's thread.
 */
package unnamed

import android.content.Context
import com.lorneto.client.PlatformBridge
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Çalışma loglarını IO dispatcher'ında okuyup Flutter'a döndürür.
internal suspend fun RuntimeLogsCall(
    result: MethodChannel.Result,
    limit: Int,
    bridge: PlatformBridge,
    context: Context
) {
    result.success(withContext(Dispatchers.IO) { ReadRuntimeLogs(limit, bridge, context) })
}
