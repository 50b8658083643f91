/*
 * Answers a Flutter method call with whatever CheckNativeReadyBlock returns, computing it away
 * from the caller's thread.
 */
package unnamed

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// IO dispatcher'ında hesaplanan Boolean sonucu Flutter'a döner.
internal suspend fun CheckNativeReadyCall(
    result: MethodChannel.Result,
    context: Context
) {
    // withContext resumes on the caller's context before success runs; if the block throws, no
    // reply is sent.
    result.success(withContext(Dispatchers.IO) { CheckNativeReadyBlock(context) })
}
