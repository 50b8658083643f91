package com.lorneto.client.vpn

import android.os.ParcelFileDescriptor
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import net.lorneto.core.securebox.Securebox
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreAdapterTest {
    private val uid = "device-1"
    private val signingSecret = "eL+78TtoTZaSpNyoDneYzu+OJztHlC3msSXEpKCayK8="
    private val bundle =
        """{"device_id":"$uid","policy_groups":[{"id":1,"slug":"hk","name_zh":"香港","name_en":"Hong Kong","country_code":"HK"}],
           "nodes":[{"id":101,"name":"HK-01","protocol":"vless","server":"127.0.0.1:1","uuid":"u","country":"HK"}]}"""

    private fun seal(key: ByteArray) =
        Securebox.sealVaultBundle(bundle.toByteArray(), Base64.getEncoder().encodeToString(key), signingSecret)

    @Test fun vaultOpensOnlyWithItsKey() {
        val key = ByteArray(32) { 1 }
        val vault = seal(key)
        val summary = JSONObject(SecureBoxCoreAdapter.loadVaultSummary(key, uid, vault, "zh-CN"))
        assertEquals("香港", summary.getJSONArray("policy_groups").getJSONObject(0).getString("name"))
        assertTrue(runCatching { SecureBoxCoreAdapter.loadVaultSummary(ByteArray(32) { 2 }, uid, vault, "zh-CN") }.isFailure)
        vault[vault.size / 2] = (vault[vault.size / 2] + 1).toByte()
        assertTrue(runCatching { SecureBoxCoreAdapter.loadVaultSummary(key, uid, vault, "zh-CN") }.isFailure)
    }

    @Test fun startFromVaultReportsStatusUntilStop() {
        SecureBoxCoreAdapter.ensureRuntimeSetup(RuntimeEnvironment.getApplication(), false)
        assertTrue(SecureBoxCoreAdapter.isNativeCoreLoaded())
        val key = ByteArray(32) { 3 }
        val options = mapOf<String, Any?>("groupId" to "hk", "mtu" to 1400, "includePackages" to listOf("a.b"))
        val config = SecureBoxCoreAdapter.buildInMemoryConfigFromVault(key, uid, seal(key), options)
        val pipe = ParcelFileDescriptor.createPipe()
        java.io.FileOutputStream(pipe[1].fileDescriptor).write(ByteArray(300))
        var tunOptions = ""
        val status = CountDownLatch(1)
        val stopped = CountDownLatch(1)
        var lastStatus = JSONObject()
        val callbacks =
            object : SecureBoxCoreAdapter.TunnelPlatformCallbacks {
                override fun autoDetectInterfaceControl(fd: Int) = true
                override fun findConnectionOwner(ipProtocol: Int, srcIp: String, srcPort: Int, destIp: String, destPort: Int) = "{}"
                override fun getInterfacesJson() = "[]"
                override fun onStatusUpdate(statusJson: String) {
                    lastStatus = JSONObject(statusJson)
                    if (lastStatus.getLong("uplink_total") == 300L) status.countDown()
                }
                override fun openTun(optionsJson: String): Int {
                    tunOptions = optionsJson
                    return pipe[0].fd
                }
                override fun onServiceStopped(reason: String) = stopped.countDown()
            }
        assertFalse(SecureBoxCoreAdapter.startTunnelWithConfigJson("{not json", options, callbacks))
        assertTrue(SecureBoxCoreAdapter.startTunnelWithConfigJson(config, options, callbacks))
        assertEquals(1400, JSONObject(tunOptions).getInt("mtu"))
        assertEquals("a.b", JSONObject(tunOptions).getJSONArray("include_package").getString(0))
        assertTrue(status.await(5, TimeUnit.SECONDS))
        assertEquals(-1, JSONObject(SecureBoxCoreAdapter.urlTestActiveGroup("us")).getInt("rttMs"))
        SecureBoxCoreAdapter.stopTunnel()
        assertTrue(stopped.await(1, TimeUnit.SECONDS))
    }
}
