/*
 * Answers a Flutter call with the invite attribution map from ApkInviteChannel, read through
 * ContextTask kind 6 on the IO dispatcher.
 */
package unnamed

import android.content.Context

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InviteAttributionCall(private val result: MethodChannel.Result, private val context: Context) {
    suspend fun invoke() {
        // Kind 6 runs off the main thread; a non-map result throws at the cast before any reply.
        val map = withContext(Dispatchers.IO) { ContextTask(context, 6).invoke() } as Map<*, *>
        result.success(map)
    }
}
