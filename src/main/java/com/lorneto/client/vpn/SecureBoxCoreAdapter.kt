/*
 * Wraps the Securebox native calls in one Kotlin object and keeps most of them harmless when the
 * core does not answer. ensureRuntimeSetup must run first: it stores the application context that
 * the log flush and the platform bridge later use for files, connectivity and Wi-Fi. Most calls go
 * through whenLoaded and become no-ops when coreVersion gives nothing. Tunnel start and reload
 * turn the option map into TunnelOptions and wrap the service's callbacks in a PlatformBridge.
 * They track a running tunnel in tunnelRunning, which stopTunnel and the bridge's onServiceStopped
 * clear.
 */
package com.lorneto.client.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.DnsResolver
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.CancellationSignal
import android.util.Base64
import com.lorneto.client.system.LanProxyHelper
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import net.lorneto.core.securebox.PlatformBridge
import net.lorneto.core.securebox.Securebox
import net.lorneto.core.securebox.TunnelOptions
import org.json.JSONArray
import org.json.JSONObject

/** Kotlin face of the native core: runtime set-up, tunnel control, vault and config building. */
object SecureBoxCoreAdapter {
    /** What the core needs from the VPN service while a tunnel runs. */
    interface TunnelPlatformCallbacks {
        /**
         * A false return makes the bridge's autoDetectInterfaceControl throw, because the core's
         * version of that method returns nothing.
         */
        fun autoDetectInterfaceControl(fd: Int): Boolean
        fun findConnectionOwner(ipProtocol: Int, srcIp: String, srcPort: Int, destIp: String, destPort: Int): String
        fun getInterfacesJson(): String
        fun onStatusUpdate(statusJson: String)
        /**
         * The int returned here is passed to the core unchanged by the bridge.
         */
        fun openTun(optionsJson: String): Int
        /**
         * By the time this runs, the bridge has already cleared tunnelRunning.
         */
        fun onServiceStopped(reason: String)
    }

    /**
     * Set by ensureRuntimeSetup and never cleared. Until then it is null, and the log flush does
     * nothing, Wi-Fi state reports empty values, and the connectivity lookups give null.
     */
    @Volatile private var appContext: Context? = null
    /**
     * Volatile, so the unlocked fast-path check in ensureRuntimeSetup sees a true that another
     * thread wrote under the lock.
     */
    @Volatile private var runtimeReady = false
    /**
     * Decides whether reloadTunnelWithConfigOrVault starts or reloads. It is set by a successful
     * start or reload and cleared by stopTunnel and the bridge's onServiceStopped.
     */
    @Volatile private var tunnelRunning = false
    private val setupLock = Any()

    /** Sets the core's runtime up once, in the app's own directories. */
    fun ensureRuntimeSetup(context: Context, debug: Boolean) {
        // Once set up, calls return here without taking the lock.
        if (runtimeReady) return
        synchronized(setupLock) {
            // Checked again under the lock, so two racing callers set up only once. When the core
            // is absent, nothing is recorded, appContext included, and a later call tries again.
            if (runtimeReady || !isNativeCoreLoaded()) return
            // Storing the application context keeps a short-lived Activity or Service from being
            // held by this object; context is the fallback when that is null.
            val app = context.applicationContext ?: context
            appContext = app
            // The second path, the no-backup securebox directory, is also where flushLoggingBuffer
            // writes.
            Securebox.setupRuntime(
                File(app.filesDir, "securebox").absolutePath,
                File(app.noBackupFilesDir, "securebox").absolutePath,
                app.cacheDir.absolutePath,
                debug,
            )
            // Set only after setupRuntime returns. If setupRuntime throws, the flag stays false
            // and the exception reaches the caller.
            runtimeReady = true
        }
    }

    fun isRuntimeInitialized(): Boolean = runtimeReady

    /** True only when the native core answers; false, never a throw, when it is absent. */
    fun isNativeCoreLoaded(): Boolean =
        try {
            // Each call asks the core for its version, so every whenLoaded check costs one native
            // call. A null or blank version counts as not loaded, and any Throwable,
            // UnsatisfiedLinkError included, gives false.
            !Securebox.coreVersion().isNullOrBlank()
        } catch (t: Throwable) {
            false
        }

