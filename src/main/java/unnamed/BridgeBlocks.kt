/*
 * Most of these bodies first make the native core usable, through ensureNativeCoreReady or
 * ensureRuntimeSetup, and only then query SecureBoxCoreAdapter or the bridge. StartupStatusBlock
 * also calls CheckNativeReadyBlock, so even a status query sets the runtime up as a side effect.
 * EnsureCoreBlock wraps the same check in a timeout: an overrun interrupts the blocking thread and
 * yields false. The only state shared between calls is installedAppsCache. Vault-backed work such
 * as prewarmPolicyGroup goes through bridge.withVault, whose callback receives the key and the
 * vault data.
 */
package unnamed

import android.content.Context
import android.content.pm.ApplicationInfo
import com.lorneto.client.PlatformBridge
import com.lorneto.client.system.BootAutostartReceiver
import com.lorneto.client.vpn.SecureBoxCoreAdapter
import java.io.File
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import net.lorneto.core.securebox.Securebox

// The bodies that the channel handlers of this package run on the IO dispatcher.

/** The silent RASP flags: the core's findings for this package and its signature, with the core readied first. */
class SilentRaspFlagsCollector(private val bridge: PlatformBridge, private val context: Context) {
    fun invoke(): Any? {
        // Readying comes first, so collectSilentRaspFlags runs against a core whose runtime is set
        // up.
        bridge.ensureNativeCoreReady(context)
        // Kind 8 is the one ContextTask kind that takes the bridge itself rather than the Context.
        return ContextTask(bridge, 8).invoke()
    }
}

/** True once VPN consent is given; asks the user through the activity when it is missing. */
internal suspend fun VpnPermissionBlock(bridge: PlatformBridge, context: Context): Boolean =
    bridge.requestVpnPermission(context)

/** Sets the core's runtime up, given at most timeoutMs; true when the core answers in time. */
internal suspend fun EnsureCoreBlock(context: Context, timeoutMs: Long): Boolean =
    withTimeoutOrNull(timeoutMs) { runInterruptible { CheckNativeReadyBlock(context) } } ?: false

/** Sets the core's runtime up if needed and tells whether the native core answers. */
internal fun CheckNativeReadyBlock(context: Context): Boolean {
    // Setup runs before the check, so a first call in a fresh process can still report true. When
    // called from EnsureCoreBlock this runs inside runInterruptible, so a timeout interrupts the
    // thread here and the caller gets false.
    SecureBoxCoreAdapter.ensureRuntimeSetup(context, false)
    return SecureBoxCoreAdapter.isNativeCoreLoaded()
}

/** Extracts the bundled rule sets (if not yet done) and gives the rules directory's path. */
internal fun ExtractBundledRulesBlock(bridge: PlatformBridge): String {
    // Extraction runs before the path is read, so the caller gets the directory only after the
    // rules are in place. A failure throws before any path is returned.
    bridge.srsManager.ensureBundledRulesExtracted()
    return bridge.srsManager.rulesDir.absolutePath
}

/** The startup flags Dart keeps, with what the native side knows at startup. */
internal fun StartupStatusBlock(context: Context, startupCompleted: Boolean, startupAttempts: Int): Map<String, Any?> =
    mapOf(
        "startupCompleted" to startupCompleted,
        "startupAttempts" to startupAttempts,
        "nativeCoreReady" to CheckNativeReadyBlock(context),
        "vaultPresent" to File(context.noBackupFilesDir, PlatformBridge.VAULT_FILENAME).exists(),
    )

/** URL test of one outbound of the running config in this process: {"group":…,"rttMs":…}. */
internal fun ActiveGroupUrlTestBlock(bridge: PlatformBridge, ctx: Context, groupSlug: String): String {
    // The core is readied first because the URL test runs in this process's core. Its JSON string
    // is returned unchanged.
    bridge.ensureNativeCoreReady(ctx)
    return SecureBoxCoreAdapter.urlTestActiveGroup(groupSlug)
}

/** Whether the privacy lock wants a biometric unlock now, as ContextTask's kind 5 answers it. */
internal fun BiometricUnlockRequiredBlock(ctx: Context): Boolean = ContextTask(ctx, 5).invoke() as Boolean

@Volatile private var installedAppsCache: List<Map<String, Any?>>? = null

/** Installed apps for per-app routing, kept after the first read until a forced refresh. */
internal fun InstalledAppsBlock(ctx: Context, forceRefresh: Boolean): List<Map<String, Any?>> {
    // Without forceRefresh, a cached list is returned as it is, even if apps were installed or
    // removed since. forceRefresh always re-reads and replaces the cache.
    if (!forceRefresh) installedAppsCache?.let { return it }
    val pm = ctx.packageManager
    return pm.getInstalledApplications(0)
        .map {
            // Each entry carries packageName, label and isSystem, where isSystem is true when
            // FLAG_SYSTEM is set in the app's flags. The list is then sorted by lowercased label,
            // so labels "beta" and "Alpha" come out as "Alpha", "beta". The String cast holds
            // because every label comes from toString.
            mapOf(
                "packageName" to it.packageName,
                "label" to pm.getApplicationLabel(it).toString(),
                "isSystem" to (it.flags and ApplicationInfo.FLAG_SYSTEM != 0),
            )
        }
        .sortedBy { (it["label"] as String).lowercase() }
        .also { installedAppsCache = it }
}

/** Stores the boot autostart switch. */
class BootAutostartWork(private val context: Context, private val enabled: Boolean) {
    /**
     * Only forwards the flag; keeping it is left to BootAutostartReceiver.
     */
    fun run() = BootAutostartReceiver.setAutostartEnabled(context, enabled)
}

/** Kind 0: the vault summary as a map, group names in the locale given as key. */
class LoadVaultWork(private val bridge: PlatformBridge, private val key: String, private val kind: Int) {
    /**
     * Forwards key to loadVaultSummary and returns whatever it gives.
     */
    fun run(): Any? = bridge.loadVaultSummary(key)
}

/**
 * Prewarm of one policy group from the vault: TCP round trips to its nodes (rounds times,
 * timeoutSec each) and to the API base URL; the core's JSON result.
 */
internal fun prewarmPolicyGroup(
    bridge: PlatformBridge,
    context: Context,
    groupSlug: String,
    baseUrl: String,
    timeoutSec: Int,
    rounds: Int,
): String = bridge.withVault(context) { key, _, data ->
    Securebox.prewarmPolicyGroup(data, "", key, groupSlug, baseUrl, timeoutSec, rounds)
}
