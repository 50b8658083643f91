/*
 * Runs EnsureCoreBlock with the given timeout off the caller's thread, then acknowledges the
 * Flutter call.
 */
package unnamed

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// İşi IO dispatcher'ında bitirdikten sonra Flutter'a true döner.
internal suspend fun EnsureCoreReadyCall(
    result: MethodChannel.Result,
    context: Context,
    timeoutMs: Long
) {
    withContext(Dispatchers.IO) { EnsureCoreBlock(context, timeoutMs) }
    // The reply is always true once the block returns; its own result is discarded, and a thrown
    // exception skips the reply.
    result.success(true)
}
