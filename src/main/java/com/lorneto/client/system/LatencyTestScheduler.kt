package com.lorneto.client.system

/**
 * The service's low-memory hook for latency results. No measurement keeps results on this side
 * (each one asks the core afresh), so there is nothing to drop.
 */
object LatencyTestScheduler {
    fun clearCache() = Unit
}
