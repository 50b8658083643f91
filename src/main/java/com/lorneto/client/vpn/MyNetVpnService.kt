/*
 * Runs the VPN as an Android foreground service that starts a native tunnel core, gives it a TUN
 * descriptor and reports tunnel state to bound clients. Clients bind with ACTION_BIND_AIDL and
 * call the binder, which reads JSON options from a pipe, takes tunnelStartLock, stores the
 * current* settings and starts or reloads the core through SecureBoxCoreAdapter. The core calls
 * back through platformCallbacks to open the TUN with establishTunInterface, protect sockets, look
 * up connection owners and push traffic status. Every state change goes through updateState, which
 * logs it, persists it for the quick tile and broadcasts it to registered callbacks. A monitor
 * loop pulls traffic status when native pushes go stale, and SilenceWatchdog can ask for a hot
 * switch. The stopGeneration counter and the RESUME_TUNNEL preference let explicit stops win over
 * pending starts and let sticky restarts rebuild the tunnel from the saved encrypted options and
 * the vault.
 */
package com.lorneto.client.vpn

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.RemoteCallbackList
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.lorneto.client.MainActivity
import com.lorneto.client.R
import com.lorneto.client.security.HardwareKeyManager
import com.lorneto.client.security.RaspNativeHelper
import com.lorneto.client.system.LanProxyHelper
import com.lorneto.client.system.LatencyTestScheduler
import com.lorneto.client.system.MyNetTileService
import com.lorneto.client.system.SrsRulesetManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Also acts as the HandoverNetworkMonitor listener, so changes of the underlying network arrive in
 * onUnderlyingNetworkChanged on this same instance.
 */
class MyNetVpnService : VpnService(), HandoverNetworkMonitor.Listener {
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the others; onDestroy
     * cancels the whole scope, which also ends the monitor loop and any pending save.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The TUN descriptor that is live now. establishTunInterface swaps in a new one before closing
     * the old one, and stopTunnelResources or a non-strict reload closes it and sets it to null.
     */
    private var tunPfd: ParcelFileDescriptor? = null
    /**
     * Bound clients that get state, traffic, network and hot-switch events; broadcastCallback is
     * the only place that walks it.
     */
    private val callbacks = RemoteCallbackList<IMyNetTunnelCallback>()
    /**
     * Serializes starting, reloading, committing a hot switch and stopping, so two of them never
     * run their steps interleaved.
     */
    internal val tunnelStartLock = Any()

    private var networkMonitor: HandoverNetworkMonitor? = null
    /**
     * Fields from the latest network snapshot, seeded in onCreate and refreshed in
     * onUnderlyingNetworkChanged; getStatusJson and broadcastNetworkStatus report them.
     */
    @Volatile private var currentNetworkType = "none"
    @Volatile private var currentCaptivePortal = false
    @Volatile private var currentPrivateDnsActive = false
    @Volatile private var currentPrivateDnsServer: String? = null

    // region traffic
    private val trafficLock = Any()
    /**
     * Wall-clock time of the previous traffic sample; processTrafficSample divides the byte delta
     * by the time since this value to get a speed.
     */
    @Volatile private var lastTickAtMs = 0L
    /**
     * Cumulative byte totals from the previous sample. They are zeroed at tunnel start so the
     * first delta counts from the start of the tunnel.
     */
    @Volatile private var lastUplinkTotal = 0L
    @Volatile private var lastDownlinkTotal = 0L
    /**
     * Rule hit counters from the previous sample. They serve as fallbacks when a status JSON lacks
     * a key, and getStatusJson reports them.
     */
    @Volatile private var lastDirectHits = 0L
    @Volatile private var lastProxyHits = 0L
    @Volatile private var lastBlockHits = 0L
    /**
     * LAN proxy connection count from the previous sample, used in the same way as the hit
     * counters.
     */
    @Volatile private var lastLanConnections = 0
    /**
     * 最近一次原生核心 onStatusUpdate 推送时间；推送过期时监控循环主动调用
     * [SecureBoxCoreAdapter.getTrafficStatusJson] 拉取流量状态兜底。
     */
    @Volatile private var lastNativePushAtMs = 0L
    // endregion

    @Volatile private var currentEnableLanShare = false
    /**
     * LAN sharing settings are copied from the options on each start and reload and passed to the
     * core in the runtime options map.
     */
    @Volatile private var currentLanPort = LanProxyHelper.DEFAULT_PORT
    @Volatile private var currentLanUsername = LanProxyHelper.DEFAULT_USERNAME
    @Volatile private var currentLanPassword = ""
    /** LAN 分享最大连接数（1..5）。 */
    @Volatile private var currentLanMaxConnections = LanProxyHelper.MAX_CONNECTIONS
    /**
     * Error code set by the most recent updateState call; a null argument clears it, and
     * getStatusJson reports it as JSON null.
     */
    @Volatile private var lastErrorCode: String? = null
    /**
     * Takes the values disconnected, connecting, connected, reconnecting and error. Only connected
     * and reconnecting count as active in isTunnelActive, and the monitor loop runs only while it
     * holds one of those two.
     */
    @Volatile internal var currentState = "disconnected"
    /**
     * Settings of the running tunnel. Start and reload overwrite them, and establishTunInterface
     * reads them when the core opens the TUN.
     */
    @Volatile private var currentGroupId = ""
    @Volatile private var currentRoutingMode = "smart"
    @Volatile private var currentEngineMode = "smart"
    @Volatile private var currentPreferIpv4 = true
    @Volatile private var currentMtu = DEFAULT_MTU
    @Volatile private var currentKillSwitch = false
    @Volatile private var currentCaptivePortalBypass = false
    @Volatile private var currentIncludePackages: List<String> = emptyList()
    @Volatile private var currentExcludePackages: List<String> = emptyList()
    @Volatile private var currentFakeIpWhitelist: List<String> = emptyList()
    /**
     * Watches traffic totals for silence; processTrafficSample feeds it and triggers
     * executeHotSwitch when its decision asks for one.
     */
    internal val watchdog = SilenceWatchdog()
    /** 重载期间置位；置位时 [SecureBoxCoreAdapter.TunnelPlatformCallbacks.onServiceStopped] 直接忽略 */
    @Volatile internal var isReloading: Boolean = false
    /** 记录上次启动/连通时间，用于计算 uptimeMs */
    @Volatile internal var connectedAtMs = 0L
    /**
     * elapsedRealtime of the last heartbeat log entry, so a heartbeat is written at most once
     * every HEARTBEAT_INTERVAL_MS while the loop runs.
     */
    private var lastHeartbeatMs = 0L

    /**
     * Lazy, so the log writer is only created on first use; it lives under noBackupFilesDir, which
     * is left out of backups.
     */
    internal val runtimeLog by lazy { VpnRuntimeLog(File(noBackupFilesDir, VpnRuntimeLog.DIRECTORY), VpnRuntimeLog.newAsyncWriterExecutor()) }
    /**
     * Holds only the RESUME_TUNNEL flag, which decides whether a sticky restart should bring the
     * tunnel back up.
     */
    private val restartPreferences by lazy { getSharedPreferences("mynet_vpn_lifecycle", Context.MODE_PRIVATE) }
    /**
     * Only stopExplicitly increments it. Asynchronous start and hot-switch work captures the value
     * first and gives up if it changed, so a stop that arrives meanwhile wins.
     */
    private val stopGeneration = AtomicLong()

