/*
 * Passes the caller's startup flag and attempt count to StartupStatusBlock and sends its result to
 * Flutter.
 */
package unnamed

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// IO dispatcher'ında hazırlanan haritayı Flutter'a döndürür.
internal suspend fun StartupStatusCall(
    result: MethodChannel.Result,
    context: Context,
    startupCompleted: Boolean,
    startupAttempts: Int
) {
    // If the block throws, success is never called and the call stays unanswered.
    result.success(
        withContext(Dispatchers.IO) { StartupStatusBlock(context, startupCompleted, startupAttempts) }
    )
}