    /**
     * When the core is absent, the wrapped call is silently skipped and the function returns Unit.
     */
    private inline fun whenLoaded(block: () -> Unit) {
        if (isNativeCoreLoaded()) block()
    }

    fun configureMemoryBudget(heapLimitBytes: Long, gcPercent: Int) = whenLoaded { Securebox.configureMemoryBudget(heapLimitBytes, gcPercent) }

    fun freeOSMemory() = whenLoaded { Securebox.freeOSMemory() }

    fun clearEWMAState() = whenLoaded { Securebox.clearEWMAState() }

    fun pauseTunnel() = whenLoaded { Securebox.pauseTunnel() }

    fun wakeTunnelNow() = whenLoaded { Securebox.wakeTunnelNow() }

    fun recordScreenState(interactive: Boolean) = whenLoaded { Securebox.recordScreenState(interactive) }

    fun resetTunnelNetwork() = whenLoaded { Securebox.resetTunnelNetwork() }

    fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isMetered: Boolean) =
        whenLoaded { Securebox.updateDefaultInterface(interfaceName, interfaceIndex, isMetered, false) }

    /**
     * tunnelRunning is cleared before the native stop, so it reads false even if
     * Securebox.stopTunnel throws.
     */
    fun stopTunnel() = whenLoaded {
        tunnelRunning = false
        Securebox.stopTunnel()
    }

    /**
     * Returns null, not an empty string, when the core is absent.
     */
    fun getTrafficStatusJson(): String? = if (isNativeCoreLoaded()) Securebox.getTrafficStatusJSON() else null

    /** URL test of one outbound of the running config: {"group":…,"rttMs":…}, -1 when untested. */
    fun urlTestActiveGroup(group: String): String {
        // A failing native test gives -1, as does an absent core. Example: an untested group
        // "proxy" yields {"group":"proxy","rttMs":-1}.
        val rtt = if (isNativeCoreLoaded()) runCatching { Securebox.urlTestGroup(group) }.getOrDefault(-1) else -1
        return JSONObject().put("group", group).put("rttMs", rtt).toString()
    }

    /**
     * An absent core and a null result both give "[]".
     */
    fun getSanitizedLogs(limit: Int): String = if (isNativeCoreLoaded()) Securebox.getSanitizedLogs(limit) ?: "[]" else "[]"

    /**
     * These two call the core without the isNativeCoreLoaded check that the other queries use.
     */
    fun runTunnelDiagnostics(optionsJson: String): String = Securebox.runTunnelDiagnosticsJSON(optionsJson)

    fun runUnlockCheck(servicesJson: String): String = Securebox.runUnlockCheckJSON(servicesJson)

    /** Writes the core's recent log lines to its working directory, so the buffer can be dropped. */
    fun flushLoggingBuffer() {
        // Returns quietly before ensureRuntimeSetup has run, since the target directory comes from
        // the stored context.
        val context = appContext ?: return
        if (!isNativeCoreLoaded()) return
        runCatching {
            // Uses limit 500 and the same no-backup securebox directory given to setupRuntime.
            // runCatching swallows I/O and native errors, so a flush never throws.
            File(File(context.noBackupFilesDir, "securebox"), "core-log.json").writeText(Securebox.getSanitizedLogs(500) ?: "[]")
        }
    }

    /** The vault's summary; group names and descriptions in the given locale ("zh…" or English). */
    fun loadVaultSummary(key: ByteArray, uid: String, data: ByteArray, locale: String): String {
        // The key goes to the core as Base64 without line breaks, and the uid as UTF-8 bytes.
        val summary = JSONObject(Securebox.loadVaultSummary(data, keyB64(key), uid.toByteArray(Charsets.UTF_8), ""))
        // Example: "zh-CN" selects the _zh fields, while "en-US" or "fr" select _en.
        val suffix = if (locale.startsWith("zh")) "_zh" else "_en"
        // A summary without policy_groups yields an empty array, so the loop does nothing.
        val groups = summary.optJSONArray("policy_groups") ?: JSONArray()
        for (i in 0 until groups.length()) {
            val group = groups.getJSONObject(i)
            // Overwrites name and description with the localized fields. A missing field becomes
            // "" through optString, and the suffixed fields stay in the object.
            group.put("name", group.optString("name$suffix")).put("description", group.optString("description$suffix"))
        }
        return summary.toString()
    }

    /**
     * Same key and uid encoding as loadVaultSummary. Options go through tunnelOptions, so missing
     * keys take its defaults.
     */
    fun buildInMemoryConfigFromVault(key: ByteArray, uid: String, data: ByteArray, options: Map<String, Any?>): String =
        Securebox.buildInMemoryConfigFromVault(data, keyB64(key), uid.toByteArray(Charsets.UTF_8), tunnelOptions(options))

    /** The options JSON that MyNetVpnService.startTunnelInternal reads, with the core config. */
    fun buildTunnelTransportPayload(
        groupId: String,
        routingMode: String,
        engineMode: String,
        preferIpv4: Boolean,
        mtu: Int,
        fakeIpWhitelist: List<String>,
        customDirectDomains: List<String>,
        customProxyDomains: List<String>,
        customBlockDomains: List<String>,
        scenarioRules: Map<String, String>,
        antiAdEnabled: Boolean,
        killSwitchEnabled: Boolean,
        captivePortalBypass: Boolean,
        tlsFragmentEnabled: Boolean,
        echEnabled: Boolean,
        enableLanShare: Boolean,
        lanPort: Int,
        lanUsername: String,
        lanPassword: String,
        lanMaxConnections: Int,
        includePackages: List<String>,
        excludePackages: List<String>,
        enableProbeInbound: Boolean,
        srsDirPath: String,
        configJson: String?,
    ): String =
        JSONObject()
            .put("groupId", groupId)
            .put("routingMode", routingMode)
            .put("engineMode", engineMode)
            .put("preferIpv4", preferIpv4)
            .put("mtu", mtu)
            .put("fakeIpWhitelist", JSONArray(fakeIpWhitelist))
            .put("customDirectDomains", JSONArray(customDirectDomains))
            .put("customProxyDomains", JSONArray(customProxyDomains))
            .put("customBlockDomains", JSONArray(customBlockDomains))
            .put("scenarioRules", JSONObject(scenarioRules))
            .put("antiAdEnabled", antiAdEnabled)
            .put("killSwitchEnabled", killSwitchEnabled)
            .put("captivePortalBypass", captivePortalBypass)
            .put("tlsFragmentEnabled", tlsFragmentEnabled)
            .put("echEnabled", echEnabled)
            .put("enableLanShare", enableLanShare)
            .put("lanPort", lanPort)
            .put("lanUsername", lanUsername)
            .put("lanPassword", lanPassword)
            .put("lanMaxConnections", lanMaxConnections)
            .put("includePackages", JSONArray(includePackages))
            .put("excludePackages", JSONArray(excludePackages))
            .put("enableProbeInbound", enableProbeInbound)
            .put("srsDirPath", srsDirPath)
            .put("singBoxConfigJson", configJson ?: "")
            .toString()

    /** Starts the core with a config; true when it runs, false (never a throw) otherwise. */
    fun startTunnelWithConfigJson(configJson: String, options: Map<String, Any?>, callbacks: TunnelPlatformCallbacks): Boolean =
        runCatching {
            // Options are converted and the bridge built before the native start. tunnelRunning is
            // set only if the start returns without throwing, and any exception becomes false.
            Securebox.startTunnelWithConfigJSON(configJson, tunnelOptions(options), platformBridge(callbacks))
            tunnelRunning = true
        }.isSuccess

    /**
     * Reloads the running core with a config, or else with the vault; starts it when none runs.
     * [beforeReload] runs first. True on success, false (never a throw) otherwise.
     */
    fun reloadTunnelWithConfigOrVault(
        configJson: String?,
        vaultData: ByteArray?,
        vaultKey: ByteArray?,
        uid: String?,
        options: Map<String, Any?>,
        callbacks: TunnelPlatformCallbacks,
        beforeReload: () -> Unit,
    ): Boolean =
        runCatching {
            // beforeReload runs inside runCatching, so an exception there also yields false and
            // skips the rest.
            beforeReload()
            val tunnelOptions = tunnelOptions(options)
            // A blank config counts as absent. Example: configJson "  " with tunnelRunning true
            // takes the vault branch.
            val config = configJson?.takeIf { it.isNotBlank() }
            if (!tunnelRunning) {
                // Starting from the vault needs vaultKey and vaultData. A null one throws at !!,
                // and runCatching turns that into false.
                val startConfig = config ?: buildInMemoryConfigFromVault(vaultKey!!, uid.orEmpty(), vaultData!!, options)
                Securebox.startTunnelWithConfigJSON(startConfig, tunnelOptions, platformBridge(callbacks))
            } else if (config != null) {
                // A running tunnel reloads in place with the converted options; no new bridge is
                // built.
                Securebox.reloadTunnelWithConfigJSON(config, tunnelOptions)
            } else {
                Securebox.reloadTunnelFromVault(vaultData!!, keyB64(vaultKey!!), uid.orEmpty().toByteArray(Charsets.UTF_8), tunnelOptions)
            }
            // The core reports the replaced instance as stopped during a reload.
            tunnelRunning = true
        }.isSuccess

    /**
     * NO_WRAP yields one line with no newline characters.
     */
    private fun keyB64(key: ByteArray): String = Base64.encodeToString(key, Base64.NO_WRAP)

    /**
     * Non-list values, null included, give "[]". Each element becomes its toString, so [1, null]
     * yields ["1","null"].
     */
    private fun stringList(value: Any?): String = JSONArray((value as? List<*>)?.map { it.toString() } ?: emptyList<String>()).toString()

    /** The runtime option map (MyNetVpnService's keys) as the core's TunnelOptions. */
    private fun tunnelOptions(options: Map<String, Any?>): TunnelOptions =
        TunnelOptions().apply {
            // The keys match buildTunnelTransportPayload's JSON keys, with groupId stored as
            // groupSlug.
            groupSlug = options["groupId"]?.toString().orEmpty()
            routingMode = options["routingMode"]?.toString() ?: "smart"
            engineMode = options["engineMode"]?.toString() ?: "smart"
            // Numbers fall back when missing or of the wrong type. For example, mtu given as the
            // string "1400" fails the Number cast and takes MyNetVpnService.DEFAULT_MTU.
            mtu = (options["mtu"] as? Number)?.toInt() ?: MyNetVpnService.DEFAULT_MTU
            // preferIpv4 and enableProbeInbound default to true when absent or not a Boolean. The
            // other flags need an explicit true, so the string "true" counts as false.
            preferIPv4 = options["preferIpv4"] as? Boolean ?: true
            enableAntiAd = options["antiAdEnabled"] == true
            enableTLSFragment = options["tlsFragmentEnabled"] == true
            enableECH = options["echEnabled"] == true
            enableKillSwitch = options["killSwitchEnabled"] == true
            enableLANShare = options["enableLanShare"] == true
            lanPort = (options["lanPort"] as? Number)?.toInt() ?: LanProxyHelper.DEFAULT_PORT
            lanUsername = options["lanUsername"]?.toString().orEmpty()
            lanPassword = options["lanPassword"]?.toString().orEmpty()
            lanMaxConnections = (options["lanMaxConnections"] as? Number)?.toInt() ?: LanProxyHelper.MAX_CONNECTIONS
            srsBaseDir = options["srsDirPath"]?.toString().orEmpty()
            customDirectDomainsJSON = stringList(options["customDirectDomains"])
            customProxyDomainsJSON = stringList(options["customProxyDomains"])
            customBlockDomainsJSON = stringList(options["customBlockDomains"])
            // Keys are converted with toString, and a non-map value gives {}.
            scenarioRulesJSON = JSONObject((options["scenarioRules"] as? Map<*, *>)?.mapKeys { it.key.toString() } ?: emptyMap<String, Any?>()).toString()
            includePackagesJSON = stringList(options["includePackages"])
            excludePackagesJSON = stringList(options["excludePackages"])
            enableProbeInbound = options["enableProbeInbound"] as? Boolean ?: true
        }

    /** The core's PlatformBridge: the service's callbacks, and the device for the rest. */
    private fun platformBridge(callbacks: TunnelPlatformCallbacks): PlatformBridge =
        object : PlatformBridge {
            // The registered default-network callback, kept so closeDefaultInterfaceMonitor can
            // unregister it. Each bridge object has its own.
            private var monitor: ConnectivityManager.NetworkCallback? = null

            // Looked up on every access, so it follows appContext and is null before
            // ensureRuntimeSetup.
            private val connectivity: ConnectivityManager?
                get() = appContext?.getSystemService(ConnectivityManager::class.java)

            override fun openTun(optionsJSON: String): Int = callbacks.openTun(optionsJSON)

            override fun getInterfacesJSON(): String = callbacks.getInterfacesJson()

            override fun readWIFIStateJSON(): String {
                @Suppress("DEPRECATION")
                val info = appContext?.applicationContext?.getSystemService(WifiManager::class.java)?.connectionInfo
                return JSONObject()
                    .put("ssid", info?.ssid?.removeSurrounding("\"").orEmpty())
                    .put("bssid", info?.bssid.orEmpty())
                    .toString()
            }

            override fun autoDetectInterfaceControl(fd: Int) {
                // Failure is signalled by throwing IllegalStateException through check.
                check(callbacks.autoDetectInterfaceControl(fd)) { "protect($fd) failed" }
            }

            override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

            override fun findConnectionOwner(
                ipProtocol: Int,
                sourceAddress: String,
                sourcePort: Int,
                destinationAddress: String,
                destinationPort: Int,
            ): String = callbacks.findConnectionOwner(ipProtocol, sourceAddress, sourcePort, destinationAddress, destinationPort)

            /** Tells the core the default network's interface whenever it changes. */
            override fun startDefaultInterfaceMonitor() {
                // Without a context, no monitor is registered and monitor stays null.
                val cm = connectivity ?: return
                val callback =
                    object : ConnectivityManager.NetworkCallback() {
                        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                            // Link updates without an interface name are ignored.
                            val name = linkProperties.interfaceName ?: return
                            // The index is 0 when no interface has that name or getByName throws.
                            val index = runCatching { java.net.NetworkInterface.getByName(name)?.index ?: 0 }.getOrDefault(0)
                            // metered is true only when capabilities are known and lack
                            // NOT_METERED; null capabilities count as unmetered.
                            val metered = cm.getNetworkCapabilities(network)
                                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == false
                            Securebox.updateDefaultInterface(name, index, metered, false)
                        }
                    }
                // A failed registration is swallowed and leaves monitor as it was.
                runCatching { cm.registerDefaultNetworkCallback(callback) }.onSuccess { monitor = callback }
            }

            override fun closeDefaultInterfaceMonitor() {
                // Unregister errors are ignored and monitor is cleared either way, so a second
                // close does nothing.
                monitor?.let { callback -> runCatching { connectivity?.unregisterNetworkCallback(callback) } }
                monitor = null
            }

            /** Android gives apps no resolver cache to flush; the system's cache follows the network. */
            override fun clearDNSCache() = Unit

            /** Sends a raw DNS query through the default network's resolver and returns the answer. */
            override fun exchangeLocalDNS(message: ByteArray): ByteArray {
                // activeNetwork may be null, and DnsResolver then queries on the default network.
                val network = connectivity?.activeNetwork
                // The latch turns the callback API into a blocking call. answer and failure are
                // written on the executor thread and read after await, and the latch orders those
                // writes before the reads.
                val latch = CountDownLatch(1)
                var answer: ByteArray? = null
                var failure: Throwable? = null
                // A fresh single-thread executor runs each query's callback and is shut down in
                // finally.
                val executor = Executors.newSingleThreadExecutor()
                try {
                    DnsResolver.getInstance().rawQuery(
                        network,
                        message,
                        DnsResolver.FLAG_EMPTY,
                        executor,
                        CancellationSignal(),
                        object : DnsResolver.Callback<ByteArray> {
                            override fun onAnswer(result: ByteArray, rcode: Int) {
                                answer = result
                                latch.countDown()
                            }

                            override fun onError(error: DnsResolver.DnsException) {
                                failure = error
                                latch.countDown()
                            }
                        },
                    )
                    // Waits at most 5 seconds. On timeout, check throws IllegalStateException,
                    // which reaches the core as the failure.
                    check(latch.await(5, TimeUnit.SECONDS)) { "DNS query timed out" }
                } finally {
                    executor.shutdown()
                }
                // A resolver error is rethrown to the core as its DnsException.
                failure?.let { throw it }
                return answer!!
            }

            override fun onServiceStopped(reason: String) {
                // Cleared before the service is told, so tunnelRunning already reads false inside
                // callbacks.onServiceStopped.
                tunnelRunning = false
                callbacks.onServiceStopped(reason)
            }

            override fun onStatusUpdate(statusJSON: String) = callbacks.onStatusUpdate(statusJSON)
        }
}
