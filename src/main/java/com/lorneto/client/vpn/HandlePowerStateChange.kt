/*
 * Maps power and screen broadcasts to tunnel actions, but only while the tunnel is active.
 * Entering idle mode or turning the screen off frees memory, and idle mode also pauses the tunnel.
 * Leaving idle, unlocking the device, or the screen turning on from off gives the watchdog a
 * handover grace before the tunnel is woken.
 */
package com.lorneto.client.vpn

import android.content.Intent
import android.os.PowerManager

internal fun MyNetVpnService.handlePowerStateChange(action: String) {
    if (action == PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED) {
        // A missing PowerManager counts as not idle and takes the wake path.
        val isIdleMode = getSystemService(PowerManager::class.java)
            ?.isDeviceIdleMode == true
        if (isTunnelActive()) {
            if (isIdleMode) {
                SecureBoxCoreAdapter.pauseTunnel()
                SecureBoxCoreAdapter.freeOSMemory()
            } else {
                watchdog.onHandoverGrace()
                SecureBoxCoreAdapter.wakeTunnelNow()
            }
        }
        // Idle changes return here and never touch the interactive state.
        return
    }

    // Vor dem Sync merken: SCREEN_ON braucht den ALTEN Display-Zustand.
    val wasScreenOn = screenOn
    syncInteractiveState()
    if (action == Intent.ACTION_USER_PRESENT && isTunnelActive()) {
        runtimeLog.record(VpnRuntimeLog.Event.DEVICE_UNLOCKED)
        watchdog.onHandoverGrace()
        SecureBoxCoreAdapter.wakeTunnelNow()
    } else if (action == Intent.ACTION_SCREEN_ON && !wasScreenOn && isTunnelActive()) {
        watchdog.onHandoverGrace()
        SecureBoxCoreAdapter.wakeTunnelNow()
    } else if (action == Intent.ACTION_SCREEN_OFF && isTunnelActive()) {
        SecureBoxCoreAdapter.freeOSMemory()
    }
}
