package com.lorneto.client

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.lorneto.client.security.RaspNativeHelper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipFile
import mynet.host.AndroidKeyStoreStandIn
import mynet.host.ApiServer
import mynet.host.LoopbackTls
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** Calls sent through the stand-in channel as Dart sends them, to the MainActivity's bridge. */
@RunWith(RobolectricTestRunner::class)
class PlatformBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pushed = CopyOnWriteArrayList<Pair<String, Any?>>()
    private lateinit var activity: MainActivity
    private lateinit var messenger: BinaryMessenger

    private class Reply : MethodChannel.Result {
        @Volatile var state: String? = null
        var value: Any? = null
        var message: String? = null
        override fun success(result: Any?) { value = result; state = "ok" }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = errorCode; message = errorMessage; state = "error" }
        override fun notImplemented() { state = "notImplemented" }
    }

    @Before fun launch() {
        AndroidKeyStoreStandIn.install()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        messenger.setDartListener { _, method, args -> pushed += method to args }
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun call(method: String, args: Map<String, Any?>? = null): Reply =
        Reply().also { reply ->
            messenger.sendFromDart(PlatformBridge.CHANNEL, method, args, reply)
            waitFor { reply.state != null }
        }

    @Test fun statusIdentityEventsAndErrors() {
        val status = call("getVpnStatus")
        assertEquals("disconnected", (status.value as Map<*, *>)["state"])
        assertEquals(RaspNativeHelper.getDeviceIdentifier(app), call("getDeviceId").value)
        val missing = call("openLocalSession")
        assertEquals("error" to "INVALID_ARGUMENT", missing.state to missing.value)
        assertEquals("notImplemented", call("noSuchMethod").state)
        call("emitLifecycleRefresh", mapOf("trigger" to "test"))
        waitFor { pushed.any { (it.second as? Map<*, *>)?.get("trigger") == "test" } }
        assertEquals(mapOf("inviteCode" to null, "source" to null), call("getInviteAttribution").value)
        val apk = call("prepareInviteApk", mapOf("inviteCode" to "INV-42")).value as String
        ZipFile(apk).use { assertTrue(it.size() > 0) }
    }

    @Test fun syncFromApiWritesTheVaultThatSummaryReads() {
        LoopbackTls.trust()
        val baseUrl = ApiServer.start()
        val args = mapOf(
            "userId" to "u-1001", "baseUrl" to baseUrl, "deviceId" to call("getDeviceId").value, "sync" to true,
            "signingSecret" to "eL+78TtoTZaSpNyoDneYzu+OJztHlC3msSXEpKCayK8=",
        )
        val synced = call("syncVaultBundle", args)
        assertEquals(synced.message, "ok", synced.state)
        val groups = (synced.value as Map<*, *>)["policy_groups"] as List<*>
        assertEquals(listOf("hk", "jp", "city-tokyo"), groups.map { (it as Map<*, *>)["slug"] })
        val english = call("loadVaultSummary", mapOf("locale" to "en")).value as Map<*, *>
        assertEquals("Hong Kong", ((english["policy_groups"] as List<*>)[0] as Map<*, *>)["name"])
        assertEquals("error" to "BUNDLE_SYNC_ERROR", call("syncVaultBundle", args + ("userId" to "nobody")).let { it.state to it.value })
    }

    @Test fun vpnPermissionIsAskedWithItsRequestCodeAndAnswered() {
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONFIRM"))
        val reply = Reply()
        messenger.sendFromDart(PlatformBridge.CHANNEL, "requestVpnPermission", null, reply)
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(4101, request.requestCode)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        waitFor { reply.state != null }
        assertEquals(true, reply.value)
    }
}
