package com.lorneto.client.vpn

/**
 * Under tunnelStartLock, it releases the tunnel and foreground state and reports "disconnected"
 * with a blank reason passed as null, unless a reload is running.
 */
internal fun MyNetVpnService.stopServiceWithReason(reason: String) {
    synchronized(tunnelStartLock) {
        if (isReloading) {
            return@synchronized
        }

        stopTunnelResources(false)
        connectedAtMs = 0L
        stopForegroundCompat()
        if (currentState != "disconnected") {
            updateState("disconnected", reason.ifBlank { null })
        }
    }
}