    companion object {
        const val NOTIFICATION_CHANNEL_ID = "mynet_vpn_status"
        const val VPN_NOTIFICATION_ID = 1001

        // 15 × 60 × 1000 = 900,000 ms between heartbeat log entries.
        private const val HEARTBEAT_INTERVAL_MS = 15 * 60 * 1000L
        private const val RESUME_TUNNEL = "resume_tunnel"
        // Sent by the service to itself after a successful start so that it stays started and not
        // just bound; onStartCommand answers it.
        private const val ACTION_KEEP_RUNNING = "com.lorneto.client.vpn.KEEP_RUNNING"
        // Both files sit in noBackupFilesDir: the encrypted last options are written by
        // saveLastTunnelOptions, and the vault is read by startFromSavedVaultOptions.
        private const val LAST_TUNNEL_OPTS_FILENAME = "mynet_last_tunnel_opts.bin"
        private const val VAULT_FILENAME = "mynet_vault.bin"

        // Intent actions accepted by onBind and onStartCommand.
        const val ACTION_BIND_AIDL = "com.lorneto.client.vpn.BIND_TUNNEL"
        const val ACTION_START_FROM_SYSTEM = "com.lorneto.client.vpn.START_FROM_SYSTEM"
        const val ACTION_STOP_FROM_SYSTEM = "com.lorneto.client.vpn.STOP_FROM_SYSTEM"
        const val EXTRA_TRIGGER_SOURCE = "trigger_source"

        // Every MTU input is clamped into 1280..1500; for example 9000 becomes 1500 and 576
        // becomes 1280.
        const val DEFAULT_MTU = 1280
        const val MAX_MTU = 1500
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives screen and idle
     * broadcasts only while the service exists.
     */
    private val powerStateReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Intents with no action are ignored. Every other action is handled off the main
                // thread.
                val action = intent.action ?: return
                serviceScope.launch { handlePowerStateChange(action) }
            }
        }
    /**
     * Chooses the poll and staleness intervals of the monitor loop and whether traffic ticks are
     * broadcast; syncInteractiveState writes it.
     */
    @Volatile internal var screenOn = true
    /**
     * The running monitor loop, replaced by startMonitoringLoop and cancelled by
     * stopTunnelResources.
     */
    private var monitorJob: Job? = null

    /**
     * Sets up the receiver, the notification channel, native runtime warm-up and the network
     * monitor. It does not start a tunnel; that waits for a binder call or onStartCommand.
     */
    override fun onCreate() {
        super.onCreate()
        runtimeLog.record(VpnRuntimeLog.Event.SERVICE_CREATED)
        // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver; screen and idle
        // broadcasts come from the system, which can still deliver them.
        ContextCompat.registerReceiver(
            this,
            powerStateReceiver,
            IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_USER_PRESENT)
                addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // The channel must exist before any startForeground call, and onStartCommand can call that
        // right after onCreate.
        ensureNotificationChannel()
        // 预热原生运行时，并按设备内存配置 Go 内存预算
        serviceScope.launch {
            // Runs the runtime setup first, so the memory budget is configured on a runtime that
            // is already set up.
            SecureBoxCoreAdapter.ensureRuntimeSetup(applicationContext, false)
            applyGoMemoryBudgetForDevice()
        }
        // 网络监听：底层网络变化回调到 onUnderlyingNetworkChanged
        networkMonitor =
            HandoverNetworkMonitor(applicationContext, this).also { monitor ->
                // 初次读取当前快照用于状态广播
                val initialSnapshot = monitor.currentSnapshot()
                // Seeding these fields lets getStatusJson report a network before the first change
                // callback arrives.
                currentNetworkType = initialSnapshot.networkType
                currentCaptivePortal = initialSnapshot.captivePortal
                currentPrivateDnsActive = initialSnapshot.privateDnsActive
                currentPrivateDnsServer = initialSnapshot.privateDnsServer
            }
    }

    /**
     * Only the private bind action gets the tunnel binder; any other action, including the
     * system's VpnService binding, goes to the superclass.
     */
    override fun onBind(intent: Intent?): IBinder? =
        when (intent?.action) {
            ACTION_BIND_AIDL -> binder
            else -> super.onBind(intent)
        }

    /**
     * Stops explicitly before calling super, which clears the restart flag so a later sticky
     * restart does not bring the revoked tunnel back.
     */
    override fun onRevoke() {
        stopExplicitly(VpnRuntimeLog.Event.PERMISSION_REVOKED)
        super.onRevoke()
    }

    /**
     * Removing the app task only writes a heartbeat entry when the tunnel is active; the tunnel
     * keeps running.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        if (isTunnelActive()) runtimeLog.record(VpnRuntimeLog.Event.SERVICE_HEARTBEAT)
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Clears latency caches, flushes native logs and frees memory off the main thread, so the
     * system callback returns at once.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        serviceScope.launch {
            LatencyTestScheduler.clearCache()
            SecureBoxCoreAdapter.flushLoggingBuffer()
            freeMemoryOnLowMemory()
        }
    }

    /**
     * Goes on only for TRIM_MEMORY_RUNNING_LOW or levels at or above TRIM_MEMORY_BACKGROUND; for
     * example RUNNING_MODERATE (5), RUNNING_CRITICAL (15) and UI_HIDDEN (20) return early, while
     * RUNNING_LOW (10) and BACKGROUND (40) go on.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (
            level < ComponentCallbacks2.TRIM_MEMORY_BACKGROUND &&
            level != ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
        ) {
            return
        }
        serviceScope.launch {
            SecureBoxCoreAdapter.flushLoggingBuffer()
            freeMemoryOnTrimMemory()
        }
    }

    /**
     * Order matters: the tunnel stops while callbacks are still registered, so clients see the
     * disconnected state before the list is killed and the scope cancelled.
     */
    override fun onDestroy() {
        // unregisterReceiver throws if the receiver is not registered, and that must not stop the
        // teardown.
        runCatching { unregisterReceiver(powerStateReceiver) }
        runtimeLog.record(VpnRuntimeLog.Event.SERVICE_DESTROYED)
        stopTunnelInternal()
        callbacks.kill()
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * Decides whether a start request should (re)build the tunnel. A null intent means the system
     * recreated the sticky service; SERVICE_INTERFACE and START_FROM_SYSTEM are system or tile
     * starts. All three fall through to the start path below.
     */
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        when (intent?.action) {
            null -> Unit
            VpnService.SERVICE_INTERFACE -> Unit
            ACTION_START_FROM_SYSTEM -> Unit
            // The self-sent keep-running intent keeps the service sticky only while a resume is
            // requested and the tunnel is active; otherwise only this start id is stopped.
            ACTION_KEEP_RUNNING -> {
                if (restartPreferences.getBoolean(RESUME_TUNNEL, false) && isTunnelActive()) {
                    return START_STICKY
                }
                stopSelf(startId)
                return START_NOT_STICKY
            }
            // A system stop behaves like a user stop: generation bumped, restart flag cleared,
            // tunnel torn down.
            ACTION_STOP_FROM_SYSTEM -> {
                stopExplicitly(VpnRuntimeLog.Event.SYSTEM_STOP)
                return START_NOT_STICKY
            }
            else -> return START_NOT_STICKY
        }
        // A null intent only comes from a START_STICKY restart, so the restart is honoured only
        // when RESUME_TUNNEL is still set.
        val restarted = intent == null
        if (restarted && !restartPreferences.getBoolean(RESUME_TUNNEL, false)) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        runtimeLog.record(
            if (restarted) VpnRuntimeLog.Event.RESTART_ATTEMPT else VpnRuntimeLog.Event.SYSTEM_START,
        )
        // If the tunnel is already up, the notification shows connected; otherwise it shows
        // connecting until the async start below finishes.
        val notificationText =
            if (isTunnelActive()) {
                R.string.vpn_notification_title_connected
            } else {
                R.string.vpn_notification_title_connecting
            }
        // startForeground is called before any slow work. If it throws, for example when a
        // foreground start is not allowed, the restart flag is cleared and the service stops, so
        // it is not restarted in a loop.
        try {
            promoteForegroundNotification(getString(notificationText))
        } catch (error: RuntimeException) {
            Log.w("MyNetVpnService", "VPN foreground start failed: ${error.javaClass.simpleName}")
            runtimeLog.record(VpnRuntimeLog.Event.RESTART_FAILED)
            setRestartRequested(false)
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Captured before launching, so a stopExplicitly call between here and the locked block
        // makes the start give up.
        val requestedGeneration = stopGeneration.get()
        serviceScope.launch {
            // Holding the lock here waits for any start, reload or stop in progress to finish
            // first.
            synchronized(tunnelStartLock) {
                if (stopGeneration.get() != requestedGeneration) return@synchronized
                // A tunnel started meanwhile through the binder is left alone; only the resume
                // flag is set again.
                if (isTunnelActive()) {
                    setRestartRequested(true)
                    return@synchronized
                }
                val started = try {
                    startFromSavedVaultOptions()
                } catch (error: Exception) {
                    Log.w("MyNetVpnService", "Saved VPN start failed: ${error.javaClass.simpleName}")
                    // An exception can leave the core or TUN half started, so both are released
                    // before the error state is published.
                    stopTunnelResources()
                    updateState("error", "tunnel_start_failed")
                    false
                }
                // The flag mirrors the outcome, so a failed start is not retried on the next
                // sticky restart, and a stop that arrived meanwhile keeps it cleared.
                setRestartRequested(started && stopGeneration.get() == requestedGeneration)
                // On failure the foreground notification is removed and only this start id is
                // stopped, so a later start id is not affected.
                if (!started) {
                    runtimeLog.record(VpnRuntimeLog.Event.RESTART_FAILED)
                    stopForegroundCompat()
                    stopSelf(startId)
                }
            }
        }

        // Returned before the async start finishes; on failure the launched block stops the
        // service itself.
        return START_STICKY
    }

    /** 按设备总内存（≤4 GiB / ≤6 GiB / 更大）配置原生核心的内存预算。 */
    private fun applyGoMemoryBudgetForDevice() {
        // If the memory lookup fails, totalMem is 0 and falls through to the 64 MiB case, because
        // both ranges begin at 1.
        val totalMem =
            runCatching {
                val activityManager = getSystemService(ActivityManager::class.java)
                val info = ActivityManager.MemoryInfo()
                activityManager?.getMemoryInfo(info)
                info.totalMem
            }.getOrDefault(0L)
        // The first matching branch wins even though the ranges overlap: 3 GiB gives 48 MiB, 5 GiB
        // gives 56 MiB, 8 GiB gives 64 MiB.
        val budgetMb =
            when (totalMem) {
                in 1L..4_294_967_296L -> 48L
                in 1L..6_442_450_944L -> 56L
                else -> 64L
            }
        // Converts MiB to bytes, for example 48 × 1024 × 1024 = 50,331,648.
        SecureBoxCoreAdapter.configureMemoryBudget(budgetMb * 1024L * 1024L, 50)
    }

    /**
     * Channels exist only on Android O and later; the channel is created once and left unchanged
     * when it already exists.
     */
    private fun ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            if (manager != null && manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                val channel =
                    NotificationChannel(
                        NOTIFICATION_CHANNEL_ID,
                        getString(R.string.vpn_notification_channel_name),
                        NotificationManager.IMPORTANCE_LOW,
                    )
                channel.description = getString(R.string.vpn_notification_channel_description)
                channel.setShowBadge(false)
                manager.createNotificationChannel(channel)
            }
        }
    }

    /** 读取并解密上次保存的隧道选项；文件缺失、为空或解密失败时返回 null。 */
    private fun loadLastTunnelOptions(): JSONObject? =
        runCatching {
            val file = File(noBackupFilesDir, LAST_TUNNEL_OPTS_FILENAME)
            if (!file.exists()) return null
            val ciphertext = file.readText(Charsets.UTF_8).trim()
            if (ciphertext.isEmpty()) return null
            val plaintext = HardwareKeyManager.openLocalSession(applicationContext, ciphertext)
            JSONObject(plaintext)
        }.getOrNull()

    /**
     * The core calls this through platformCallbacks.openTun. It returns the new descriptor's fd,
     * or -1 when establish() gives null. Keys the options lack, or options that fail to parse,
     * fall back to the current* fields.
     */
    private fun establishTunInterface(optionsJson: String): Int {
        val options = runCatching { JSONObject(optionsJson) }.getOrNull()
        val mtu =
            (options?.optInt("mtu", currentMtu) ?: currentMtu)
                .coerceIn(DEFAULT_MTU, MAX_MTU)
        val preferIpv4 = options?.optBoolean("prefer_ipv4", currentPreferIpv4) ?: currentPreferIpv4
        val includedDestinationCidrs = RouteExclusionHelper.extractCidrWhitelist(currentFakeIpWhitelist)
        val strictBlocking = KillSwitchPolicy.isStrictBlockingEnabled(currentKillSwitch, currentCaptivePortalBypass)
        // This uses the snake_case keys of the core's TUN options, not the camelCase keys of the
        // client options.
        val includePkg = parseStringArray(options?.optJSONArray("include_package"))
        val excludePkg = parseStringArray(options?.optJSONArray("exclude_package"))

        // The IPv4 address is a /30 and the DNS server sits inside that same /30, so DNS queries
        // are sent into the tunnel.
        val builder =
            Builder()
                .setSession("MyNet")
                .setMtu(mtu)
                .addAddress("172.19.0.1", 30)
                .addDnsServer("172.19.0.2")
                .also { b ->
                    if (!preferIpv4) {
                        b.addAddress("fdfe:dcba:9876::1", 126)
                    }
                }.also { b ->
                    if (strictBlocking) {
                        b.setBlocking(true)
                        b.addRoute("0.0.0.0", 0)
                        if (!preferIpv4) {
                            // excludeRoute exists only from API 33. Older releases instead add the
                            // complement of the excluded IPv6 blocks as explicit routes.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                b.addRoute("::", 0)
                                RouteExclusionHelper.buildExcludedIpv6Blocks(emptyList()).forEach { block ->
                                    b.excludeRoute(IpPrefix(block.address, block.prefixLength))
                                }
                            } else {
                                RouteExclusionHelper.computeIncludedIpv6Routes(RouteExclusionHelper.DEFAULT_EXCLUDED_IPV6)
                                    .forEach { block -> b.addRoute(block.address, block.prefixLength) }
                            }
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        b.addRoute("0.0.0.0", 0)
                        RouteExclusionHelper.buildExcludedIpv4Blocks(includedDestinationCidrs).forEach { block ->
                            b.excludeRoute(IpPrefix(block.address, block.prefixLength))
                        }
                        if (!preferIpv4) {
                            b.addRoute("::", 0)
                            RouteExclusionHelper.buildExcludedIpv6Blocks(includedDestinationCidrs).forEach { block ->
                                b.excludeRoute(IpPrefix(block.address, block.prefixLength))
                            }
                        }
                    } else {
                        RouteExclusionHelper.computeIncludedIpv4Routes(RouteExclusionHelper.DEFAULT_EXCLUDED_IPV4 + includedDestinationCidrs)
                            .forEach { block -> b.addRoute(block.address, block.prefixLength) }
                        if (!preferIpv4) {
                            RouteExclusionHelper.computeIncludedIpv6Routes(RouteExclusionHelper.DEFAULT_EXCLUDED_IPV6 + includedDestinationCidrs)
                                .forEach { block -> b.addRoute(block.address, block.prefixLength) }
                        }
                    }
                }

        // Non-empty package lists from the TUN options win; otherwise the lists stored at start or
        // reload apply.
        val appliedIncludePool = if (includePkg.isEmpty()) currentIncludePackages else includePkg
        val appliedExcludePool = if (excludePkg.isEmpty()) currentExcludePackages else excludePkg
        var allowedCount = 0
        // Adding a package that is not installed throws, so each add is wrapped and allowedCount
        // counts only the successful allow-list entries.
        PerAppProxyConfigurator.apply(
            packageName,
            appliedIncludePool,
            appliedExcludePool,
            { pkg ->
                runCatching {
                    builder.addAllowedApplication(pkg)
                    allowedCount++
                }
            },
            { pkg ->
                runCatching { builder.addDisallowedApplication(pkg) }
            },
        )
        // 指定了其他应用但一个都未能放行时，至少把自身排除在隧道外
        if (appliedIncludePool.any { it.isNotBlank() && it != packageName } && allowedCount == 0) {
            runCatching { builder.addDisallowedApplication(packageName) }
        }

        // Metered status and the underlying network come from the live snapshot so that the system
        // reports the VPN like the network beneath it.
        val snapshot = networkMonitor?.currentSnapshot()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(snapshot?.isMetered == true)
        }
        snapshot?.network?.let { network ->
            runCatching { builder.setUnderlyingNetworks(arrayOf(network)) }
        }

        // The new descriptor is stored before the old one is closed, so tunPfd never points at a
        // closed descriptor in between.
        val pfd = builder.establish() ?: return -1
        val old = tunPfd
        tunPfd = pfd
        runCatching { old?.close() }
        return pfd.fd
    }

    /**
     * Callers hold tunnelStartLock. It stores the settings, shows connecting, starts the core with
     * the config and runtime options, and then marks the tunnel connected and starts the monitor.
     * It returns false with an error state on failure.
     */
    private fun startTunnelInternal(
        optionsJson: String,
        groupId: String,
        routingMode: String,
        engineMode: String,
        preferIpv4: Boolean,
        mtu: Int,
        killSwitchEnabled: Boolean,
        srsDirPath: String,
    ): Boolean {
        // The clamped MTU is stored and sent to the core, but the other current* values are stored
        // as given.
        val normalizedMtu = mtu.coerceIn(DEFAULT_MTU, MAX_MTU)
        val optionsObj = runCatching { JSONObject(optionsJson) }.getOrNull()
        val captivePortalBypass = optionsObj?.optBoolean("captivePortalBypass", false) ?: false
        // 严格阻断是否生效由 KillSwitchPolicy 根据开关与强制门户绕过共同决定
        val effectiveKillSwitch =
            KillSwitchPolicy.isStrictBlockingEnabled(killSwitchEnabled, captivePortalBypass)
        // Stored before the core starts, because the core calls openTun and establishTunInterface
        // reads these fields.
        currentGroupId = groupId
        currentRoutingMode = routingMode
        currentEngineMode = engineMode
        currentPreferIpv4 = preferIpv4
        currentMtu = normalizedMtu
        currentKillSwitch = killSwitchEnabled
        currentCaptivePortalBypass = captivePortalBypass
        currentEnableLanShare = optionsObj?.optBoolean("enableLanShare", false) ?: false
        currentLanPort = optionsObj?.optInt("lanPort", LanProxyHelper.DEFAULT_PORT) ?: LanProxyHelper.DEFAULT_PORT
        currentLanUsername =
            optionsObj?.optString("lanUsername", LanProxyHelper.DEFAULT_USERNAME)?.takeIf { it.isNotBlank() }
                ?: LanProxyHelper.DEFAULT_USERNAME
        currentLanPassword = optionsObj?.optString("lanPassword", "") ?: ""
        currentLanMaxConnections =
            (optionsObj?.optInt("lanMaxConnections", LanProxyHelper.MAX_CONNECTIONS) ?: LanProxyHelper.MAX_CONNECTIONS)
                .coerceIn(1, LanProxyHelper.MAX_CONNECTIONS)
        currentIncludePackages = parseStringArray(optionsObj?.optJSONArray("includePackages"))
        currentExcludePackages = parseStringArray(optionsObj?.optJSONArray("excludePackages"))
        currentFakeIpWhitelist = parseStringArray(optionsObj?.optJSONArray("fakeIpWhitelist"))
        lastErrorCode = null

        promoteForegroundNotification(getString(R.string.vpn_notification_title_connecting))
        updateState("connecting", null)

        // optString with no fallback yields an empty string for a missing key, which counts as no
        // config below.
        val singBoxConfigJson = optionsObj?.optString("singBoxConfigJson") ?: ""
        val scenarioRules = parseStringMap(optionsObj?.optJSONObject("scenarioRules"))
        val runtimeOptions =
            mapOf(
                "groupId" to groupId,
                "routingMode" to routingMode,
                "engineMode" to engineMode,
                "preferIpv4" to preferIpv4,
                "mtu" to currentMtu,
                "antiAdEnabled" to (optionsObj?.optBoolean("antiAdEnabled", false) ?: false),
                "killSwitchEnabled" to effectiveKillSwitch,
                "captivePortalBypass" to captivePortalBypass,
                "tlsFragmentEnabled" to (optionsObj?.optBoolean("tlsFragmentEnabled", false) ?: false),
                "echEnabled" to (optionsObj?.optBoolean("echEnabled", false) ?: false),
                "enableLanShare" to currentEnableLanShare,
                "lanPort" to currentLanPort,
                "lanUsername" to currentLanUsername,
                "lanPassword" to currentLanPassword,
                "lanMaxConnections" to currentLanMaxConnections,
                "includePackages" to currentIncludePackages,
                "excludePackages" to currentExcludePackages,
                "enableProbeInbound" to (optionsObj?.optBoolean("enableProbeInbound", true) ?: true),
                "srsDirPath" to srsDirPath,
                "fakeIpWhitelist" to currentFakeIpWhitelist,
                "customDirectDomains" to parseStringArray(optionsObj?.optJSONArray("customDirectDomains")),
                "customProxyDomains" to parseStringArray(optionsObj?.optJSONArray("customProxyDomains")),
                "customBlockDomains" to parseStringArray(optionsObj?.optJSONArray("customBlockDomains")),
                "scenarioRules" to scenarioRules,
            )
        // Saving runs in the background and strips the config JSON before encrypting, so only the
        // options are persisted.
        serviceScope.launch {
            saveLastTunnelOptions(optionsObj, srsDirPath)
        }

        // Only a non-blank config with the native core loaded counts as started; every other case
        // returns false.
        val nativeConfigStarted =
            if (singBoxConfigJson.isNotBlank()) {
                SecureBoxCoreAdapter.ensureRuntimeSetup(applicationContext, false)
                if (SecureBoxCoreAdapter.isNativeCoreLoaded()) {
                    SecureBoxCoreAdapter.startTunnelWithConfigJson(singBoxConfigJson, runtimeOptions, platformCallbacks)
                } else {
                    false
                }
            } else {
                false
            }

        // On failure the core and TUN are released and the foreground notification is removed, and
        // the caller gets false.
        if (!nativeConfigStarted) {
            stopTunnelResources()
            updateState("error", "tunnel_start_failed")
            stopForegroundCompat()
            return false
        }
        if (!nativeConfigStarted) {
            val tunOptions = JSONObject()
            tunOptions.put("mtu", currentMtu)
            tunOptions.put("prefer_ipv4", currentPreferIpv4)
            tunOptions.put("include_package", JSONArray(currentIncludePackages))
            tunOptions.put("exclude_package", JSONArray(currentExcludePackages))
            if (establishTunInterface(tunOptions.toString()) < 0) {
                updateState("error", "vpn_permission_denied")
                stopForegroundCompat()
                return false
            }
        }

        // Counters are zeroed together with the tick time, so the first sample's speed covers only
        // the time since connect.
        connectedAtMs = System.currentTimeMillis()
        lastUplinkTotal = 0L
        lastDownlinkTotal = 0L
        lastDirectHits = 0L
        lastProxyHits = 0L
        lastBlockHits = 0L
        lastLanConnections = 0
        lastTickAtMs = System.currentTimeMillis()
        // A fresh watchdog window keeps silence from a previous session from triggering a hot
        // switch right away.
        watchdog.reset()
        promoteForegroundNotification(getString(R.string.vpn_notification_title_connected))
        updateState("connected", null)
        // Forced, so the core learns the screen state even when screenOn did not change.
        syncInteractiveState(force = true)
        lastHeartbeatMs = SystemClock.elapsedRealtime()
        // The monitor loop starts only after the state is connected, because its while condition
        // ends the loop in any other state.
        networkMonitor?.start()
        startMonitoringLoop()
        return true
    }

    /**
     * Cancels any earlier loop first, so only one polls at a time.
     */
    private fun startMonitoringLoop() {
        monitorJob?.cancel()
        monitorJob =
            serviceScope.launch {
                while (isActive &&
                    (currentState == "connected" ||
                        currentState == "reconnecting")
                ) {
                    val heartbeatNow = SystemClock.elapsedRealtime()
                    if (heartbeatNow - lastHeartbeatMs >= HEARTBEAT_INTERVAL_MS) {
                        runtimeLog.record(VpnRuntimeLog.Event.SERVICE_HEARTBEAT)
                        lastHeartbeatMs = heartbeatNow
                    }
                    // With the screen on, a push older than 2.5 s counts as stale, and polling
                    // runs every 2 s; with it off, 18 s and 15 s. lastNativePushAtMs starts at 0,
                    // so the first pass always pulls.
                    val pushFreshnessMs = if (screenOn) 2_500L else 18_000L
                    val pushStale = (heartbeatNow - lastNativePushAtMs) > pushFreshnessMs
                    if (pushStale) {
                        val statusJson = SecureBoxCoreAdapter.getTrafficStatusJson()
                        if (!statusJson.isNullOrBlank()) {
                            runCatching {
                                val json = JSONObject(statusJson)
                                val uplink = json.optLong("uplink_total", lastUplinkTotal)
                                val downlink = json.optLong("downlink_total", lastDownlinkTotal)
                                // Unlike the other keys, a missing connection count becomes 0
                                // rather than the previous value.
                                val conns = json.optInt("connections_out", 0)
                                val direct = json.optLong("direct_hits", lastDirectHits)
                                val proxy = json.optLong("proxy_hits", lastProxyHits)
                                val block = json.optLong("block_hits", lastBlockHits)
                                val lan = json.optInt("lan_connections", lastLanConnections)
                                val maxConn = json.optInt("lan_max_connections", currentLanMaxConnections)
                                processTrafficSample(uplink, downlink, conns, direct, proxy, block, lan, maxConn)
                            }
                        }
                    }
                    delay(if (screenOn) 2_000L else 15_000L)
                }
            }
    }

    /**
     * Turns cumulative totals into speeds: totals going from 10,000 to 15,000 bytes over 2,000 ms
     * give (5,000 × 1,000) / 2,000 = 2,500 bytes/s. The native push and the pull loop both call
     * it.
     */
    private fun processTrafficSample(
        uplink: Long,
        downlink: Long,
        connections: Int,
        direct: Long = lastDirectHits,
        proxy: Long = lastProxyHits,
        block: Long = lastBlockHits,
        lan: Int = lastLanConnections,
        maxLan: Int = currentLanMaxConnections,
    ) {
        val uplinkSpeed: Long
        val downlinkSpeed: Long
        // The lock keeps a push sample and a pull sample from mixing their previous-total reads
        // and writes.
        synchronized(trafficLock) {
            val now = System.currentTimeMillis()
            // dt is at least 1 ms to avoid dividing by zero; a total lower than the previous one,
            // such as after a core restart, gives a delta of 0 rather than a negative speed.
            val dt = maxOf(1L, now - lastTickAtMs)
            val dUp = maxOf(0L, uplink - lastUplinkTotal)
            val dDown = maxOf(0L, downlink - lastDownlinkTotal)
            uplinkSpeed = (dUp * 1000L) / dt
            downlinkSpeed = (dDown * 1000L) / dt
            lastUplinkTotal = uplink
            lastDownlinkTotal = downlink
            lastDirectHits = direct
            lastProxyHits = proxy
            lastBlockHits = block
            lastLanConnections = lan
            lastTickAtMs = now
        }
        // 仅在亮屏且有回调注册时广播流量，避免后台无意义 IPC
        if (screenOn && callbacks.registeredCallbackCount > 0) {
            broadcastTrafficTick(
                uplinkSpeed,
                downlinkSpeed,
                uplink,
                downlink,
                connections,
                direct,
                proxy,
                block,
                lan,
                maxLan.coerceIn(1, LanProxyHelper.MAX_CONNECTIONS),
            )
        }

        // Launched in the background because executeHotSwitch waits for tunnelStartLock and must
        // not block the sample path.
        val decision = watchdog.onTrafficSample(uplink, downlink)
        if (decision.shouldHotSwitch) {
            serviceScope.launch { executeHotSwitch(decision.reason ?: "tx_rx_silence", decision.silenceDurationMs) }
        }
    }

    /**
     * Re-tests the auto group and resets the core's network while staying connected. It returns
     * false when the tunnel is inactive or an explicit stop happened since the call began.
     */
    private fun executeHotSwitch(
        reason: String,
        silenceMs: Long,
    ): Boolean {
        // Captured before the URL test, so a stop during the test makes the locked section give
        // up.
        val generation = stopGeneration.get()
        if (!isTunnelActive()) {
            return false
        }
        runtimeLog.record(VpnRuntimeLog.Event.WATCHDOG_RECOVERY)
        val startedAtNs = System.nanoTime()
        updateState("reconnecting", null)
        promoteForegroundNotification(getString(R.string.vpn_notification_title_reconnecting))
        // The URL test runs outside the lock and its result is not used; it only gives the core a
        // chance to choose a new member before the reset.
        SecureBoxCoreAdapter.urlTestActiveGroup("proxy-auto")
        synchronized(tunnelStartLock) {
            // 期间已被显式停止或隧道已断开时放弃本次切换
            if (stopGeneration.get() != generation || !isTunnelActive()) {
                return false
            }
            SecureBoxCoreAdapter.resetTunnelNetwork()
            // Duration in milliseconds from nanoseconds, at least 1; for example 1,500,000,000 ns
            // gives 1,500 ms.
            broadcastHotSwitch(reason, silenceMs, maxOf(1L, (System.nanoTime() - startedAtNs) / 1_000_000L))
            updateState("connected", null)
            promoteForegroundNotification(getString(R.string.vpn_notification_title_connected))
            return true
        }
    }

    /**
     * 热重载隧道配置；城市分组在未提供配置时拒绝重载。
     */
    private fun reloadTunnelInternal(
        optionsJson: String,
        groupId: String,
        routingMode: String,
        engineMode: String,
        preferIpv4: Boolean,
        mtu: Int,
        killSwitchEnabled: Boolean,
        srsDirPath: String,
    ): Boolean {
        val normalizedMtu = mtu.coerceIn(DEFAULT_MTU, MAX_MTU)
        val optionsObj = runCatching { JSONObject(optionsJson) }.getOrNull()
        val singBoxConfigJson = optionsObj?.optString("singBoxConfigJson")?.takeIf { it.isNotBlank() }

        // 城市分组：未提供配置时不允许静默回退或持久化任何本地配置。
        if (groupId.startsWith("city-") && singBoxConfigJson.isNullOrBlank()) return false

        // 城市分组且 VPN 未连接时：只保存用于下次启动的加密配置（连接中不保存）。
        if (groupId.startsWith("city-") && !isTunnelActive()) {
            // With no active tunnel, a city group only saves its options, and it refuses while a
            // start is in progress.
            return currentState != "connecting" && saveLastTunnelOptions(optionsObj, srsDirPath)
        }

        val captivePortalBypass = optionsObj?.optBoolean("captivePortalBypass", false) ?: false
        val effectiveKillSwitch = KillSwitchPolicy.isStrictBlockingEnabled(killSwitchEnabled, captivePortalBypass)

        // These fields are overwritten before the reload runs, so they hold the new settings even
        // if the reload fails.
        currentGroupId = groupId
        currentRoutingMode = routingMode
        currentEngineMode = engineMode
        currentPreferIpv4 = preferIpv4
        currentMtu = normalizedMtu
        currentKillSwitch = killSwitchEnabled
        currentCaptivePortalBypass = captivePortalBypass
        currentEnableLanShare = optionsObj?.optBoolean("enableLanShare", false) ?: false
        currentLanPort = optionsObj?.optInt("lanPort", LanProxyHelper.DEFAULT_PORT) ?: LanProxyHelper.DEFAULT_PORT
        currentLanUsername =
            optionsObj?.optString("lanUsername", LanProxyHelper.DEFAULT_USERNAME)?.takeIf { it.isNotBlank() }
                ?: LanProxyHelper.DEFAULT_USERNAME
        currentLanPassword = optionsObj?.optString("lanPassword", "") ?: ""
        currentLanMaxConnections =
            (optionsObj?.optInt("lanMaxConnections", LanProxyHelper.MAX_CONNECTIONS) ?: LanProxyHelper.MAX_CONNECTIONS)
                .coerceIn(1, LanProxyHelper.MAX_CONNECTIONS)
        currentIncludePackages = parseStringArray(optionsObj?.optJSONArray("includePackages"))
        currentExcludePackages = parseStringArray(optionsObj?.optJSONArray("excludePackages"))
        currentFakeIpWhitelist = parseStringArray(optionsObj?.optJSONArray("fakeIpWhitelist"))

        // Grants the watchdog a grace period, so the traffic gap while the core reloads is not
        // taken for silence.
        watchdog.onHandoverGrace()

        val scenarioRules = parseStringMap(optionsObj?.optJSONObject("scenarioRules"))
        val customDirect = parseStringArray(optionsObj?.optJSONArray("customDirectDomains"))
        val customProxy = parseStringArray(optionsObj?.optJSONArray("customProxyDomains"))
        val customBlock = parseStringArray(optionsObj?.optJSONArray("customBlockDomains"))
        val runtimeOptions =
            mapOf(
                "groupId" to groupId,
                "routingMode" to routingMode,
                "engineMode" to engineMode,
                "preferIpv4" to preferIpv4,
                "mtu" to currentMtu,
                "antiAdEnabled" to (optionsObj?.optBoolean("antiAdEnabled", false) ?: false),
                "killSwitchEnabled" to effectiveKillSwitch,
                "captivePortalBypass" to captivePortalBypass,
                "tlsFragmentEnabled" to (optionsObj?.optBoolean("tlsFragmentEnabled", false) ?: false),
                "echEnabled" to (optionsObj?.optBoolean("echEnabled", false) ?: false),
                "enableLanShare" to currentEnableLanShare,
                "lanPort" to currentLanPort,
                "lanUsername" to currentLanUsername,
                "lanPassword" to currentLanPassword,
                "lanMaxConnections" to currentLanMaxConnections,
                "includePackages" to currentIncludePackages,
                "excludePackages" to currentExcludePackages,
                "enableProbeInbound" to (optionsObj?.optBoolean("enableProbeInbound", true) ?: true),
                "srsDirPath" to srsDirPath,
                "fakeIpWhitelist" to currentFakeIpWhitelist,
                "customDirectDomains" to customDirect,
                "customProxyDomains" to customProxy,
                "customBlockDomains" to customBlock,
                "scenarioRules" to scenarioRules,
            )
        if (!singBoxConfigJson.isNullOrBlank()) {
            SecureBoxCoreAdapter.ensureRuntimeSetup(applicationContext, false)
            if (SecureBoxCoreAdapter.isNativeCoreLoaded()) {
                val reloadOk =
                    try {
                        // Set for the whole reload, so onServiceStopped ignores the stop reported
                        // by the old core instance; finally clears it even when the reload throws.
                        isReloading = true
                        SecureBoxCoreAdapter.reloadTunnelWithConfigOrVault(
                            singBoxConfigJson,
                            null,
                            null,
                            null,
                            runtimeOptions,
                            platformCallbacks,
                        ) {
                            // 非严格阻断时重载前释放旧的 TUN 描述符
                            if (!effectiveKillSwitch) {
                                // With strict blocking the old descriptor stays open during the
                                // reload, presumably so traffic stays captured; otherwise it is
                                // closed here and the core opens a new one.
                                runCatching { tunPfd?.close() }
                                tunPfd = null
                            }
                        }
                    } finally {
                        isReloading = false
                    }
                // A failed reload tears everything down and stops the service, with the restart
                // flag cleared first so it does not come back on a sticky restart.
                if (!reloadOk) {
                    setRestartRequested(false)
                    stopTunnelResources()
                    stopForegroundCompat()
                    stopSelf()
                    updateState("error", "tunnel_reload_failed")
                    return false
                }
                serviceScope.launch {
                    saveLastTunnelOptions(optionsObj, srsDirPath)
                }
                updateState("connected", null)
                // Reapplies the underlying network after the reload. During a captive portal
                // without strict blocking it is not pinned, which leaves the system default in
                // place.
                networkMonitor?.currentSnapshot()?.let { snapshot ->
                    if (snapshot.network != null &&
                        (!snapshot.captivePortal || effectiveKillSwitch)
                    ) {
                        runCatching { setUnderlyingNetworks(arrayOf(snapshot.network)) }
                    }
                    // The default interface is pushed to the core only when it has a name and a
                    // positive index.
                    if (snapshot.interfaceName.isNotBlank() && snapshot.interfaceIndex > 0) {
                        SecureBoxCoreAdapter.updateDefaultInterface(
                            snapshot.interfaceName,
                            snapshot.interfaceIndex,
                            snapshot.isMetered,
                        )
                    }
                }
                // A refresh in the background lets the monitor report any interface change that
                // happened during the reload.
                serviceScope.launch { networkMonitor?.refreshDefaultInterface() }
                return true
            }
            if (groupId.startsWith("city-")) return false
        }
        // Reached with no config, or with a non-city group while the core is not loaded. Only the
        // options are saved, and a running core keeps its previous configuration; with no tunnel
        // the state stays as it is.
        saveLastTunnelOptions(optionsObj, srsDirPath)
        if (isTunnelActive()) updateState("connected", null)
        return true
    }

    /**
     * Bumps the generation first, so pending starts and hot switches give up. On the main thread
     * it drops the notification at once and does the blocking teardown on the IO scope; on other
     * threads it tears down inline.
     */
    private fun stopExplicitly(event: VpnRuntimeLog.Event) {
        stopGeneration.incrementAndGet()
        setRestartRequested(false)
        runtimeLog.record(event)
        if (Looper.myLooper() == Looper.getMainLooper()) {
            stopForegroundCompat()
            serviceScope.launch {
                stopTunnelInternal()
                stopSelf()
            }
        } else {
            stopTunnelInternal()
            stopSelf()
        }
    }

    /**
     * STOP_FOREGROUND_REMOVE also removes the notification, and every failure and stop path relies
     * on that.
     */
    internal fun stopForegroundCompat() {
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /**
     * Holding the lock makes a stop wait for a start or reload in progress rather than tearing
     * down under it.
     */
    private fun stopTunnelInternal() {
        synchronized(tunnelStartLock) {
            stopTunnelResources()
            connectedAtMs = 0L
            updateState("disconnected", null)
            stopForegroundCompat()
        }
    }

    /** 停止网络与隧道资源；[destroyNativeCore] 为 false 时不停止原生底座。 */
    internal fun stopTunnelResources(destroyNativeCore: Boolean = true) {
        // The monitor is cancelled first, so no sample or hot switch runs against a core that is
        // stopping; the TUN is closed only after the core.
        monitorJob?.cancel()
        monitorJob = null
        networkMonitor?.stop()
        watchdog.reset()
        if (destroyNativeCore) {
            SecureBoxCoreAdapter.stopTunnel()
        }
        runCatching { tunPfd?.close() }
        tunPfd = null
    }

    /**
     * Reads PowerManager.isInteractive and assumes interactive when the service is unavailable.
     * screenOn is always updated, but the change is logged and sent to the core only while the
     * tunnel is active; force skips the no-change check.
     */
    internal fun syncInteractiveState(force: Boolean = false) {
        val pm = getSystemService(PowerManager::class.java)
        val interactive = pm?.isInteractive ?: true
        if (!force && screenOn == interactive) {
            return
        }
        screenOn = interactive
        if (isTunnelActive()) {
            runtimeLog.record(
                if (interactive) {
                    VpnRuntimeLog.Event.SCREEN_ON
                } else {
                    VpnRuntimeLog.Event.SCREEN_OFF
                },
            )
            SecureBoxCoreAdapter.recordScreenState(interactive)
        }
    }

    /**
     * reconnecting counts as active, so a hot switch in progress does not look like a stop to
     * restart logic or status checks.
     */
    internal fun isTunnelActive(): Boolean = currentState == "connected" || currentState == "reconnecting"

    /**
     * A log event is written only when the state actually changes, but the tile state is persisted
     * and clients are notified on every call, even a repeat. Any state outside the four known
     * ones, such as error, is logged as FAILED.
     */
    internal fun updateState(
        state: String,
        errorCode: String?,
    ) {
        if (currentState != state) {
            runtimeLog.record(
                when (state) {
                    "disconnected" -> VpnRuntimeLog.Event.DISCONNECTED
                    "connecting" -> VpnRuntimeLog.Event.CONNECTING
                    "connected" -> VpnRuntimeLog.Event.CONNECTED
                    "reconnecting" -> VpnRuntimeLog.Event.RECONNECTING
                    else -> VpnRuntimeLog.Event.FAILED
                },
            )
        }
        currentState = state
        lastErrorCode = errorCode
        MyNetTileService.writePersistedTunnelState(applicationContext, state, currentGroupId)
        MyNetTileService.requestTileUpdate(applicationContext)
        broadcastStateChanged(state, currentGroupId, errorCode)
    }

    /**
     * RemoteCallbackList does not allow nested broadcasts, so the list is locked. Each callback is
     * wrapped so a dead or failing client does not skip the rest, and finishBroadcast runs in
     * finally so the next broadcast can begin.
     */
    private fun broadcastCallback(action: (IMyNetTunnelCallback) -> Unit) {
        synchronized(callbacks) {
            val count = callbacks.beginBroadcast()
            try {
                for (index in 0 until count) {
                    runCatching { action(callbacks.getBroadcastItem(index)) }
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }
    }

    private fun broadcastHotSwitch(
        reason: String,
        silenceMs: Long,
        durationMs: Long,
    ) {
        broadcastCallback { callback -> callback.onHotSwitch(reason, silenceMs, durationMs, currentNetworkType) }
    }

    private fun broadcastNetworkStatus() {
        broadcastCallback { callback ->
            callback.onNetworkStatus(
                currentNetworkType,
                currentCaptivePortal,
                currentPrivateDnsActive,
                currentPrivateDnsServer,
            )
        }
    }

    private fun broadcastStateChanged(
        state: String,
        groupId: String,
        errorCode: String?,
    ) {
        broadcastCallback { callback -> callback.onStateChanged(state, groupId, errorCode) }
    }

    private fun broadcastTrafficTick(
        uplinkSpeed: Long,
        downlinkSpeed: Long,
        uplinkTotal: Long,
        downlinkTotal: Long,
        connections: Int,
        direct: Long,
        proxy: Long,
        block: Long,
        lan: Int,
        maxLan: Int,
    ) {
        broadcastCallback { callback ->
            callback.onTrafficTick(
                uplinkSpeed,
                downlinkSpeed,
                uplinkTotal,
                downlinkTotal,
                connections,
                direct,
                proxy,
                block,
                lan,
                maxLan,
            )
        }
    }

    /** 把管道中的全部内容读入内存；读缓冲用后清零。 */
    private fun readPipeToRamBytes(descriptor: ParcelFileDescriptor?): ByteArray {
        if (descriptor == null) return ByteArray(0)
        return ParcelFileDescriptor.AutoCloseInputStream(descriptor).use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream; a zero-length read also ends the loop.
                if (read <= 0) break
                output.write(buffer, 0, read)
            }
            buffer.fill(0)
            output.toByteArray()
        }
    }

    /**
     * Sets the resume flag and sends KEEP_RUNNING to itself, so the service is in the started
     * state and onStartCommand can answer START_STICKY. If startService throws because of
     * background limits, a foreground-service start is tried next.
     */
    private fun registerStartedTunnel() {
        val intent = Intent(this, MyNetVpnService::class.java).setAction(ACTION_KEEP_RUNNING)
        val armed =
            if (setRestartRequested(true)) {
                runCatching { startService(intent) != null }.getOrElse {
                    // 后台无法 startService 时改用前台服务方式拉起
                    runCatching {
                        ContextCompat.startForegroundService(this, intent)
                        true
                    }.getOrDefault(false)
                }
            } else {
                false
            }
        // If the self-start could not be sent, the flag is cleared again so no restart is
        // attempted for a tunnel that was never armed.
        if (!armed) {
            setRestartRequested(false)
        }
        runtimeLog.record(
            if (armed) VpnRuntimeLog.Event.RESTART_ARMED else VpnRuntimeLog.Event.RESTART_REGISTRATION_FAILED,
        )
    }

    private val binder =
        object : IMyNetTunnelService.Stub() {
            // The pipe is read before the lock is taken, so a slow writer does not hold up other
            // tunnel operations. Only the connected state returns true right away without starting
            // again.
            override fun startTunnelFromPipe(
                configFd: ParcelFileDescriptor?,
                groupId: String?,
                routingMode: String?,
                engineMode: String?,
                preferIpv4: Boolean,
                mtu: Int,
                killSwitchEnabled: Boolean,
                srsDirPath: String?,
            ): Boolean {
                val optionsBytes = readPipeToRamBytes(configFd)
                try {
                    synchronized(tunnelStartLock) {
                        if (currentState == "connected") return true
                        val tunStarted =
                            startTunnelInternal(
                                optionsJson = String(optionsBytes, Charsets.UTF_8),
                                groupId = groupId ?: "",
                                routingMode = routingMode ?: "smart",
                                engineMode = engineMode ?: "smart",
                                preferIpv4 = preferIpv4,
                                mtu = mtu,
                                killSwitchEnabled = killSwitchEnabled,
                                srsDirPath = srsDirPath ?: "",
                            )
                        if (tunStarted) {
                            // Only a successful start arms the sticky restart.
                            registerStartedTunnel()
                        }
                        return tunStarted
                    }
                } finally {
                    // The option bytes are zeroed whether the start succeeds, fails or throws.
                    optionsBytes.fill(0)
                }
            }

            override fun stopTunnel(): Boolean {
                stopExplicitly(VpnRuntimeLog.Event.APP_STOP_REQUEST)
                return true
            }

            // Uptime is reported only while connected; for example connectedAtMs 10,000 and now
            // 70,000 give 60,000. A wall clock moved backwards gives 0, not a negative value.
            override fun getStatusJson(): String {
                val uptimeMs =
                    if (currentState == "connected" && connectedAtMs > 0L) {
                        (System.currentTimeMillis() - connectedAtMs).coerceAtLeast(0L)
                    } else {
                        0L
                    }
                return JSONObject()
                    .apply {
                        put("state", currentState)
                        put("groupId", currentGroupId)
                        put("routingMode", currentRoutingMode)
                        put("engineMode", currentEngineMode)
                        put("uptimeMs", uptimeMs)
                        put("networkType", currentNetworkType)
                        put("captivePortal", currentCaptivePortal)
                        put("privateDnsActive", currentPrivateDnsActive)
                        // JSONObject.NULL keeps the key present with a JSON null rather than
                        // dropping it.
                        put("privateDnsServer", currentPrivateDnsServer ?: JSONObject.NULL)
                        put("directHits", lastDirectHits)
                        put("proxyHits", lastProxyHits)
                        put("blockHits", lastBlockHits)
                        put("lanConnections", lastLanConnections)
                        put("lanMaxConnections", currentLanMaxConnections)
                        put("errorCode", lastErrorCode ?: JSONObject.NULL)
                    }.toString()
            }

            override fun getSanitizedLogs(limit: Int): String {
                return SecureBoxCoreAdapter.getSanitizedLogs(limit)
            }

            // A null options string is replaced by an empty JSON object before it reaches the
            // core.
            override fun runDiagnostics(optionsJson: String?): String {
                return SecureBoxCoreAdapter.runTunnelDiagnostics(optionsJson ?: "{}")
            }

            override fun runUnlockCheck(optionsJson: String?): String {
                return SecureBoxCoreAdapter.runUnlockCheck(optionsJson ?: "{}")
            }

            // A grace period first, so the traffic pause caused by the reset does not trigger a
            // hot switch.
            override fun resetNetwork() {
                watchdog.onHandoverGrace()
                SecureBoxCoreAdapter.resetTunnelNetwork()
            }

            override fun setScreenState(screenOn: Boolean) {
                // The interactive state is read again from PowerManager, and only a change is
                // recorded.
                syncInteractiveState()
            }

            override fun reloadTunnelFromPipe(
                configFd: ParcelFileDescriptor?,
                groupId: String?,
                routingMode: String?,
                engineMode: String?,
                preferIpv4: Boolean,
                mtu: Int,
                killSwitchEnabled: Boolean,
                srsDirPath: String?,
            ): Boolean {
                // Same pipe handling as start: read before the lock and zeroed in finally.
                val optionsBytes = readPipeToRamBytes(configFd)
                try {
                    synchronized(tunnelStartLock) {
                        return reloadTunnelInternal(
                            optionsJson = String(optionsBytes, Charsets.UTF_8),
                            groupId = groupId ?: "",
                            routingMode = routingMode ?: "smart",
                            engineMode = engineMode ?: "smart",
                            preferIpv4 = preferIpv4,
                            mtu = mtu,
                            killSwitchEnabled = killSwitchEnabled,
                            srsDirPath = srsDirPath ?: "",
                        )
                    }
                } finally {
                    optionsBytes.fill(0)
                }
            }

            override fun triggerHotSwitch(reason: String?): Boolean {
                // A manual switch runs on the binder thread and reports a silence of 0 ms.
                return executeHotSwitch(reason ?: "manual", 0L)
            }

            override fun registerCallback(callback: IMyNetTunnelCallback?) {
                // Null callbacks are ignored; RemoteCallbackList also drops entries whose client
                // process dies.
                if (callback != null) callbacks.register(callback)
            }

            override fun unregisterCallback(callback: IMyNetTunnelCallback?) {
                if (callback != null) callbacks.unregister(callback)
            }

            // 对指定策略组（为空时为 "proxy"）做 URL 测试，返回 rttMs；未连接或解析失败返回 -1。
            override fun urlTestGroup(group: String?): Int {
                if (currentState != "connected" &&
                    currentState != "reconnecting"
                ) {
                    return -1
                }
                // A null or blank group becomes "proxy"; a missing or unparsable rttMs gives -1.
                val target = group.orEmpty().ifBlank { "proxy" }
                val resultJson = SecureBoxCoreAdapter.urlTestActiveGroup(target)
                return runCatching {
                    JSONObject(resultJson).optInt("rttMs", -1)
                }.getOrDefault(-1)
            }
        }

    /**
     * Called again on every state step with the same notification ID, so it updates one ongoing
     * notification rather than posting new ones.
     */
    private fun promoteForegroundNotification(statusText: String) {
        val launchIntent = Intent(this, MainActivity::class.java)
        launchIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP

        // Request code 0 with UPDATE_CURRENT reuses one PendingIntent; FLAG_IMMUTABLE is required
        // for PendingIntents on Android 12 and later.
        val pendingIntent =
            PendingIntent.getActivity(
                this,
                0,
                launchIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

        val notification =
            NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID).apply {
                setSmallIcon(R.drawable.ic_tile_mynet)
                setContentTitle(statusText)
                setContentText(getString(R.string.vpn_notification_body_active))
                setOngoing(true)
                setOnlyAlertOnce(true)
                setPriority(NotificationCompat.PRIORITY_LOW)
                setContentIntent(pendingIntent)
            }.build()
        // Android 14 and later require a foreground service type in this call, and this service
        // uses special use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(VPN_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(VPN_NOTIFICATION_ID, notification)
        }
    }

    // HandoverNetworkMonitor.Listener：底层网络变化时更新底层网络与原生核心的默认接口
    override fun onUnderlyingNetworkChanged(
        snapshot: HandoverNetworkMonitor.NetworkSnapshot,
        change: HandoverNetworkMonitor.PathChange,
    ) {
        // Compared before the field is overwritten, so a captive-portal flip alone still reapplies
        // the underlying networks.
        val captivePortalChanged = currentCaptivePortal != snapshot.captivePortal
        currentNetworkType = snapshot.networkType
        currentCaptivePortal = snapshot.captivePortal
        currentPrivateDnsActive = snapshot.privateDnsActive
        currentPrivateDnsServer = snapshot.privateDnsServer

        if (currentState == "connected" ||
            currentState == "reconnecting"
        ) {
            if (change != HandoverNetworkMonitor.PathChange.NONE || captivePortalChanged) {
                val hardBlockActive = KillSwitchPolicy.isStrictBlockingEnabled(currentKillSwitch, currentCaptivePortalBypass)
                runCatching {
                    val network = snapshot.network
                    // Without strict blocking, a captive portal sets null, so the system default
                    // network is used. Otherwise the VPN is pinned to the new network, or to an
                    // empty array, meaning no underlying network, when there is none.
                    if (snapshot.captivePortal && !hardBlockActive) {
                        setUnderlyingNetworks(null)
                    } else if (network != null) {
                        setUnderlyingNetworks(arrayOf(network))
                    } else {
                        setUnderlyingNetworks(emptyArray())
                    }
                }
            }
        }
        if (currentState == "connected" ||
            currentState == "reconnecting"
        ) {
            // Only a real path change logs the network type, grants watchdog grace and moves the
            // core to the new default interface.
            if (change != HandoverNetworkMonitor.PathChange.NONE) {
                recordNetworkChange(snapshot.networkType)
                // 切换后给看门狗一段静默宽限期
                watchdog.onHandoverGrace()
                // 同步新的默认网络接口到原生核心
                SecureBoxCoreAdapter.updateDefaultInterface(
                    snapshot.interfaceName,
                    snapshot.interfaceIndex,
                    snapshot.isMetered,
                )

                // When the path was reset on the same interface, the interface update alone does
                // not clear connections, so the core network is also reset.
                if (change == HandoverNetworkMonitor.PathChange.RESET_SAME_INTERFACE) {
                    SecureBoxCoreAdapter.resetTunnelNetwork()
                }
            }
        }

        // Clients get the network status even while disconnected, because this runs outside the
        // active-state checks.
        broadcastNetworkStatus()
    }

    /**
     * 加密保存隧道选项（不含 singBoxConfigJson）供下次启动恢复。
     * 保存失败返回 `false`。
     */
    private fun saveLastTunnelOptions(
        optionsObj: JSONObject?,
        srsDirPath: String,
    ): Boolean {
        if (optionsObj == null) return false
        return runCatching {
            val keepJson = JSONObject(optionsObj.toString())
            keepJson.remove("singBoxConfigJson")
            // 写入当前有效的规则集目录
            keepJson.put("srsDirPath", srsDirPath)
            val ciphertext = HardwareKeyManager.sealLocalSession(applicationContext, keepJson.toString())
            val dest = File(noBackupFilesDir, LAST_TUNNEL_OPTS_FILENAME)
            dest.parentFile?.mkdirs()
            val tmp = File(dest.parentFile, "mynet_last_tunnel_opts.bin.tmp")
            tmp.writeText(ciphertext, Charsets.UTF_8)
            if (!tmp.renameTo(dest)) {
                dest.writeText(ciphertext, Charsets.UTF_8)
                tmp.delete()
            }
        }.isSuccess
    }

    private fun setRestartRequested(requested: Boolean): Boolean {
        // apply() writes in the background, so the value is visible in memory at once but may
        // reach disk later.
        restartPreferences.edit().putBoolean(RESUME_TUNNEL, requested).apply()
        return true
    }

    /** 系统拉起：读取上次保存的选项与加密 vault 建立隧道。 */
    private fun startFromSavedVaultOptions(): Boolean {
        // prepare returns a consent intent when the user has not granted VPN permission, and no UI
        // can be shown from here.
        if (prepare(this) != null) {
            updateState("error", "vpn_permission_required")
            return false
        }
        val vaultFile = File(noBackupFilesDir, VAULT_FILENAME)
        if (!vaultFile.exists()) {
            updateState("error", "vault_missing")
            return false
        }

        val last = loadLastTunnelOptions() ?: JSONObject()
        // SRS 目录缺失时回落到已解压的默认目录
        val srs = SrsRulesetManager(applicationContext)
        srs.ensureBundledRulesExtracted()
        // A blank saved path falls back to the bundled rules directory, which was just extracted
        // so it exists.
        val resolvedSrsDirPath = last.optString("srsDirPath", "").ifBlank { srs.rulesDir.absolutePath }
        // groupId 为空时后面从 vault 摘要中选取首个策略组
        var groupId = last.optString("groupId", "")
        var routingMode = last.optString("routingMode", "smart").ifBlank { "smart" }
        var engineMode = last.optString("engineMode", "smart").ifBlank { "smart" }
        val preferIpv4 = last.optBoolean("preferIpv4", true)
        val mtu = last.optInt("mtu", DEFAULT_MTU).coerceIn(DEFAULT_MTU, MAX_MTU)
        val antiAdEnabled = last.optBoolean("antiAdEnabled", false)
        val killSwitchEnabled = last.optBoolean("killSwitchEnabled", false)
        val captivePortalBypass = last.optBoolean("captivePortalBypass", false)
        val tlsFragmentEnabled = last.optBoolean("tlsFragmentEnabled", false)
        val echEnabled = last.optBoolean("echEnabled", false)
        val enableLanShare = last.optBoolean("enableLanShare", false)
        val lanPort = last.optInt("lanPort", LanProxyHelper.DEFAULT_PORT)
        val lanUsername =
            last.optString("lanUsername", LanProxyHelper.DEFAULT_USERNAME).ifBlank { LanProxyHelper.DEFAULT_USERNAME }
        val lanPassword = last.optString("lanPassword", "")
        val lanMaxConnections =
            last.optInt("lanMaxConnections", LanProxyHelper.MAX_CONNECTIONS).coerceIn(1, LanProxyHelper.MAX_CONNECTIONS)
        val includePackages = parseStringArray(last.optJSONArray("includePackages"))
        val excludePackages = parseStringArray(last.optJSONArray("excludePackages"))
        val customDirect = parseStringArray(last.optJSONArray("customDirectDomains"))
        val customProxy = parseStringArray(last.optJSONArray("customProxyDomains"))
        val customBlock = parseStringArray(last.optJSONArray("customBlockDomains"))
        val rawFakeIpWhitelist = parseStringArray(last.optJSONArray("fakeIpWhitelist"))
        // The saved whitelist is merged with the built-in fake-IP bypass domains before use.
        val fakeIpWhitelist = RouteExclusionHelper.mergeFakeIpBypassDomains(rawFakeIpWhitelist)
        val scenarioRules = parseStringMap(last.optJSONObject("scenarioRules"))
        var singBoxConfigJson: String? = null

        SecureBoxCoreAdapter.ensureRuntimeSetup(applicationContext, false)
        // When the native core is not loaded, singBoxConfigJson stays null and the payload below
        // carries no config.
        if (SecureBoxCoreAdapter.isNativeCoreLoaded()) {
            // The vault key is zeroed in finally, whatever happens while building the config.
            val key = HardwareKeyManager.getOrCreateVaultDek(applicationContext)
            try {
                val uid = RaspNativeHelper.getDeviceIdentifier(applicationContext)
                val data = vaultFile.readBytes()
                if (groupId.isBlank()) {
                    groupId =
                        runCatching {
                            val summary =
                                JSONObject(
                                    SecureBoxCoreAdapter.loadVaultSummary(key, uid, data, "zh-CN"),
                                )
                            // With city routing enabled the group id stays blank; otherwise the
                            // first policy group's slug is used. Any failure reading the summary
                            // also yields a blank id.
                            if (summary.optBoolean("city_routing_enabled")) {
                                ""
                            } else {
                                val policyGroups = summary.optJSONArray("policy_groups")
                                policyGroups
                                    ?.optJSONObject(0)
                                    ?.optString("slug")
                                    .orEmpty()
                            }
                        }.getOrElse { "" }
                }
                singBoxConfigJson =
                    SecureBoxCoreAdapter.buildInMemoryConfigFromVault(
                        key,
                        uid,
                        data,
                        mapOf(
                            "groupId" to groupId,
                            "routingMode" to routingMode,
                            "engineMode" to engineMode,
                            "preferIpv4" to preferIpv4,
                            "mtu" to mtu,
                            "antiAdEnabled" to antiAdEnabled,
                            "killSwitchEnabled" to killSwitchEnabled,
                            "captivePortalBypass" to captivePortalBypass,
                            "tlsFragmentEnabled" to tlsFragmentEnabled,
                            "echEnabled" to echEnabled,
                            "enableLanShare" to enableLanShare,
                            "lanPort" to lanPort,
                            "lanUsername" to lanUsername,
                            "lanPassword" to lanPassword,
                            "lanMaxConnections" to lanMaxConnections,
                            "includePackages" to includePackages,
                            "excludePackages" to excludePackages,
                            "enableProbeInbound" to true,
                            "srsDirPath" to resolvedSrsDirPath,
                            "fakeIpWhitelist" to (fakeIpWhitelist + customDirect).distinct(),
                            "customDirectDomains" to customDirect,
                            "customProxyDomains" to customProxy,
                            "customBlockDomains" to customBlock,
                            "scenarioRules" to scenarioRules,
                        ),
                    )
            } finally {
                key.fill(0)
            }
        }
        val transportPayload =
            SecureBoxCoreAdapter.buildTunnelTransportPayload(
                groupId = groupId,
                routingMode = routingMode,
                engineMode = engineMode,
                preferIpv4 = preferIpv4,
                mtu = mtu,
                fakeIpWhitelist = fakeIpWhitelist,
                customDirectDomains = customDirect,
                customProxyDomains = customProxy,
                customBlockDomains = customBlock,
                scenarioRules = scenarioRules,
                antiAdEnabled = antiAdEnabled,
                killSwitchEnabled = killSwitchEnabled,
                captivePortalBypass = captivePortalBypass,
                tlsFragmentEnabled = tlsFragmentEnabled,
                echEnabled = echEnabled,
                enableLanShare = enableLanShare,
                lanPort = lanPort,
                lanUsername = lanUsername,
                lanPassword = lanPassword,
                lanMaxConnections = lanMaxConnections,
                includePackages = includePackages,
                excludePackages = excludePackages,
                enableProbeInbound = true,
                srsDirPath = resolvedSrsDirPath,
                configJson = singBoxConfigJson,
            )
        // Runs inside the caller's tunnelStartLock, as startTunnelInternal requires.
        return startTunnelInternal(
            optionsJson = transportPayload,
            groupId = groupId,
            routingMode = routingMode,
            engineMode = engineMode,
            preferIpv4 = preferIpv4,
            mtu = mtu,
            killSwitchEnabled = killSwitchEnabled,
            srsDirPath = resolvedSrsDirPath,
        )
    }

    /**
     * Trims each entry and drops empty ones, so [" a ", "  "] becomes ["a"]; a null array gives an
     * empty list.
     */
    private fun parseStringArray(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        val values = ArrayList<String>(array.length())
        for (index in 0 until array.length()) {
            array.optString(index).trim().takeIf { it.isNotEmpty() }?.let(values::add)
        }
        return values
    }

    /**
     * Keeps keys in iteration order, converts values to strings and trims them, and drops blank
     * keys or empty values.
     */
    private fun parseStringMap(obj: JSONObject?): Map<String, String> {
        if (obj == null) return emptyMap()
        val values = LinkedHashMap<String, String>()
        val iterator = obj.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            val value = obj.optString(key).trim()
            if (key.isNotBlank() && value.isNotEmpty()) {
                values[key] = value
            }
        }
        return values
    }

    /**
     * Maps a snapshot network type to its log event; any unknown type is logged as NETWORK_OTHER.
     */
    private fun recordNetworkChange(networkType: String) {
        runtimeLog.record(
            when (networkType) {
                "wifi" -> VpnRuntimeLog.Event.NETWORK_WIFI
                "cellular" -> VpnRuntimeLog.Event.NETWORK_CELLULAR
                "ethernet" -> VpnRuntimeLog.Event.NETWORK_ETHERNET
                "none" -> VpnRuntimeLog.Event.NETWORK_UNAVAILABLE
                else -> VpnRuntimeLog.Event.NETWORK_OTHER
            },
        )
    }

    /**
     * Calls the native core makes back into the service while a tunnel runs.
     */
    private val platformCallbacks = object : SecureBoxCoreAdapter.TunnelPlatformCallbacks {
        override fun autoDetectInterfaceControl(fd: Int): Boolean {
            // protect keeps the core's own socket off the tunnel, so its outbound traffic does not
            // loop back through the VPN.
            return protect(fd)
        }

        override fun findConnectionOwner(
            ipProtocol: Int,
            srcIp: String,
            srcPort: Int,
            destIp: String,
            destPort: Int,
        ): String {
            // Owner lookup needs API 29. It returns {"uid": -1, "package_name": ""} when the
            // lookup is unavailable or fails, and the first package when several share the uid.
            var uid = -1
            var packageName = ""
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                runCatching {
                    val cm = getSystemService(ConnectivityManager::class.java)
                    uid = cm?.getConnectionOwnerUid(
                        ipProtocol,
                        InetSocketAddress(srcIp, srcPort),
                        InetSocketAddress(destIp, destPort)
                    ) ?: -1
                    if (uid != -1) {
                        runCatching {
                            packageName = packageManager.getPackagesForUid(uid)?.firstOrNull() ?: ""
                        }
                    }
                }
            }
            return JSONObject().apply {
                put("uid", uid)
                put("package_name", packageName)
            }.toString()
        }

        override fun getInterfacesJson(): String {
            // An empty JSON array when the network monitor is not set up.
            return networkMonitor?.interfacesJson() ?: "[]"
        }

        override fun onStatusUpdate(statusJson: String) {
            // The push time is recorded before parsing, so even an unparsable push keeps the
            // monitor loop from pulling; it uses the same elapsedRealtime clock as the loop.
            lastNativePushAtMs = SystemClock.elapsedRealtime()
            runCatching {
                val json = JSONObject(statusJson)
                val uplink = json.optLong("uplink_total", lastUplinkTotal)
                val downlink = json.optLong("downlink_total", lastDownlinkTotal)
                val conns = json.optInt("connections_out", 0)
                val direct = json.optLong("direct_hits", lastDirectHits)
                val proxy = json.optLong("proxy_hits", lastProxyHits)
                val block = json.optLong("block_hits", lastBlockHits)
                val lan = json.optInt("lan_connections", lastLanConnections)
                val maxConn = json.optInt("lan_max_connections", currentLanMaxConnections)
                processTrafficSample(uplink, downlink, conns, direct, proxy, block, lan, maxConn)
            }
        }

        override fun openTun(optionsJson: String): Int {
            // The core asks for the TUN here and gets -1 when it cannot be established.
            return establishTunInterface(optionsJson)
        }

        override fun onServiceStopped(reason: String) {
            // Stops reported during a reload come from the replaced core instance and are ignored;
            // other stops are logged and passed to CoreServiceRecovery on the IO scope.
            if (isReloading) return
            runtimeLog.record(VpnRuntimeLog.Event.CORE_STOPPED)
            serviceScope.launch {
                CoreServiceRecovery.handleCoreStopped(
                    appContext = applicationContext,
                    scope = serviceScope,
                    stopSelf = { stopServiceWithReason(reason); stopSelf() },
                    isReloading = { isReloading },
                    reason = reason
                )
            }
        }
    }
}
