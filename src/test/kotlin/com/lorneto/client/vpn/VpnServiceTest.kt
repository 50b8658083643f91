package com.lorneto.client.vpn

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.lorneto.client.security.HardwareKeyManager
import com.lorneto.client.security.RaspNativeHelper
import java.io.File
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import mynet.host.AndroidKeyStoreStandIn
import net.lorneto.core.securebox.Securebox
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val bindIntent get() = Intent(app, MyNetVpnService::class.java).setAction(MyNetVpnService.ACTION_BIND_AIDL)

    @Before fun consentAndVault() {
        ShadowVpnService.setPrepareResult(null) // the user granted VPN consent
        AndroidKeyStoreStandIn.install()
        val seed = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().private.encoded.takeLast(32).toByteArray()
        val bundle = """{"device_id":"${RaspNativeHelper.getDeviceIdentifier(app)}",
            "policy_groups":[{"id":1,"slug":"hk","name_zh":"香港","name_en":"Hong Kong","country_code":"HK"}],
            "nodes":[{"id":101,"name":"HK-01","protocol":"vless","server":"127.0.0.1:1","uuid":"u","country":"HK"}]}"""
        val vault = Securebox.sealVaultBundle(bundle.toByteArray(), HardwareKeyManager.getOrCreateVaultKeyBase64(app), Base64.getEncoder().encodeToString(seed))
        File(app.noBackupFilesDir, "mynet_vault.bin").writeBytes(vault)
    }

    /** Idles the main looper, where Android delivers connections and posted work, until [done]. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Runs a client call off the main thread, as Dart's handlers do. */
    private fun <T> call(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        waitFor { job.isCompleted }
        return runBlocking { job.await() }
    }

    @Test fun boundClientStartsThroughPipeAndStops() {
        val service = Robolectric.buildService(MyNetVpnService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, ComponentName(app, MyNetVpnService::class.java), service.onBind(bindIntent))
        val client = VpnBridgeClient(app)
        val events = CopyOnWriteArrayList<Map<String, Any?>>()
        client.addListener(object : VpnBridgeClient.EventListener {
            override fun onVpnEvent(payload: Map<String, Any?>) { events += payload }
        })
        SecureBoxCoreAdapter.ensureRuntimeSetup(app, false)
        val vault = File(app.noBackupFilesDir, "mynet_vault.bin").readBytes()
        val config = SecureBoxCoreAdapter.buildInMemoryConfigFromVault(HardwareKeyManager.getOrCreateVaultDek(app), RaspNativeHelper.getDeviceIdentifier(app), vault, mapOf("groupId" to "hk"))
        val payload = JSONObject().put("singBoxConfigJson", config).put("lanMaxConnections", 3).toString()

        assertTrue(call { client.startTunnel(payload, "hk", "global", "smart", true, 1400, false, app.filesDir.path) })
        val status = call { client.getStatusMap() }
        assertEquals("connected", status["state"])
        assertEquals("global", status["routingMode"])
        assertEquals(3, status["lanMaxConnections"]) // came through the pipe
        assertTrue(events.any { it["event"] == "state_changed" && it["state"] == "connected" && it["groupId"] == "hk" })

        assertTrue(call { client.stopTunnel() })
        assertEquals("disconnected", events.last()["state"])
        assertEquals("disconnected", call { client.getStatusMap() }["state"])
    }

    @Test fun systemStartStopAndStickyResume() {
        File(app.noBackupFilesDir, "mynet_last_tunnel_opts.bin")
            .writeText(HardwareKeyManager.sealLocalSession(app, """{"groupId":"hk","routingMode":"global","mtu":1400}"""))
        val service = Robolectric.buildService(MyNetVpnService::class.java).create().get()
        val binder = IMyNetTunnelService.Stub.asInterface(service.onBind(bindIntent))
        fun state() = JSONObject(binder.statusJson).getString("state")
        val resume = app.getSharedPreferences("mynet_vpn_lifecycle", Context.MODE_PRIVATE)
        fun system(action: String) = Intent(app, MyNetVpnService::class.java).setAction(action)

        assertEquals(Service.START_STICKY, service.onStartCommand(system(MyNetVpnService.ACTION_START_FROM_SYSTEM), 0, 1))
        waitFor { state() == "connected" && resume.getBoolean("resume_tunnel", false) }
        assertEquals("global", JSONObject(binder.statusJson).getString("routingMode")) // from the saved options
        assertEquals("hk", JSONObject(binder.statusJson).getString("groupId"))

        service.onStartCommand(system(MyNetVpnService.ACTION_STOP_FROM_SYSTEM), 0, 2)
        waitFor { state() == "disconnected" }
        assertFalse(resume.getBoolean("resume_tunnel", true))

        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 3))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("disconnected", state())

        resume.edit().putBoolean("resume_tunnel", true).commit()
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 4))
        waitFor { state() == "connected" }
        assertTrue(binder.stopTunnel())
        waitFor { state() == "disconnected" }
    }
}
