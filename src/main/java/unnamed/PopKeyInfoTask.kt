package unnamed

import com.lorneto.client.security.PoPKeyInfo
import io.flutter.plugin.common.MethodChannel

class PopKeyInfoTask(
    private val resultChannel: MethodChannel.Result
) {
    suspend fun run() {
        val outcome = runCatching {
            CoroutineHelpers.withContext(
                CoroutineContextHolder.instance,
                { IpCoroutine(0).invoke() }
            ) as PoPKeyInfo
        }
        // The same public key is sent under both publicKeyBase64 and publicKeyB64.
        outcome.onSuccess { result ->
            resultChannel.success(
                MapFactory.toMap(
                    NamedValue("publicKeyBase64", result.publicKeyB64),
                    NamedValue("publicKeyB64", result.publicKeyB64),
                    NamedValue("keyType", result.keyType),
                    NamedValue("strongBoxBacked", result.strongBoxBacked)
                )
            )
        }
        // Any failure, including from the cast, is reported as POP_KEY_ERROR with the exception
        // message.
        outcome.exceptionOrNull()?.let { exception ->
            resultChannel.error("POP_KEY_ERROR", exception.message, null)
        }
    }
}
