/*
 * Answers a Flutter method call with whether battery optimization is ignored for the app.
 * ContextTask kind 3 reads the flag on the IO dispatcher, and run sends the Boolean back through
 * result.
 */
package unnamed

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Queries a boolean flag on the IO dispatcher and returns it through the MethodChannel result.
 */
class BatteryOptimizationIgnoredCall(
    private val result: MethodChannel.Result,
    private val context: Context,
) {
    suspend fun run() {
        // The cast throws if the work returns anything but a Boolean; nothing here catches it.
        val state = withContext(Dispatchers.IO) { ContextTask(context, 3).invoke() } as Boolean
        result.success(state)
    }
}
