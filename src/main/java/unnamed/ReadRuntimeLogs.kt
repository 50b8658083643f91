/*
 * Collects live log lines from the bound tunnel client or else the native core adapter, parses
 * them, and puts persisted history entries before them, requested for the room left under limit.
 */
package unnamed

import android.content.Context
import com.lorneto.client.PlatformBridge
import com.lorneto.client.vpn.SecureBoxCoreAdapter
import com.lorneto.client.vpn.VpnRuntimeLog
import java.io.File
import org.json.JSONArray

// Tünel istemcisinden ya da native çekirdekten alınan logları kayıtlı geçmişle birleştirir.
internal suspend fun ReadRuntimeLogs(
    limit: Int,
    bridge: PlatformBridge,
    context: Context
): List<String> {
    // Live lines are capped at 100 even when limit is larger.
    val safeLimit = limit.coerceAtMost(100)
    val liveRaw =
        if (bridge.vpnClient.isTunnelBound()) {
            bridge.vpnClient.getSanitizedLogs(safeLimit)
        } else {
            null
        }
    // Live output counts as empty when blank or "[]"; only then is the core readied and its
    // adapter queried.
    val raw =
        liveRaw?.takeIf { it.isNotBlank() && it != "[]" }
            ?: run {
                bridge.ensureNativeCoreReady(context)
                SecureBoxCoreAdapter.getSanitizedLogs(safeLimit)
            }
    // Text that is not a JSON array falls back to splitting on newlines.
    val array = runCatching { JSONArray(raw) }.getOrNull()
    val liveLogs =
        (if (array != null) {
                List(array.length()) { index -> array.optString(index) }
                    .filter { it.isNotBlank() }
            } else if (raw.isBlank() || raw == "[]") {
                emptyList()
            } else {
                raw.lines().filter { it.isNotBlank() }
            })
            .takeLast(safeLimit)
    // Uses limit, not safeLimit: with limit 150 and 100 live lines, 50 history entries are
    // requested.
    val remaining = limit - liveLogs.size
    return (
            VpnRuntimeLog(File(context.noBackupFilesDir, VpnRuntimeLog.DIRECTORY))
                .recent(if (remaining >= 0) remaining else 0) +
                liveLogs
        )
}
