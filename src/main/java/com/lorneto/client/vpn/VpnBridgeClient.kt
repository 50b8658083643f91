/*
 * Binds to the VPN service process over AIDL, caches the returned binder, and fans the tunnel's
 * pushed callbacks out to registered listeners as string-keyed maps. Start, reload and check calls
 * go through ensureConnected, which returns the cached binder or starts a single bindService call
 * that concurrent callers share through a CompletableDeferred, waiting up to 5 seconds. Stop and
 * status calls bind only when the persisted tunnel state is active, and the remaining calls use
 * the cached binder and give up when it is absent. Connection losses become synthetic disconnected
 * events. The shared state is tunnelService, bindFuture and bindRequested, and swaps of bindFuture
 * happen under connectionLock.
 */
package com.lorneto.client.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import com.lorneto.client.system.LanProxyHelper
import com.lorneto.client.system.MyNetTileService
import com.lorneto.client.system.OemRomHelper
import com.lorneto.client.system.PrivateDnsDetector
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Android 框架层持有的 VPN 控制客户端。
 *
 * 隧道状态由 VpnService 进程通过 [IMyNetTunnelCallback] 推送回本客户端，再转发给各个 [EventListener]。
 */
class VpnBridgeClient(private val context: Context) {
    /**
     * Receives each event map on the thread that emitted it: a binder thread for service
     * callbacks, the main thread for connection losses, or the caller's thread for
     * emitLifecycleRefresh.
     */
    interface EventListener {
        fun onVpnEvent(payload: Map<String, Any?>)
    }

    /**
     * A copy-on-write list lets emitEvent iterate while listeners are added or removed from other
     * threads.
     */
    private val listeners = CopyOnWriteArrayList<EventListener>()
    /**
     * Guards the check-create-complete-clear steps on bindFuture so that at most one bindService
     * attempt is in flight at a time.
     */
    private val connectionLock = Any()

    /**
     * Read without the lock on fast paths. Null means no usable connection, including while a bind
     * is still pending.
     */
    @Volatile
    private var tunnelService: IMyNetTunnelService? = null

    /**
     * The in-flight bind attempt. It is completed with the binder on connect or with null on
     * failure, and it is null when no attempt is pending.
     */
    @Volatile
    private var bindFuture: CompletableDeferred<IMyNetTunnelService?>? = null

    /** Set once bindService was called: the system keeps that binding until it is unbound. */
    @Volatile
    private var bindRequested = false

    /**
     * Registered with the service on connect. Each method turns its AIDL arguments into one event
     * map, and every map carries its name under both "event" and "type".
     */
    private val callback =
        object : IMyNetTunnelCallback.Stub() {
            override fun onStateChanged(
                state: String?,
                groupId: String?,
                errorCode: String?,
            ) {
                // A null group becomes an empty string, so both group keys always hold a string.
                val safeGroupId = groupId ?: ""
                emitEvent(
                    mapOf(
                        "event" to "state_changed",
                        "type" to "state_changed",
                        "state" to (state ?: "disconnected"),
                        "groupId" to safeGroupId,
                        "activeGroupSlug" to safeGroupId,
                        "errorCode" to errorCode,
                    ),
                )
            }

            override fun onTrafficTick(
                upBytesPerSec: Long,
                downBytesPerSec: Long,
                totalUpBytes: Long,
                totalDownBytes: Long,
                connectionsOut: Int,
                directHits: Long,
                proxyHits: Long,
                blockHits: Long,
                lanConnections: Int,
                lanMaxConnections: Int,
            ) {
                // Rates and totals are each sent under two key names. For example, an
                // upBytesPerSec of 1200 appears as both uplinkBps and upBytesPerSec.
                emitEvent(
                    mapOf(
                        "event" to "traffic_tick",
                        "type" to "traffic_tick",
                        "uplinkBps" to upBytesPerSec,
                        "downlinkBps" to downBytesPerSec,
                        "uplinkTotal" to totalUpBytes,
                        "downlinkTotal" to totalDownBytes,
                        "upBytesPerSec" to upBytesPerSec,
                        "downBytesPerSec" to downBytesPerSec,
                        "totalUpBytes" to totalUpBytes,
                        "totalDownBytes" to totalDownBytes,
                        "connectionsOut" to connectionsOut,
                        "directHits" to directHits,
                        "proxyHits" to proxyHits,
                        "blockHits" to blockHits,
                        "lanConnections" to lanConnections,
                        "lanMaxConnections" to lanMaxConnections,
                    ),
                )
            }

