/*
 * Answers a Flutter call with the silent RASP flags. SilentRaspFlagsCollector readies the native
 * core and then has ContextTask kind 8 ask the bridge, all on the IO dispatcher.
 */
package unnamed

import android.content.Context

import com.lorneto.client.PlatformBridge

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SilentRaspFlagsCall(private val result: MethodChannel.Result, private val bridge: PlatformBridge, private val context: Context) {
    suspend fun invoke() {
        // Collection runs on the IO dispatcher; success is reported once it returns, on the
        // calling coroutine's context.
        val map = withContext(Dispatchers.IO) { SilentRaspFlagsCollector(bridge, context).invoke() }
        result.success(map)
    }
}
