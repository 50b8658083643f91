/*
 * Answers a Flutter method call with the URL test result for one group. ActiveGroupUrlTestBlock
 * readies the native core and probes on the IO dispatcher, and its string then goes to
 * result.success.
 */
package unnamed

import android.content.Context
import com.lorneto.client.PlatformBridge
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 Dispatchers.IO 上取得字符串结果，再交给 MethodChannel.Result */
suspend fun queryActiveGroupUrlTest(
    result: MethodChannel.Result,
    bridge: PlatformBridge,
    ctx: Context,
    groupSlug: String,
) {
    // The probe runs on the IO dispatcher. If it throws, success is never called and the exception
    // propagates.
    val payload = withContext(Dispatchers.IO) { ActiveGroupUrlTestBlock(bridge, ctx, groupSlug) }
    result.success(payload)
}