            override fun onHotSwitch(
                reason: String?,
                silenceMs: Long,
                switchedInMs: Long,
                networkType: String?,
            ) {
                // Null strings fall back to "silence" and "none".
                emitEvent(
                    mapOf(
                        "event" to "watchdog_hotswitch",
                        "type" to "watchdog_hotswitch",
                        "reason" to (reason ?: "silence"),
                        "silenceMs" to silenceMs,
                        "switchedInMs" to switchedInMs,
                        "networkType" to (networkType ?: "none"),
                    ),
                )
            }

            override fun onNetworkStatus(
                networkType: String?,
                captivePortal: Boolean,
                privateDnsActive: Boolean,
                privateDnsServer: String?,
            ) {
                // A conflict needs both an active flag and a non-blank server name. Active with a
                // server gives "hostname", active with a null or blank server gives
                // "opportunistic", and inactive gives "off" whatever the server is.
                val privateDnsConflict = privateDnsActive && !privateDnsServer.isNullOrBlank()
                val privateDnsMode =
                    when {
                        privateDnsConflict -> "hostname"
                        privateDnsActive -> "opportunistic"
                        else -> "off"
                    }
                // hyperOsGuideRecommended is computed in this process by OemRomHelper and is not
                // taken from the service.
                emitEvent(
                    mapOf(
                        "event" to "network_status",
                        "type" to "network_status",
                        "networkType" to (networkType ?: "none"),
                        "captivePortal" to captivePortal,
                        "captivePortalDetected" to captivePortal,
                        "privateDnsActive" to privateDnsActive,
                        "privateDnsConflict" to privateDnsConflict,
                        "privateDnsMode" to privateDnsMode,
                        "privateDnsServer" to privateDnsServer,
                        "hyperOsGuideRecommended" to OemRomHelper.detect().isHyperOsOrMiui,
                    ),
                )
            }

            override fun onLifecycleRefresh(trigger: String?) {
                // A null trigger falls back to "foreground", and the same value goes under both
                // reason and trigger, matching emitLifecycleRefresh.
                val reason = trigger ?: "foreground"
                emitEvent(
                    mapOf(
                        "event" to "lifecycle_refresh",
                        "type" to "lifecycle_refresh",
                        "reason" to reason,
                        "trigger" to reason,
                    ),
                )
            }
        }

    private val serviceConnection =
        object : ServiceConnection {
            override fun onServiceConnected(
                name: ComponentName?,
                service: IBinder?,
            ) {
                // Wraps the raw IBinder in the AIDL proxy.
                val binder = IMyNetTunnelService.Stub.asInterface(service)
                // A failed registration is swallowed: the binder is still cached and handed to
                // waiters, so calls work but no push events arrive.
                runCatching { binder.registerCallback(callback) }
                // tunnelService is set before the future completes, so woken waiters and later
                // fast paths both see the binder. bindFuture is left completed rather than
                // cleared.
                tunnelService = binder
                bindFuture?.complete(binder)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                // The service process went away, but the binding is still held, so Android may
                // call onServiceConnected again. bindRequested stays true so that unbind still
                // releases the binding.
                clearBindingAndNotify("vpn_process_disconnected")
            }

            override fun onBindingDied(name: ComponentName?) {
                // This binding will not reconnect. It stays requested until unbind, and a later
                // ensureConnected starts a new bind.
                clearBindingAndNotify("vpn_binding_died")
            }

            override fun onNullBinding(name: ComponentName?) {
                // The service returned no binder, so waiters get null. Unlike a disconnect, no
                // event is emitted.
                synchronized(connectionLock) {
                    tunnelService = null
                    bindFuture?.complete(null)
                    bindFuture = null
                }
            }
        }

    fun addListener(listener: EventListener) {
        // Adding the same listener twice has no effect.
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: EventListener) {
        listeners.remove(listener)
    }

    /**
     * Emits the same map shape as the service's onLifecycleRefresh without going through the
     * binder.
     */
    fun emitLifecycleRefresh(trigger: String) {
        emitEvent(
            mapOf(
                "event" to "lifecycle_refresh",
                "type" to "lifecycle_refresh",
                "reason" to trigger,
                "trigger" to trigger,
            ),
        )
    }

    fun setScreenState(
        screenOn: Boolean,
    ) {
        // Never binds: when unbound, the screen state is dropped, and call failures are ignored.
        val binder = tunnelService ?: return
        runCatching { binder.setScreenState(screenOn) }
    }

