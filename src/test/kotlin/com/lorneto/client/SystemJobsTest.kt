/*
 * Checks the jobs Android itself starts, outside the channel: tile clicks, start commands from the
 * system and sticky redelivery to the VPN service, the running service's reactions to silence,
 * network, screen and idle changes, and memory trims. The mynet_vpn_lifecycle preferences tie
 * these together, because their resume_tunnel flag is written as a start finishes and decides
 * whether a redelivered start resumes. Tests therefore wait on that flag as well as on the
 * connected state.
 */
package com.lorneto.client

import android.app.Service
import android.content.ComponentCallbacks2
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.PowerManager
import android.service.quicksettings.Tile
import com.lorneto.client.security.HardwareKeyManager
import com.lorneto.client.system.MyNetTileService
import com.lorneto.client.vpn.MyNetVpnService
import com.lorneto.client.vpn.SilenceWatchdog
import java.io.File
import java.io.FileOutputStream
import java.lang.management.ManagementFactory
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The jobs the system starts: the tile, service starts and stops, the running service's reactions, memory trims. */
class SystemJobsTest : AppTest() {
    /**
     * The preferences holding resume_tunnel, read fresh on each access.
     */
    private val lifecycle get() = app.getSharedPreferences("mynet_vpn_lifecycle", 0)

    private fun status() = map("getVpnStatus")

    /** Connected, and the start has finished (it arms the sticky restart last). */
    private fun waitConnected() = waitFor("connected") { status()["state"] == "connected" && lifecycle.getBoolean("resume_tunnel", false) }

    /** Job 24: a click starts the VPN or stops it; without a vault it opens the app. */
    @Test fun tileTogglesTheVpn() {
        launch()
        val tile = Robolectric.buildService(MyNetTileService::class.java).create().get()
        tile.onStartListening()
        tile.onClick()
        // Without a vault, a click opens MainActivity instead of starting anything.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        syncVault()
        tile.onClick()
        // Right after the click the tile is already active with the connecting subtitle, before
        // the tunnel is up.
        assertEquals(Tile.STATE_ACTIVE to "正在连接", tile.qsTile.state to tile.qsTile.subtitle)
        waitConnected()
        tile.onStartListening()
        // onStartListening refreshes the subtitle to the connected text.
        assertEquals("已连接", tile.qsTile.subtitle)
        tile.onClick()
        // Clicking while connected turns the tile inactive at once, while the stop finishes
        // asynchronously.
        assertEquals(Tile.STATE_INACTIVE to "已断开", tile.qsTile.state to tile.qsTile.subtitle)
        waitFor("stopped by the tile") { status()["state"] == "disconnected" }
    }

