/*
 * Answers a Flutter call with the device identifier string from RaspNativeHelper, read through
 * ContextTask kind 0 off the main thread.
 */
package unnamed

import android.content.Context

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeviceIdCall(private val result: MethodChannel.Result, private val context: Context) {
    suspend fun invoke() {
        // Kind 0 runs on the IO dispatcher; its result must be a String.
        val text = withContext(Dispatchers.IO) { ContextTask(context, 0).invoke() } as String
        result.success(text)
    }
}
