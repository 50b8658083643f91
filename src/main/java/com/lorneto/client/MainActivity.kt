/*
 * Hosts the Flutter UI and connects it to native VPN, invite and biometric code. A PlatformBridge
 * is created and registered when the engine is configured, and disposed when it is cleaned up.
 * Between those two points it receives VPN permission results and resume events. Invite data is
 * captured from both the launch intent and later intents. When the system reports memory pressure,
 * native memory freeing runs in order on one background thread.
 */
package com.lorneto.client

import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Intent
import android.os.Bundle
import com.lorneto.client.system.ApkInviteChannel
import com.lorneto.client.system.BiometricAuthHelper
import com.lorneto.client.vpn.SecureBoxCoreAdapter
import com.lorneto.client.vpn.VpnBridgeClient
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

class MainActivity : FlutterFragmentActivity() {
    /**
     * A single worker means trim requests run one at a time, in the order they are submitted.
     */
    private val trimExecutor = Executors.newSingleThreadExecutor(TrimThreadFactory())
    /**
     * Null before configureFlutterEngine and after cleanUpFlutterEngine, so every caller uses ?.
     * and does nothing in those windows.
     */
    private var platformBridge: PlatformBridge? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val bridge = PlatformBridge(this, VpnBridgeClient(applicationContext))
        bridge.register(flutterEngine)
        platformBridge = bridge
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        platformBridge?.dispose()
        platformBridge = null
        trimExecutor.shutdown()
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result of the VPN permission prompt
        if (requestCode == PlatformBridge.VPN_PERMISSION_REQUEST) {
            platformBridge?.onVpnPermissionActivityResult(resultCode == Activity.RESULT_OK)
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ApkInviteChannel.captureIntentInvite(applicationContext, intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later reads of intent see this one, not the launch
        // intent.
        setIntent(intent)
        ApkInviteChannel.captureIntentInvite(applicationContext, intent)
    }

    override fun onResume() {
        super.onResume()
        platformBridge?.onAppResumed()
    }

    override fun onStop() {
        // Configuration changes such as rotation stop the activity, but they are not counted as
        // going to the background.
        if (!isChangingConfigurations) {
            BiometricAuthHelper.markBackgroundedTimestamp(applicationContext)
        }
        super.onStop()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Levels from UI_HIDDEN (20) upward qualify, e.g. 40 (BACKGROUND) but not 5
        // (RUNNING_MODERATE); nothing is queued until the native runtime is initialized.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN && SecureBoxCoreAdapter.isRuntimeInitialized()) {
            trimExecutor.execute(TrimMemoryTask(freeOsMemoryOnTrim = true))
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        if (SecureBoxCoreAdapter.isRuntimeInitialized()) {
            trimExecutor.execute(TrimMemoryTask(freeOsMemoryOnTrim = false))
        }
    }

    private class TrimMemoryTask(private val freeOsMemoryOnTrim: Boolean) : Runnable {
        override fun run() {
            if (freeOsMemoryOnTrim) {
                freeOsMemoryOnTrim()
            } else {
                freeOsMemoryOnLowMemory()
            }
        }
    }

    private class TrimThreadFactory : ThreadFactory {
        override fun newThread(runnable: Runnable): Thread = newTrimThread(runnable)
    }

    private companion object {
        fun freeOsMemoryOnTrim() {
            SecureBoxCoreAdapter.freeOSMemory()
        }

        fun freeOsMemoryOnLowMemory() {
            SecureBoxCoreAdapter.freeOSMemory()
        }

        fun newTrimThread(runnable: Runnable): Thread {
            // Daemon status keeps this thread from holding the process open.
            return Thread(runnable, "MyNetMemoryTrim").apply { isDaemon = true }
        }
    }
}
