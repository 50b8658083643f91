/*
 * Service extension that only calls SecureBoxCoreAdapter.freeOSMemory, nothing else.
 */
package com.lorneto.client.vpn

internal fun MyNetVpnService.freeMemoryOnLowMemory() {
    SecureBoxCoreAdapter.freeOSMemory()
}
