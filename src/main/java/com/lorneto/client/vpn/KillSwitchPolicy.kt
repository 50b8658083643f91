/*
 * Returns true only for killSwitchEnabled true with captivePortalBypass false; the other three
 * combinations yield false.
 */
package com.lorneto.client.vpn

/**
 * Whether the kill switch really blocks: the captive-portal bypass keeps a portal reachable, so it
 * turns strict blocking off.
 */
internal object KillSwitchPolicy {
    fun isStrictBlockingEnabled(killSwitchEnabled: Boolean, captivePortalBypass: Boolean): Boolean =
        killSwitchEnabled && !captivePortalBypass
}
