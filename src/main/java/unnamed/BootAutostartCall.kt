/*
 * Stores the boot autostart switch for a Flutter call. BootAutostartWork hands enabled to
 * BootAutostartReceiver.setAutostartEnabled on the IO dispatcher, and run then replies with that
 * same flag.
 */
package unnamed

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Applies a boolean flag on the IO dispatcher and echoes it back through the MethodChannel result.
 */
class BootAutostartCall(
    private val context: Context,
    private val result: MethodChannel.Result,
    private val enabled: Boolean,
) {
    suspend fun run() {
        withContext(Dispatchers.IO) { BootAutostartWork(context, enabled).run() }
        // Echoes the requested value and is sent only if the IO work returns without throwing.
        result.success(enabled)
    }
}
