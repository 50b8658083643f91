/*
 * Runs the bridge's sync-and-bundle work off the calling thread and turns its return value or
 * thrown exception into one Flutter channel reply.
 */
package unnamed

import com.lorneto.client.PlatformBridge
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 Dispatchers.IO 上执行同步与打包；成功时回传结果，失败时以 BUNDLE_SYNC_ERROR 报错 */
suspend fun syncBundle(
    bridge: PlatformBridge,
    userId: String,
    baseUrl: String,
    deviceId: String,
    syncFlag: Boolean,
    nonce: String,
    signingSecret: String,
    result: MethodChannel.Result,
) {
    // Catches every Throwable, including cancellation, so a cancelled call still replies with an
    // error.
    runCatching {
        withContext(Dispatchers.IO) {
            bridge.performSyncAndVaultBundle(userId, baseUrl, deviceId, syncFlag, nonce, signingSecret)
        }
    }.onSuccess { result.success(it) }
        .onFailure { result.error("BUNDLE_SYNC_ERROR", it.message, null) }
}
