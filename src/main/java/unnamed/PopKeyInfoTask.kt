/*
 * Fetches a PoPKeyInfo on the IO dispatcher and answers the Flutter call once, either with a map
 * of its fields or with a POP_KEY_ERROR carrying the exception message.
 */
package unnamed

import com.lorneto.client.security.PoPKeyInfo
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PopKeyInfoTask(
    private val resultChannel: MethodChannel.Result
) {
    suspend fun run() {
        val outcome = runCatching {
            withContext(Dispatchers.IO) { ContextFreeTask(0).invoke() } as PoPKeyInfo
        }
        outcome.onSuccess { result ->
            resultChannel.success(
                mapOf(
                    "publicKeyBase64" to result.publicKeyB64,
                    "publicKeyB64" to result.publicKeyB64,
                    "keyType" to result.keyType,
                    "strongBoxBacked" to result.strongBoxBacked
                )
            )
        }
        outcome.exceptionOrNull()?.let { exception ->
            resultChannel.error("POP_KEY_ERROR", exception.message, null)
        }
    }
}
