package com.lorneto.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The jobs Dart runs through the channel, each checked on what it computes. */
class ChannelJobsTest : AppTest() {
    private fun status() = map("getVpnStatus")

    @Test fun vaultSyncStartStatusEventsLogsAndStop() {
        launch()
        val synced = syncVault()
        assertEquals(listOf("hk", "jp", "city-tokyo"), (synced["policy_groups"] as List<*>).map { (it as Map<*, *>)["slug"] })
        val english = map("loadVaultSummary", mapOf("locale" to "en"))
        assertEquals("Hong Kong", ((english["policy_groups"] as List<*>)[0] as Map<*, *>)["name"])

        val started = map("startVpn", mapOf("policyGroupSlug" to "hk", "routingMode" to "global", "mtu" to 1400, "lanMaxConnections" to 3))
        assertEquals(listOf("connected", "hk", "global", 3), listOf(started["state"], started["groupId"], started["routingMode"], started["lanMaxConnections"]))
        waitFor("state event") { vpnEvents("state_changed").any { it["state"] == "connected" && it["groupId"] == "hk" } }
        waitFor("traffic tick") { vpnEvents("traffic_tick").isNotEmpty() }
        assertEquals(3, vpnEvents("traffic_tick").last()["lanMaxConnections"])
        assertEquals("connected", status()["state"])

        val logs = ok("getRuntimeLogs", mapOf("limit" to 50)) as List<*>
        println(logs)

        assertEquals(true, ok("stopVpn"))
        waitFor("stop") { status()["state"] == "disconnected" }
        assertEquals("disconnected", vpnEvents("state_changed").last()["state"])
    }
}
