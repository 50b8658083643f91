/*
 * Runs a string-producing task off the main thread and answers the Flutter call once: the string
 * on success, otherwise an INVITE_APK_ERROR with the exception's message.
 */
package unnamed

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InviteApkTask(
    private val context: Context,
    private val resultChannel: MethodChannel.Result,
    private val inviteCode: String
) {
    suspend fun run() {
        val outcome = runCatching {
            // The cast sits inside runCatching, so a result that is not a String also ends as an
            // error reply.
            withContext(Dispatchers.IO) { ContextStringTask(context, inviteCode, 3).run() } as String
        }
        outcome.onSuccess { result ->
            resultChannel.success(result)
        }
        outcome.exceptionOrNull()?.let { exception ->
            resultChannel.error("INVITE_APK_ERROR", exception.message, null)
        }
    }
}
