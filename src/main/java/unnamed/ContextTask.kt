/*
 * Dispatches device, RASP and invite probes by a numeric kind, each one delegating to a single
 * helper object. The target is typed Any so that kind 8 can receive the PlatformBridge, while
 * every other kind treats it as a Context. Callers such as DeviceIdCall, PrivateDnsStatusCall and
 * InviteAttributionCall run invoke on the IO dispatcher. They then cast the Any? result to the
 * type their kind returns, so a kind passed with the wrong caller fails at that cast.
 */
package unnamed

import android.content.Context
import com.lorneto.client.PlatformBridge
import com.lorneto.client.security.RaspNativeHelper
import com.lorneto.client.system.ApkInviteChannel
import com.lorneto.client.system.BiometricAuthHelper
import com.lorneto.client.system.OemRomHelper
import com.lorneto.client.system.PrivateDnsDetector

/** 设备与 RASP 相关的各项探测，每个函数对应一个协程体 */
private fun deviceIdentifier(ctx: Context): String = RaspNativeHelper.getDeviceIdentifier(ctx)
private fun deviceFingerprint(ctx: Context): String = RaspNativeHelper.getDeviceFingerprint(ctx)
/**
 * Returns the inspection result as a plain map rather than the detector's own object.
 */
private fun privateDnsSnapshot(ctx: Context): Map<String, Any?> =
    PrivateDnsDetector.inspect(ctx).toMap()
private fun isBatteryOptimizationIgnored(ctx: Context): Boolean =
    OemRomHelper.isBatteryOptimizationIgnored(ctx)
private fun biometricStatus(ctx: Context): Map<String, Any?> =
    BiometricAuthHelper.getBiometricStatus(ctx)
private fun requiresBiometricUnlock(ctx: Context): Boolean =
    BiometricAuthHelper.shouldRequireBiometricUnlock(ctx)
/**
 * Returns null when no attribution is resolved; values inside the map may also be null.
 */
private fun resolveInviteAttribution(ctx: Context): Map<String, String?>? =
    ApkInviteChannel.resolveInviteAttribution(ctx)
/**
 * Returns nothing, so callers cannot tell whether a pending invite existed.
 */
private fun clearPendingInviteLink(ctx: Context) {
    ApkInviteChannel.clearPendingDeepLinkInvite(ctx)
}
/**
 * The bridge's flags are returned unchanged.
 */
private fun collectSilentFlags(bridge: PlatformBridge): Map<String, Boolean> =
    bridge.collectSilentRaspFlags()

/** Runs body [kind] in the order above; kind 8 takes the bridge, the others a Context. */
class ContextTask(private val target: Any, private val kind: Int) {
    fun invoke(): Any? {
        // Kind 8 is checked before the Context cast because its target is the bridge, not a
        // Context.
        if (kind == 8) return collectSilentFlags(target as PlatformBridge)
        // For every other kind, a target that is not a Context throws ClassCastException here.
        val ctx = target as Context
        // Kinds 0 to 6 map one to one. Any other value, such as 7, clears the pending invite and
        // returns Unit, which ClearPendingInviteCall discards.
        return when (kind) {
            0 -> deviceIdentifier(ctx)
            1 -> deviceFingerprint(ctx)
            2 -> privateDnsSnapshot(ctx)
            3 -> isBatteryOptimizationIgnored(ctx)
            4 -> biometricStatus(ctx)
            5 -> requiresBiometricUnlock(ctx)
            6 -> resolveInviteAttribution(ctx)
            else -> clearPendingInviteLink(ctx)
        }
    }
}
