/*
 * Dispatches an operation that takes a Context plus one string, by kind. The operations are
 * sealing or opening a local session through HardwareKeyManager, opening the battery whitelist
 * settings in a language, and preparing the invite APK. Callers choose the kind and cast the Any?
 * result to what that kind returns, as BatteryWhitelistSettingsCall does with kind 2 and a Map.
 */
package unnamed

import android.content.Context
import com.lorneto.client.security.HardwareKeyManager
import com.lorneto.client.system.ApkInviteChannel
import com.lorneto.client.system.OemRomHelper

/** 本地会话的封装与解封、电池白名单设置页以及邀请 APK 路径，每个函数对应一个协程体 */
private fun sealLocal(ctx: Context, sessionJson: String): String =
    HardwareKeyManager.sealLocalSession(ctx, sessionJson)
/**
 * Expects the wrapper string that sealLocal returned.
 */
private fun openLocal(ctx: Context, sealedWrapper: String): String =
    HardwareKeyManager.openLocalSession(ctx, sealedWrapper)
/**
 * The map from OemRomHelper is returned unchanged.
 */
private fun openBatterySettings(ctx: Context, language: String): Map<String, Any?> =
    OemRomHelper.openBatteryWhitelistSettings(ctx, language)
/**
 * inviteCode may be null. Only the file's absolute path is returned.
 */
private fun prepareInvitePath(ctx: Context, inviteCode: String?): String =
    ApkInviteChannel.prepareInviteApk(ctx, inviteCode).absolutePath

/** Runs body [kind] in the order above with [arg] as its string argument. */
class ContextStringTask(private val context: Context, private val arg: String, private val kind: Int) {
    /**
     * Kinds 0, 1 and 2 map one to one. Any other value, such as 3 or -1, ends in
     * prepareInvitePath, whose absolute path string is returned.
     */
    fun run(): Any? = when (kind) {
        0 -> sealLocal(context, arg)
        1 -> openLocal(context, arg)
        2 -> openBatterySettings(context, arg)
        else -> prepareInvitePath(context, arg)
    }
}