    /** Job 25: system start from the saved options and vault, system stop, sticky restart only while resuming. */
    @Test fun systemStartStopAndStickyRestart() {
        launch()
        syncVault()
        // The saved options are stored sealed with sealLocalSession, and the system start reads
        // group jp and global routing from them.
        File(app.noBackupFilesDir, "mynet_last_tunnel_opts.bin")
            .writeText(HardwareKeyManager.sealLocalSession(app, """{"groupId":"jp","routingMode":"global","mtu":1400}"""))
        fun system(action: String) = Intent(app, MyNetVpnService::class.java).setAction(action)

        // The system start asks to be sticky. Start ids only need to grow from call to call.
        assertEquals(Service.START_STICKY, service.onStartCommand(system(MyNetVpnService.ACTION_START_FROM_SYSTEM), 0, 101))
        waitConnected()
        assertEquals(listOf("jp", "global"), status().let { listOf(it["groupId"], it["routingMode"]) }) // the saved options

        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(system(MyNetVpnService.ACTION_STOP_FROM_SYSTEM), 0, 102))
        waitFor("system stop") { status()["state"] == "disconnected" }
        // Reading with a default of true fails the check if the stop removed the flag instead of
        // writing false.
        assertFalse(lifecycle.getBoolean("resume_tunnel", true))
        // A sticky redelivery (null intent) resumes only while the resume flag is set.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 103))
        assertEquals("disconnected", status()["state"])
        // commit writes synchronously, so the flag is set before the next start command reads it.
        lifecycle.edit().putBoolean("resume_tunnel", true).commit()
        // With the flag set, the redelivery resumes with the saved options and returns
        // START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 104))
        waitConnected()
        assertEquals("jp", status()["groupId"])
    }

    /** Job 26: network handover, the silence watchdog's hot switch, screen and idle changes. */
    @Test fun runningServiceFollowsNetworkSilenceScreenAndIdle() {
        launch()
        syncVault()
        map("startVpn", mapOf("policyGroupSlug" to "hk"))
        waitConnected()

        // Packets leave through the tunnel and nothing comes back. The watchdog's clock runs 5x fast, so
        // its 6 s of silence pass in little over a second.
        MyNetVpnService::class.java.getDeclaredField("watchdog").apply { isAccessible = true }
            .set(service, SilenceWatchdog(clockMs = { System.nanoTime() / 200_000L }))
        // Opens the tunnel descriptor reported by diagnostics, so each write goes out as a packet
        // with no reply.
        val tun = FileOutputStream("/proc/self/fd/${map("runDiagnostics")["tun_fd"]}")
        // Every poll writes another 64 bytes, so transmit keeps growing while receive stays still
        // until the watchdog fires.
        waitFor("silence hot switch") { tun.write(ByteArray(64)); vpnEvents("watchdog_hotswitch").isNotEmpty() }
        tun.close()
        val hotSwitch = vpnEvents("watchdog_hotswitch").first()
        assertEquals("tx_without_rx_silence", hotSwitch["reason"])
        // The reported silence must reach the watchdog's default threshold.
        assertTrue(hotSwitch.toString(), (hotSwitch["silenceMs"] as Long) >= SilenceWatchdog.DEFAULT_SILENCE_THRESHOLD_MS)
        waitFor("back to connected") { status()["state"] == "connected" }

        // The phone moves to validated Wi-Fi ("lo" stands for its interface), then that link's address changes.
        val handover = Instant.now()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .forEach { shadowOf(wifi).addCapability(it) }
        shadowOf(cm).setNetworkCapabilities(network, wifi)
        // Sets the link on the shadow ConnectivityManager, then tells every registered callback
        // about the capabilities and link properties, as the system would on a change.
        fun link(address: String) = LinkProperties().apply { interfaceName = "lo"; addLinkAddress(LinkAddress(address)) }
            .also { shadowOf(cm).setLinkProperties(network, it) }
            .also { props -> shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(network, wifi); it.onLinkPropertiesChanged(network, props) } }
        link("192.168.1.20/24")
        waitFor("network status") { vpnEvents("network_status").any { it["networkType"] == "wifi" } }
        // The first link makes the core log lo as its default interface.
        assertTrue(coreLinesSince(handover).toString(), coreLinesSince(handover).any { it.startsWith("default interface lo #") })
        // A new interface alone brings no network reset.
        assertFalse(coreLinesSince(handover).contains("network reset"))
        link("192.168.1.21/24")
        // A changed address on the same interface does bring a reset.
        waitFor("reset on the same interface") { coreLinesSince(handover).contains("network reset") }

        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        // Sends the broadcast, then waits until diagnostics show every expected entry.
        fun broadcast(action: String, expect: Map<String, Any>) {
            app.sendBroadcast(Intent(action))
            waitFor(action) { map("runDiagnostics").let { d -> expect.all { d[it.key] == it.value } } }
        }
        // Each PowerManager state is set before its broadcast, so the state the service reads
        // agrees with the broadcast.
        power.setIsInteractive(false)
        broadcast(Intent.ACTION_SCREEN_OFF, mapOf("screen_on" to false))
        power.setIsDeviceIdleMode(true)
        broadcast(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED, mapOf("paused" to true))
        power.setIsDeviceIdleMode(false)
        broadcast(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED, mapOf("paused" to false))
        power.setIsInteractive(true)
        broadcast(Intent.ACTION_SCREEN_ON, mapOf("screen_on" to true))
    }

    /**
     * Job 27: trims free the core's memory from the activity; the service also flushes the core's log, from BACKGROUND
     * on, and drops the core's latency state on low memory.
     */
    @Test fun memoryTrimsInActivityAndService() {
        launch()
        // The core is made ready first so there is memory to free.
        assertEquals(true, ok("checkNativeReady"))
        // Sums the collection counts of all JVM collectors, so a rise means at least one
        // collection ran.
        val collections = { ManagementFactory.getGarbageCollectorMXBeans().sumOf { it.collectionCount } }
        val before = collections()
        // A UI_HIDDEN trim on the activity must lead to a collection.
        screen.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        waitFor("memory freed") { collections() > before }

        val flushed = File(app.noBackupFilesDir, "securebox/core-log.json")
        // From the BACKGROUND level on, the service writes the core's log to this file.
        service.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND)
        waitFor("log flushed") { flushed.exists() }
        assertTrue(flushed.readText().contains("runtime set up at"))
        // The file is removed so the next wait sees a new flush.
        flushed.delete()
        // Low memory flushes again, and the log shows the latency state being cleared.
        service.onLowMemory()
        waitFor("log flushed on low memory") { flushed.exists() }
        assertTrue("the core's smoothed latencies are dropped first", flushed.readText().contains("latency state cleared"))
    }
}
