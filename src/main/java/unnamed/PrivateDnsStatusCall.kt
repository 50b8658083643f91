/*
 * Answers a Flutter call with the private DNS inspection as a plain map, from ContextTask kind 2
 * run off the main thread.
 */
package unnamed

import android.content.Context

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PrivateDnsStatusCall(private val result: MethodChannel.Result, private val context: Context) {
    suspend fun invoke() {
        // Kind 2 runs off the main thread; a non-map result throws before replying.
        val map = withContext(Dispatchers.IO) { ContextTask(context, 2).invoke() } as Map<*, *>
        result.success(map)
    }
}
