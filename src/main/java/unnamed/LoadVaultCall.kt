package unnamed

import com.lorneto.client.PlatformBridge
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads a map through the platform bridge on the IO dispatcher and reports it through the MethodChannel result.
 */
class LoadVaultCall(
    private val bridge: PlatformBridge,
    private val result: MethodChannel.Result,
    private val locale: String,
) {
    /**
     * A non-Map result throws inside runCatching and becomes VAULT_LOAD_ERROR; key and value types
     * go unchecked.
     */
    suspend fun run() {
        // Any failure is reported to Flutter as VAULT_LOAD_ERROR.
        runCatching { withContext(Dispatchers.IO) { LoadVaultWork(bridge, locale, 0).run() } as Map<String, Any?> }
            .onSuccess { result.success(it) }
            .onFailure { result.error("VAULT_LOAD_ERROR", it.message, null) }
    }
}
