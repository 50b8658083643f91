/*
 * Clears a pending deep-link invite for a Flutter call. ContextTask kind 7 runs on the IO
 * dispatcher, and invoke then replies true.
 */
package unnamed

import android.content.Context

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ClearPendingInviteCall(private val result: MethodChannel.Result, private val context: Context) {
    suspend fun invoke() {
        // The task's return value is discarded; the reply is true once it finishes.
        withContext(Dispatchers.IO) { ContextTask(context, 7).invoke() }
        result.success(true)
    }
}
