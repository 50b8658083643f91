package com.lorneto.client.vpn

/**
 * Captured snapshot of the underlying physical network.
 */
data class UnderlyingPath(
    val handle: Long,
    val iface: HandoverNetworkMonitor.PhysicalInterface?,
    val addresses: Set<String>,
    val routes: Set<String>,
    val dnsServers: Set<String>,
)
