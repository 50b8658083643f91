package com.lorneto.client.vpn

import org.junit.Assert.assertEquals
import org.junit.Test

/** SilenceWatchdog's decisions on a controlled clock (threshold 6 s, cooldown 8 s). */
class SilenceWatchdogTest {
    private var now = 0L
    private val dog = SilenceWatchdog(6_000L, 8_000L) { now }
    private var up = 0L
    private var down = 0L

    /** Advances the clock to [at] and feeds totals grown by the given deltas. */
    private fun sample(at: Long, upDelta: Long, downDelta: Long = 0): SilenceWatchdog.WatchdogDecision {
        now = at
        up += upDelta
        down += downDelta
        return dog.onTrafficSample(up, down)
    }

    private fun SilenceWatchdog.WatchdogDecision.brief() = Triple(shouldHotSwitch, silenceDurationMs, reason)

    @Test fun uplinkWithoutDownlinkSwitchesAfterThresholdThenObeysCooldown() {
        assertEquals(Triple(false, 0L, null), sample(0, 100).brief()) // first sample: baseline only
        assertEquals(Triple(false, 0L, null), sample(1_000, 10).brief()) // stall starts here
        assertEquals(Triple(false, 0L, null), sample(2_000, 0).brief()) // idle: neither grows nor clears
        assertEquals(Triple(false, 5_999L, null), sample(6_999, 10).brief())
        assertEquals(Triple(true, 6_000L, "tx_without_rx_silence"), sample(7_000, 10).brief())
        // A fresh stall after the switch reaches the threshold inside the cooldown.
        sample(8_000, 10)
        sample(13_000, 10)
        assertEquals(Triple(false, 6_000L, "cooldown"), sample(14_000, 10).brief())
        assertEquals(Triple(true, 7_000L, "tx_without_rx_silence"), sample(15_000, 10).brief())
    }

    @Test fun downlinkProgressGapsAndRegressionRestartTheStall() {
        sample(0, 100)
        sample(1_000, 10)
        assertEquals(Triple(false, 0L, null), sample(5_000, 10, downDelta = 1).brief())
        sample(6_000, 10)
        assertEquals(4_000L, sample(10_000, 10).silenceDurationMs)
        // Uplink samples further apart than the threshold start a new stall.
        assertEquals(0L, sample(16_001, 10).silenceDurationMs)
        assertEquals(5_000L, sample(21_001, 10).silenceDurationMs)
        // A counter going backwards is a new baseline, and the stall begins again.
        up = 5
        assertEquals(Triple(false, 0L, null), sample(22_000, 0).brief())
        assertEquals(0L, sample(23_000, 10).silenceDurationMs)
        assertEquals(Triple(false, 5_000L, null), sample(28_000, 10).brief())
        // reset() drops baselines and stall but not the cooldown.
        assertEquals(true, sample(29_000, 10).shouldHotSwitch)
        dog.reset()
        sample(29_500, 0)
        sample(30_000, 10)
        assertEquals("cooldown", sample(36_000, 10).reason)
    }

    @Test fun handoverGraceIgnoresTrafficAndClearsTheStall() {
        sample(0, 100)
        sample(1_000, 10)
        now = 5_000
        dog.onHandoverGrace(3_000L)
        dog.onHandoverGrace(1_000L) // a shorter grace does not cut the longer one
        assertEquals(Triple(false, 0L, "handover_grace"), sample(7_999, 10).brief())
        // Counters that moved during grace are not counted afterwards, and the stall starts anew.
        assertEquals(Triple(false, 0L, null), sample(8_000, 10).brief())
        assertEquals(Triple(false, 5_000L, null), sample(13_000, 10).brief())
        now = 13_500
        dog.onHandoverGrace(-5L) // negative grace is zero long, yet still clears the stall
        assertEquals(Triple(false, 0L, null), sample(14_000, 10).brief())
    }
}
