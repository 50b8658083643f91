/*
 * Answers a Flutter call with the device fingerprint string from RaspNativeHelper, read through
 * ContextTask kind 1 on the IO dispatcher.
 */
package unnamed

import android.content.Context

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeviceFingerprintCall(private val result: MethodChannel.Result, private val context: Context) {
    suspend fun invoke() {
        // Kind 1 runs on the IO dispatcher; a non-String result throws at the cast.
        val text = withContext(Dispatchers.IO) { ContextTask(context, 1).invoke() } as String
        result.success(text)
    }
}
