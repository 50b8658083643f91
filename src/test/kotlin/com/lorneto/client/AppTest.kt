/*
 * Tests built on this class talk to the app only through the method channel, as Dart would. phone
 * runs before each test, then a test calls launch, then send, call, ok or failure. The waits in
 * those helpers turn the main looper and hand queued service starts to MyNetVpnService. Each
 * answer lands in a Reply object, and calls the app makes toward Dart are collected in pushed.
 * coreDown stops the core's tunnel after every test, and phone clears the adapter's static flags.
 */
package com.lorneto.client

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.lorneto.client.vpn.MyNetVpnService
import com.lorneto.client.vpn.SecureBoxCoreAdapter
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import mynet.host.AndroidKeyStoreStandIn
import mynet.host.ApiServer
import mynet.host.LoopbackTls
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService

/**
 * The phone and the Dart side around the app, shared by the job tests: the system keystore, VPN
 * consent, MyNetVpnService created and answering the app's bind as Android would, MainActivity
 * launched, calls sent through the channel as Dart sends them, and bounded waits on the main looper.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * The Robolectric application for this test; shadows, bind routing and the started-service
     * queue are all read through it.
     */
    val app = RuntimeEnvironment.getApplication()
    /**
     * launch routes binds for this intent to the service, and deliverServiceStarts skips intents
     * equal to it. The app's bind must match it to reach the service.
     */
    val bindIntent: Intent = Intent(app, MyNetVpnService::class.java).setAction(MyNetVpnService.ACTION_BIND_AIDL)
    /** What the app pushed to Dart: method to arguments. */
    val pushed = CopyOnWriteArrayList<Pair<String, Any?>>()
    /**
     * Set only by launch. deliverServiceStarts checks isInitialized before using it.
     */
    lateinit var service: MyNetVpnService
    lateinit var screen: ActivityController<MainActivity>
    /**
     * Set by launch. send throws UninitializedPropertyAccessException if no activity was launched.
     */
    private lateinit var messenger: BinaryMessenger
    /**
     * Counts the start ids passed to onStartCommand within one test, from 1 upward.
     */
    private var startId = 0

    /**
     * Records the single answer to one sent call. state stays null until one of the three
     * callbacks runs, and that is what call waits on.
     */
    class Reply : MethodChannel.Result {
        /**
         * state is written last in each callback and is volatile. A thread that sees it non-null
         * therefore also sees value and message.
         */
        @Volatile var state: String? = null
        var value: Any? = null
        var message: String? = null
        override fun success(result: Any?) { value = result; state = "ok" }
        /**
         * For an error, value holds the error code and message the error message, so failure
         * returns the code.
         */
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = errorCode; message = errorMessage; state = "error" }
        override fun notImplemented() { state = "notImplemented" }
    }

    /**
     * Runs before each test and fixes the keystore and consent setup before any activity or
     * service exists.
     */
    @Before fun phone() {
        AndroidKeyStoreStandIn.install()
        ShadowVpnService.setPrepareResult(null) // the user has granted VPN consent
        // Each test's app is a new process to the core adapter, whose state lives in statics here.
        for (name in listOf("runtimeReady", "tunnelRunning")) {
            // Reflection resets the adapter's private statics to false, so each test starts with
            // the runtime not ready and no tunnel, whatever an earlier test left.
            SecureBoxCoreAdapter::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(null, false)
        }
    }

    /** The core stand-in keeps its tunnel in static state, which outlives one test's app. */
    @After fun coreDown() = SecureBoxCoreAdapter.stopTunnel()

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity {
        // The service is created before the activity, so a bind the app makes while MainActivity
        // starts already resolves to service.onBind's binder.
        service = Robolectric.buildService(MyNetVpnService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, ComponentName(app, MyNetVpnService::class.java), service.onBind(bindIntent))
        screen = Robolectric.buildActivity(MainActivity::class.java, intent).create()
        // The activity must have a FlutterEngine after create; the !! throws otherwise.
        messenger = screen.get().flutterEngine!!.dartExecutor.binaryMessenger
        // Set between create and start, so calls toward Dart made while the activity starts and
        // resumes are recorded in pushed.
        messenger.setDartListener { _, method, args -> pushed += method to args }
        screen.start().postCreate(null).resume().visible()
        return screen.get()
    }

    /** Lets time pass on the main looper until [done], at most 20 s; Android's service starts reach the service. */
    fun waitFor(what: String = "condition", done: () -> Boolean) {
        // The deadline is 20 s of wall-clock time, not looper time. Each pass advances the looper
        // 10 ms, so about 100 passes move looper time by 1 s.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // Robolectric only queues the app's startService calls. Handing them over after each
            // looper turn is what makes onStartCommand run.
            deliverServiceStarts()
            // The short real sleep gives work on the IO dispatcher, such as the channel's
            // handlers, time to make progress.
            Thread.sleep(5)
        }
    }

    /** Android hands each start the app asks for (not the binds Robolectric lists too) to the service. */
    private fun deliverServiceStarts() {
        while (true) {
            // nextStartedService removes one intent per call and gives null once the queue is
            // empty, which ends the loop.
            val started = shadowOf(app).nextStartedService ?: return
            // Starts queued before launch are drained and dropped, and bind intents are skipped
            // because launch already routed them. Each delivered start gets the next id, for
            // example 1, 2, 3.
            if (::service.isInitialized && !started.filterEquals(bindIntent)) service.onStartCommand(started, 0, ++startId)
        }
    }

    /** Sends a call as Dart does; the reply comes later. */
    fun send(method: String, args: Map<String, Any?>? = null): Reply =
        Reply().also { messenger.sendFromDart(PlatformBridge.CHANNEL, method, args, it) }

    /**
     * Returns only once the reply has arrived, failing the test after 20 s. The looper turns
     * meanwhile, so the app's handler can answer.
     */
    fun call(method: String, args: Map<String, Any?>? = null): Reply =
        send(method, args).also { reply -> waitFor("reply to $method") { reply.state != null } }

    /** The value of a successful reply. */
    fun ok(method: String, args: Map<String, Any?>? = null): Any? =
        call(method, args).also { assertEquals("$method: ${it.value} ${it.message}", "ok", it.state) }.value

    /** The error code of a failed reply. */
    fun failure(method: String, args: Map<String, Any?>? = null): Any? =
        call(method, args).also { assertEquals("$method: ${it.value}", "error", it.state) }.value

    /**
     * Throws if the reply's value is null or not a map.
     */
    fun map(method: String, args: Map<String, Any?>? = null) = ok(method, args) as Map<*, *>

    /** The onVpnEvent pushes of one type. */
    fun vpnEvents(type: String) = pushed.filter { it.first == "onVpnEvent" }.map { it.second as Map<*, *> }.filter { it["event"] == type }

    /** The demo user's vault, synced from the API server stand-in through the channel. */
    fun syncVault(): Map<*, *> {
        // TLS trust for the loopback server is set up first, so the app's HTTPS requests to
        // ApiServer can be checked.
        LoopbackTls.trust()
        // apiUrl is set only here; reading it before syncVault throws because it is lateinit.
        apiUrl = ApiServer.start()
        // getDeviceId goes through the channel first, so the sync request carries the app's own
        // device id, and SECRET is sent as signingSecret.
        return map("syncVaultBundle", mapOf("userId" to "u-1001", "baseUrl" to apiUrl, "deviceId" to ok("getDeviceId"), "signingSecret" to SECRET))
    }

    /**
     * The base URL of the ApiServer that syncVault started.
     */
    lateinit var apiUrl: String

    /** The core's log lines written since [start], without their time stamps. */
    fun coreLinesSince(start: Instant): List<String> =
        JSONArray(SecureBoxCoreAdapter.getSanitizedLogs(500)).let { lines -> List(lines.length()) { lines.getString(it) } }
            .filter { !Instant.parse(it.substringBefore(' ')).isBefore(start) }.map { it.substringAfter(' ') }

    /** Runs app-side client code off the main thread, as the channel's handlers do, while the main looper turns. */
    fun <T> io(block: suspend () -> T): T {
        // A fresh IO scope is used instead of runBlocking, so the main thread stays free to turn
        // the looper while block runs.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        waitFor("client call") { job.isCompleted }
        // The job has already completed here, so runBlocking only unwraps its value or rethrows
        // the block's exception.
        return runBlocking { job.await() }
    }

    companion object {
        /**
         * The signing secret that syncVault sends with the vault sync call.
         */
        const val SECRET = "eL+33IdmWXvQpCnhCixTbb+RCvlHjD1mhFCUfIZazH3="
    }
}