    suspend fun startTunnel(
        configJson: String,
        groupId: String,
        routingMode: String,
        engineMode: String,
        preferIpv4: Boolean,
        mtu: Int,
        killSwitchEnabled: Boolean,
        srsDirPath: String,
    ): Boolean {
        // Binds if needed and returns false when the bind fails or times out.
        val binder = ensureConnected() ?: return false
        // True only if the service accepts the pipe and the whole config is written into it.
        return streamPipePayload(configJson) { readSide ->
            binder.startTunnelFromPipe(
                readSide,
                groupId,
                routingMode,
                engineMode,
                preferIpv4,
                mtu,
                killSwitchEnabled,
                srsDirPath,
            )
        }
    }

    suspend fun stopTunnel(): Boolean {
        return withContext(Dispatchers.IO) {
            // Not bound: only bind when the persisted tunnel state says the service may still
            // be running; otherwise there is nothing to stop.
            var binder = tunnelService
            if (binder == null) {
                val persistedState = MyNetTileService.readPersistedTunnelState(context)
                if (persistedState == "connected" || persistedState == "connecting" || persistedState == "reconnecting") {
                    binder = ensureConnected()
                    if (binder == null) return@withContext false
                } else {
                    return@withContext true
                }
            }
            // A thrown binder call counts as a failed stop.
            runCatching { binder.stopTunnel() }.getOrDefault(false)
        }
    }

    /**
     * Returns the service's JSON string, or an {"ok":false,"error":...} object when binding fails
     * or the call throws.
     */
    suspend fun runUnlockCheck(targetsJson: String = "{}"): String {
        val svc =
            ensureConnected() ?: return JSONObject(
                mapOf("ok" to false, "error" to "vpn_service_unavailable"),
            ).toString()
        return withContext(Dispatchers.IO) {
            runCatching { svc.runUnlockCheck(targetsJson) }
                .getOrElse {
                    // Uses the exception message as the error, falling back to
                    // "unlock_check_failed" when there is none.
                    JSONObject(
                        mapOf("ok" to false, "error" to (it.message ?: "unlock_check_failed")),
                    ).toString()
                }
        }
    }

    suspend fun runDiagnostics(targetsJson: String = "{}"): String {
        val svc =
            ensureConnected() ?: return JSONObject(
                mapOf("ok" to false, "error" to "vpn_service_unavailable"),
            ).toString()
        return withContext(Dispatchers.IO) {
            // Uses the same error shape as runUnlockCheck, with "diagnostics_failed" as the
            // fallback message.
            runCatching { svc.runDiagnostics(targetsJson) }
                .getOrElse {
                    JSONObject(
                        mapOf("ok" to false, "error" to (it.message ?: "diagnostics_failed")),
                    ).toString()
                }
        }
    }

    suspend fun getSanitizedLogs(maxLines: Int): String? {
        // Never binds. Returns null when unbound or when the call throws.
        val svc = tunnelService ?: return null
        return withContext(Dispatchers.IO) { runCatching { svc.getSanitizedLogs(maxLines) }.getOrNull() }
    }

    /**
     * Writes payloadJson into a fresh pipe on a child coroutine while invokeBinder hands the read
     * end to the service. Because the pipe's buffer is bounded, the writer and the reader must run
     * at the same time.
     */
    private suspend fun streamPipePayload(
        payloadJson: String,
        invokeBinder: (ParcelFileDescriptor) -> Boolean,
    ): Boolean {
        return withContext(Dispatchers.IO) {
            // The payload travels through a pipe instead of the Binder transaction itself.
            val pipes = ParcelFileDescriptor.createPipe()
            val readSide = pipes[0]
            val writeSide = pipes[1]
            val payloadBytes = payloadJson.toByteArray(Charsets.UTF_8)

            val writer =
                async {
                    try {
                        // AutoCloseOutputStream closes writeSide when use ends, which gives the
                        // service end-of-stream after the last byte.
                        ParcelFileDescriptor.AutoCloseOutputStream(writeSide).use { output ->
                            output.write(payloadBytes)
                            output.flush()
                        }
                        true
                    } catch (e: IOException) {
                        false
                    }
                }
            // Runs whether the writer finished, failed or was cancelled. A second close of
            // writeSide is tolerated by runCatching.
            writer.invokeOnCompletion {
                // Wipe the payload copy and make sure the write end is closed.
                payloadBytes.fill(0)
                runCatching { writeSide.close() }
            }

            val result =
                try {
                    // Closes this process's read end once the binder call returns.
                    readSide.use { invokeBinder(it) }
                } catch (e: RemoteException) {
                    false
                }
            if (!result) {
                // Closing the write end makes a blocked write fail, and the cancel then ends the
                // writer without waiting for it.
                runCatching { writeSide.close() }
                writer.cancel()
                return@withContext false
            }

            // Reached only when the service accepted the pipe, so the final result is whether the
            // full payload was written.
            writer.await()
        }
    }

