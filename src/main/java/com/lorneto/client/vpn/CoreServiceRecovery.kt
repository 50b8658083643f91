/*
 * Decides what follows when the native core stops on its own. The service is always stopped, and
 * it is started again only when the saved lifecycle flag asks for it.
 */
package com.lorneto.client.vpn

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope

/**
 * Runs when the native core reports a stop outside a reload. The service winds down with the
 * reason; while the resume flag is still set (every explicit stop clears it first) nobody asked
 * for the stop, so the tunnel is started again from the saved options, as a sticky restart would.
 */
internal object CoreServiceRecovery {
    fun handleCoreStopped(
        appContext: Context,
        scope: CoroutineScope,
        stopSelf: () -> Unit,
        isReloading: () -> Boolean,
        reason: String,
    ) {
        // A reload begun since the report owns the core now.
        if (isReloading()) return
        stopSelf()
        // A missing flag counts as false, so in that case the service simply stays stopped.
        val resume = appContext.getSharedPreferences("mynet_vpn_lifecycle", Context.MODE_PRIVATE).getBoolean("resume_tunnel", false)
        if (!resume) return
        val intent = Intent(appContext, MyNetVpnService::class.java)
            .setAction(MyNetVpnService.ACTION_START_FROM_SYSTEM)
            .putExtra(MyNetVpnService.EXTRA_TRIGGER_SOURCE, "core_recovery")
        // The restart uses ACTION_START_FROM_SYSTEM tagged core_recovery; if the foreground start
        // is refused, the exception is swallowed and the tunnel stays down.
        runCatching { ContextCompat.startForegroundService(appContext, intent) }
    }
}
