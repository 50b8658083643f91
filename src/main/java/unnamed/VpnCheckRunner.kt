/*
 * Runs a diagnostics or unlock check through the bridge's VPN client and turns the returned JSON
 * text into a map. Unparseable text becomes an error map instead of an exception.
 */
package unnamed

import com.lorneto.client.PlatformBridge

import org.json.JSONObject

class VpnCheckRunner(private val bridge: PlatformBridge, private val input: String, private val kind: Int) {
    suspend fun invoke(): Any? =
        when (kind) {
            0 ->
                run {
                    val json = bridge.vpnClient.runDiagnostics(input)
                    // Any parse or conversion failure gives ok=false with the raw text kept for
                    // inspection.
                    runCatching { bridge.jsonObjectToMap(JSONObject(json)) }
                        .getOrElse { mapOf("ok" to false, "error" to "invalid_diagnostics_json", "raw" to json) }
                }
            else ->
                run {
                    // Every kind other than 0 runs the unlock check.
                    val json = bridge.vpnClient.runUnlockCheck(input)
                    runCatching { bridge.jsonObjectToMap(JSONObject(json)) }
                        .getOrElse { mapOf("ok" to false, "error" to "invalid_unlock_json", "raw" to json) }
                }
        }
}