    suspend fun urlTestGroup(groupSlug: String): Int {
        // Never binds. Returns -1 when unbound or when the call throws, and otherwise returns
        // whatever the service returns.
        val svc = tunnelService ?: return -1
        return withContext(Dispatchers.IO) {
            runCatching { svc.urlTestGroup(groupSlug) }.getOrDefault(-1)
        }
    }

    suspend fun getStatusMap(): Map<String, Any?> {
        return withContext(Dispatchers.IO) {
            // Computed before any binding so that the disconnected fallback map can use them.
            val hyperOsGuide = OemRomHelper.detect().isHyperOsOrMiui
            val privateDnsStatus = PrivateDnsDetector.inspect(context)
            var binder = tunnelService
            if (binder == null) {
                // Bind only when the persisted tunnel state says the service may be running.
                val persistedState = MyNetTileService.readPersistedTunnelState(context)
                val shouldBind =
                    persistedState == "connected" ||
                        persistedState == "connecting" ||
                        persistedState == "reconnecting"
                if (shouldBind) {
                    binder = ensureConnected()
                }
                if (binder == null) {
                    // "strict" is reported as "hostname", and any other mode passes through, so
                    // "opportunistic" stays "opportunistic".
                    val privateDnsMode = if (privateDnsStatus.mode != "strict") privateDnsStatus.mode else "hostname"
                    return@withContext mapOf(
                        "state" to "disconnected",
                        "groupId" to "",
                        "activeGroupSlug" to "",
                        "uptimeMs" to 0L,
                        "privateDnsConflict" to privateDnsStatus.hasConflict,
                        "privateDnsMode" to privateDnsMode,
                        "hyperOsGuideRecommended" to hyperOsGuide,
                    )
                }
            }
            // A null result, a thrown call or unparsable JSON leaves an empty object, so every
            // field below takes its default and state reads "disconnected".
            val raw = runCatching { binder.getStatusJson() }.getOrNull() ?: "{}"
            val status = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
            val groupId = status.optString("groupId", "")
            val captivePortal = status.optBoolean("captivePortal", false)
            // When the service omits the flag, the local PrivateDnsDetector result is used.
            val privateDnsActive = status.optBoolean("privateDnsActive", privateDnsStatus.isActive)
            // A JSON null or a non-string value becomes Kotlin null.
            val privateDnsServer = status.opt("privateDnsServer").takeUnless { it == JSONObject.NULL } as? String
            // Applies the same conflict and mode rule as onNetworkStatus.
            val privateDnsConflict = privateDnsActive && !privateDnsServer.isNullOrBlank()
            val privateDnsMode =
                when {
                    privateDnsConflict -> "hostname"
                    privateDnsActive -> "opportunistic"
                    else -> "off"
                }
            // lanMaxConnections defaults to LanProxyHelper.MAX_CONNECTIONS, and the counters
            // default to 0.
            mapOf(
                "state" to status.optString("state", "disconnected"),
                "groupId" to groupId,
                "activeGroupSlug" to groupId,
                "routingMode" to status.optString("routingMode", "smart"),
                "engineMode" to status.optString("engineMode", "smart"),
                "uptimeMs" to status.optLong("uptimeMs", 0L),
                "networkType" to status.optString("networkType", "none"),
                "captivePortal" to captivePortal,
                "captivePortalDetected" to captivePortal,
                "privateDnsActive" to privateDnsActive,
                "privateDnsConflict" to privateDnsConflict,
                "privateDnsMode" to privateDnsMode,
                "privateDnsServer" to privateDnsServer,
                "hyperOsGuideRecommended" to hyperOsGuide,
                "directHits" to status.optLong("directHits", 0L),
                "proxyHits" to status.optLong("proxyHits", 0L),
                "blockHits" to status.optLong("blockHits", 0L),
                "lanConnections" to status.optInt("lanConnections", 0),
                "lanMaxConnections" to status.optInt("lanMaxConnections", LanProxyHelper.MAX_CONNECTIONS),
                "errorCode" to (status.opt("errorCode").takeUnless { it == JSONObject.NULL } as? String),
            )
        }
    }

