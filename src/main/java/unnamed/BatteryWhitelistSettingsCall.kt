/*
 * Opens the OEM battery whitelist settings in the given language and answers the Flutter call with
 * the map that comes back. ContextStringTask kind 2 does the work on the IO dispatcher, then run
 * replies through result.
 */
package unnamed

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads a map on the IO dispatcher and returns it through the MethodChannel result.
 */
class BatteryWhitelistSettingsCall(
    private val context: Context,
    private val result: MethodChannel.Result,
    private val language: String,
) {
    suspend fun run() {
        // Only a non-Map result throws here; key and value types are not checked at runtime.
        val entries = withContext(Dispatchers.IO) { ContextStringTask(context, language, 2).run() } as Map<String, Any?>
        result.success(entries)
    }
}
