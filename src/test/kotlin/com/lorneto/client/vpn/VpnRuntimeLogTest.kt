package com.lorneto.client.vpn

import com.lorneto.client.vpn.VpnRuntimeLog.Event
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** VpnRuntimeLog's 24-hour window, hourly segments with rotation, and pruning. */
class VpnRuntimeLogTest {
    @get:Rule val tmp = TemporaryFolder()
    private val hour = 3_600_000L
    private val day = 24 * hour
    private var now = 100 * hour
    private val clock = { now }

    private fun events(rows: List<String>) = rows.map { it.substringAfterLast(" VPN ") }
    private fun at(time: Long, log: VpnRuntimeLog, event: Event) { now = time; log.record(event) }

    @Test fun recentKeepsTheLast24HoursInTimeOrder() {
        val dir = tmp.newFolder("log")
        val queued = mutableListOf<Runnable>()
        val log = VpnRuntimeLog(dir, { queued += it }, clock)
        val end = 100 * hour
        at(end - day, log, Event.SERVICE_CREATED) // exactly 24 h old: outside the window
        at(end - day + 1, log, Event.CONNECTING)
        at(end - 2 * hour, log, Event.CONNECTED)
        at(end - 5, log, Event.SCREEN_OFF)
        at(end + 5, log, Event.SCREEN_ON) // in the future at query time
        now = end + hour // queued writes keep the time they were recorded
        queued.forEach { it.run() }
        File(dir, "100.log").appendText("garbage\n\tCONNECTED\n${end - 3}\tNO_SUCH_EVENT\nx\tFAILED\n")

        now = end
        assertEquals(listOf("CONNECTING", "CONNECTED", "SCREEN_OFF"), events(log.recent(10)))
        assertEquals(listOf("CONNECTED", "SCREEN_OFF"), events(log.recent(2)))
        assertTrue(log.recent(0).isEmpty())
        assertTrue(log.recent(1).single().matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\S+ VPN SCREEN_OFF")))
    }

    @Test fun fullSegmentRotatesToPrevAndOnlyOnePrevIsKept() {
        val dir = tmp.newFolder("log")
        val log = VpnRuntimeLog(dir, null, clock)
        val log0 = File(dir, "100.log")
        val prev = File(dir, "100.prev")
        at(now, log, Event.CONNECTING)
        var written = 1
        while (!prev.exists()) { at(now + 1, log, Event.SERVICE_HEARTBEAT); written++ }
        assertTrue(prev.length() >= 32 * 1024)
        assertEquals(1, log0.readLines().size) // the write that rotated starts the new segment
        at(now + 1, log, Event.DISCONNECTED)
        written++
        val all = events(log.recent(100_000))
        assertEquals(written, all.size)
        assertEquals("CONNECTING", all.first())
        // The current ".log" is read before ".prev" of the same hour, so the newest rows win.
        assertEquals(listOf("SERVICE_HEARTBEAT", "SERVICE_HEARTBEAT", "DISCONNECTED"), events(log.recent(3)))

        while (log0.length() < 32 * 1024) at(now + 1, log, Event.SERVICE_HEARTBEAT)
        at(now + 1, log, Event.FAILED)
        val after = events(log.recent(100_000))
        assertFalse(after.contains("CONNECTING")) // the older ".prev" was replaced
        assertTrue(after.contains("DISCONNECTED"))
        assertEquals(prev.readLines().size + log0.readLines().size, after.size)
    }

    @Test fun firstWriteOfAnHourPrunesSegmentsOutsideTheWindow() {
        val dir = tmp.newFolder("log")
        val log = VpnRuntimeLog(dir, null, clock)
        at(10 * hour, log, Event.CONNECTED)
        at(16 * hour + 5, log, Event.SCREEN_ON)
        listOf("notes.txt", "20.tmp", "99.log").forEach { File(dir, it).writeText("x") }
        at(40 * hour + 1, log, Event.DISCONNECTED)
        // Hours 16..40 stay; other hour-numbered files go (a future hour too); others are untouched.
        assertEquals(setOf("16.log", "40.log", "notes.txt"), dir.list()!!.toSet())
        assertEquals(listOf("SCREEN_ON", "DISCONNECTED"), events(log.recent(10)))
    }
}