    suspend fun triggerHotSwitch(reason: String): Boolean {
        // Never binds and returns false when unbound.
        val svc = tunnelService ?: return false
        return withContext(Dispatchers.IO) {
            runCatching { svc.triggerHotSwitch(reason) }.getOrDefault(false)
        }
    }

    suspend fun reloadTunnel(
        configJson: String,
        groupId: String,
        routingMode: String,
        engineMode: String,
        preferIpv4: Boolean,
        mtu: Int,
        killSwitchEnabled: Boolean,
        srsDirPath: String,
    ): Boolean {
        // Identical to startTunnel apart from the binder method that receives the pipe.
        val binder = ensureConnected() ?: return false
        return streamPipePayload(configJson) { readSide ->
            binder.reloadTunnelFromPipe(
                readSide,
                groupId,
                routingMode,
                engineMode,
                preferIpv4,
                mtu,
                killSwitchEnabled,
                srsDirPath,
            )
        }
    }

    /**
     * Reflects only the cached binder, so it is false while a bind is pending.
     */
    fun isTunnelBound(): Boolean = tunnelService != null

    fun unbind() {
        // Acts whenever a bind was requested: also while it is pending, after a timeout, or after
        // the service disconnected or its binding died.
        val binder = tunnelService
        if (binder != null || bindRequested) {
            // The callback is unregistered only when a binder is cached. Failures of either call
            // are ignored, including unbinding a connection that Android no longer holds.
            runCatching { binder?.unregisterCallback(callback) }
            runCatching { context.applicationContext.unbindService(serviceConnection) }
            bindRequested = false
            tunnelService = null
            bindFuture = null
        }
    }

    /**
     * Wakes any waiter with null, then reports a disconnected state whose errorCode is the reason.
     * The event is emitted outside the lock, so listener code never runs while the lock is held.
     */
    private fun clearBindingAndNotify(reason: String) {
        synchronized(connectionLock) {
            tunnelService = null
            bindFuture?.complete(null)
            bindFuture = null
        }
        emitEvent(
            mapOf(
                "event" to "state_changed",
                "type" to "state_changed",
                "state" to "disconnected",
                "groupId" to "",
                "activeGroupSlug" to "",
                "errorCode" to reason,
            ),
        )
    }

    private fun emitEvent(payload: Map<String, Any?>) {
        // Delivers synchronously, in registration order, with the same map instance going to every
        // listener.
        for (listener in listeners) {
            listener.onVpnEvent(payload)
        }
    }

    // Bounded wait: if the VpnService does not come up within 5 seconds this returns null
    // instead of hanging. A later retry can succeed once onServiceConnected fires.
    private suspend fun ensureConnected(): IMyNetTunnelService? {
        // Fast path that skips the lock once connected.
        tunnelService?.let { return it }

        val deferred: CompletableDeferred<IMyNetTunnelService?> =
            synchronized(connectionLock) {
                // Re-checks under the lock, because another caller may have connected in between.
                tunnelService?.let { return it }
                var current = bindFuture
                // Only the first caller starts bindService, and later callers await the same
                // deferred.
                if (current == null) {
                    current = CompletableDeferred()
                    bindFuture = current
                    val intent = Intent(context.applicationContext, MyNetVpnService::class.java)
                    intent.action = MyNetVpnService.ACTION_BIND_AIDL
                    val bound =
                        context.applicationContext.bindService(
                            intent,
                            serviceConnection,
                            Context.BIND_AUTO_CREATE,
                        )
                    // Set even when bindService returns false, so that unbind still calls
                    // unbindService.
                    bindRequested = true
                    // An immediate refusal completes the deferred with null, so every waiter
                    // returns null at once instead of after 5 seconds.
                    if (!bound) {
                        current.complete(null)
                        bindFuture = null
                    }
                }
                current
            }
        val result: IMyNetTunnelService? =
            withTimeoutOrNull(5000L) {
                deferred.await()
            }
        if (result == null) {
            synchronized(connectionLock) {
                // Only reset if this attempt is still the current in-flight one; a concurrent
                // retry may have already started a newer bind attempt.
                if (bindFuture === deferred) {
                    bindFuture = null
                }
            }
        }
        return result
    }
}
