package unnamed

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens a session on the IO dispatcher and reports the outcome through the MethodChannel result.
 */
class OpenSessionCall(
    private val context: Context,
    private val result: MethodChannel.Result,
    private val sealed: String,
) {
    /**
     * A non-String result fails the cast inside runCatching and is reported as SESSION_OPEN_ERROR
     * too.
     */
    suspend fun run() {
        // Any failure is reported to Flutter as SESSION_OPEN_ERROR.
        runCatching { withContext(Dispatchers.IO) { ContextStringTask(context, sealed, 1).run() } as String }
            .onSuccess { result.success(it) }
            .onFailure { result.error("SESSION_OPEN_ERROR", it.message, null) }
    }
}
