package unnamed

import com.lorneto.client.PlatformBridge
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// IO dispatcher'ında üretilen metni Flutter'a döndürür.
internal suspend fun ExtractBundledRulesCall(
    result: MethodChannel.Result,
    bridge: PlatformBridge
) {
    // If ExtractBundledRulesBlock throws, success is never called and the exception propagates.
    result.success(withContext(Dispatchers.IO) { ExtractBundledRulesBlock(bridge) })
}
