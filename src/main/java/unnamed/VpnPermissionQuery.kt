package unnamed

import android.content.Context
import com.lorneto.client.PlatformBridge
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// IO dispatcher'ında platform bridge ile hesaplanan Boolean sonucu Flutter'a döner.
internal suspend fun VpnPermissionQuery(
    result: MethodChannel.Result,
    bridge: PlatformBridge,
    context: Context
) {
    // The block runs off the main thread; success is called only after it returns.
    result.success(withContext(Dispatchers.IO) { VpnPermissionBlock(bridge, context) })
}
