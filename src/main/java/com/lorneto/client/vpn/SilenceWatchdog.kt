package com.lorneto.client.vpn

import kotlin.math.max

/**
 * Zero-RX watchdog for the underlying network.
 *
 * Feed it cumulative uplink/downlink traffic totals. The watchdog observes
 * uplink progress with downlink stagnation and asks for a hot-switch once the
 * uplink has kept moving while the downlink made no progress for
 * [silenceThresholdMs].
 *
 * Grace window: during handover grace the watchdog ignores traffic observations
 * and resets its stall timer.
 *
 * Cooldown: after a decision to hot-switch, no further hot-switch is requested
 * within [cooldownMs].
 */
class SilenceWatchdog(
    private val silenceThresholdMs: Long = DEFAULT_SILENCE_THRESHOLD_MS,
    private val cooldownMs: Long = DEFAULT_COOLDOWN_MS,
    /**
     * Time source in milliseconds — defaults to a monotonic clock.
     */
    private val clockMs: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    data class WatchdogDecision(
        val shouldHotSwitch: Boolean,
        val silenceDurationMs: Long,
        /** For diagnostics: short reason string, e.g. "handover_grace" or "cooldown". */
        val reason: String? = null,
    )

    private var prevUplinkTotal: Long = 0L
    private var prevDownlinkTotal: Long = 0L
    private var initialized = false
    private var lastTxProgressMs: Long? = null
    private var stallStartMs: Long? = null
    private var lastHotSwitchMs: Long = Long.MIN_VALUE
    private var graceUntilMs: Long = Long.MIN_VALUE

    private fun clearStall() {
        stallStartMs = null
        lastTxProgressMs = null
    }

    /** Mark the upcoming window as a handover grace period — traffic observations are ignored until [durationMs] from now. */
    @Synchronized
    fun onHandoverGrace(durationMs: Long = DEFAULT_HANDOVER_GRACE_MS) {
        val now = clockMs()
        // A longer grace already set is kept, and a negative duration is treated as zero.
        graceUntilMs = max(graceUntilMs, now + durationMs.coerceAtLeast(0L))
        clearStall()
    }

    /**
     * Feed one cumulative traffic snapshot. Returns a decision object; when
     * [WatchdogDecision.shouldHotSwitch] is true a hot-switch is requested.
     */
    @Synchronized
    fun onTrafficSample(uplinkTotal: Long, downlinkTotal: Long): WatchdogDecision {
        val now = clockMs()

        // First sample after init / counter regression: just record totals.
        if (!initialized || uplinkTotal < prevUplinkTotal || downlinkTotal < prevDownlinkTotal) {
            initialized = true
            prevUplinkTotal = uplinkTotal.coerceAtLeast(0L)
            prevDownlinkTotal = downlinkTotal.coerceAtLeast(0L)
            clearStall()
            return WatchdogDecision(false, 0L, null)
        }

        val uplinkDelta = uplinkTotal - prevUplinkTotal
        val downlinkDelta = downlinkTotal - prevDownlinkTotal
        val hadUplinkProgress = uplinkDelta > 0
        val hadDownlinkProgress = downlinkDelta > 0
        // Baselines advance even during grace, so after grace ends only traffic seen after it
        // counts.
        prevUplinkTotal = uplinkTotal
        prevDownlinkTotal = downlinkTotal

        // Grace window: ignore every observation, reset stall state.
        if (now < graceUntilMs) {
            clearStall()
            return WatchdogDecision(false, 0L, "handover_grace")
        }

        if (hadDownlinkProgress) {
            clearStall()
            return WatchdogDecision(false, 0L)
        }

        // Idle samples neither extend nor clear the stall, so silence grows only while uplink
        // keeps moving.
        if (!hadUplinkProgress) {
            return WatchdogDecision(false, 0L)
        }

        // uplink-only progress; start counting downlink stall.
        if (lastTxProgressMs == null || now - lastTxProgressMs!! > silenceThresholdMs) {
            stallStartMs = now
        }
        lastTxProgressMs = now

        val stallStart = stallStartMs ?: now.also { stallStartMs = it }
        val silence = (now - stallStart).coerceAtLeast(0L)
        if (silence < silenceThresholdMs) {
            return WatchdogDecision(false, silence)
        }

        // Obeying cooldown.
        if (lastHotSwitchMs != Long.MIN_VALUE && now - lastHotSwitchMs < cooldownMs) {
            return WatchdogDecision(false, silence, "cooldown")
        }

        lastHotSwitchMs = now
        // Reset baseline downlink stall tracking so the next stall window is fresh.
        clearStall()
        return WatchdogDecision(true, silence, "tx_without_rx_silence")
    }

    /** Reset traffic baselines and stall state. */
    @Synchronized
    fun reset() {
        // Grace and cooldown deadlines are kept.
        initialized = false
        prevUplinkTotal = 0L
        prevDownlinkTotal = 0L
        clearStall()
    }

    companion object {
        const val DEFAULT_SILENCE_THRESHOLD_MS: Long = 6000L
        const val DEFAULT_HANDOVER_GRACE_MS: Long = 3000L
        const val DEFAULT_COOLDOWN_MS: Long = 8000L
    }
}
