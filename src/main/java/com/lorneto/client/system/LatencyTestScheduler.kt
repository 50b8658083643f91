/*
 * A single entry point the service calls to drop the native core's EWMA latency state; nothing is
 * held here.
 */
package com.lorneto.client.system

import com.lorneto.client.vpn.SecureBoxCoreAdapter

/** The service's low-memory hook for latency results: the core's smoothed latencies are dropped. */
object LatencyTestScheduler {
    fun clearCache() = SecureBoxCoreAdapter.clearEWMAState()
}
