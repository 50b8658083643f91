/*
 * The same single SecureBoxCoreAdapter.freeOSMemory call as the low-memory hook.
 */
package com.lorneto.client.vpn

internal fun MyNetVpnService.freeMemoryOnTrimMemory() {
    SecureBoxCoreAdapter.freeOSMemory()
}
