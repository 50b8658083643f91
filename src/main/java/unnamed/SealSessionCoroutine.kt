/*
 * Passes session JSON to HardwareKeyManager.sealLocalSession off the calling thread and returns
 * its outcome as one Flutter channel reply.
 */
package unnamed

import android.content.Context
import com.lorneto.client.security.HardwareKeyManager
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 Dispatchers.IO 上封装本地会话；成功时回传结果，失败时以 SESSION_SEAL_ERROR 报错 */
suspend fun sealSession(
    ctx: Context,
    sessionJson: String,
    result: MethodChannel.Result,
) {
    // runCatching also traps cancellation and reports it as SESSION_SEAL_ERROR.
    runCatching { withContext(Dispatchers.IO) { HardwareKeyManager.sealLocalSession(ctx, sessionJson) } }
        .onSuccess { result.success(it) }
        .onFailure { result.error("SESSION_SEAL_ERROR", it.message, null) }
}
