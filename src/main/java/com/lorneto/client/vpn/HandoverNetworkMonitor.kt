/*
 * Tracks the device's non-VPN internet networks through ConnectivityManager callbacks and reports
 * the chosen underlying network, with its interface and path details, to a Listener. start
 * registers a callback for every internet, non-VPN network. It also registers either a
 * best-matching validated-network callback on its own HandlerThread (Android S and later) or, as a
 * fallback, a default-network callback. The callbacks funnel into evaluateAndDispatch, which under
 * the instance lock picks a network, builds a NetworkSnapshot and an UnderlyingPath, and
 * classifies the change with compareUnderlyingPaths. It notifies the listener unless nothing
 * differs from lastSnapshot and lastPath. refreshDefaultInterface clears that state to force a
 * report, stop unregisters whatever start registered, and interfacesJson separately lists the
 * current physical interfaces.
 */
@file:JvmName("HandoverPaths")

package com.lorneto.client.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import com.lorneto.client.system.PrivateDnsDetector
import java.net.NetworkInterface
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Watches Android's physical (non-VPN) internet networks and reports the best
 * underlying network to the listener whenever its snapshot or path changes.
 */
class HandoverNetworkMonitor(
    private val context: Context,
    private val listener: Listener,
) {
    /**
     * Called from evaluateAndDispatch while the monitor's lock is held, on whichever thread
     * delivered the triggering callback, or on the caller's thread for start and
     * refreshDefaultInterface.
     */
    interface Listener {
        fun onUnderlyingNetworkChanged(
            snapshot: NetworkSnapshot,
            change: PathChange,
        )
    }

    /**
     * Compared by equality to suppress duplicate reports; with no network, networkType is "none",
     * interfaceName is empty and interfaceIndex is -1.
     */
    data class NetworkSnapshot(
        val network: Network?,
        val networkType: String,
        val captivePortal: Boolean,
        val privateDnsActive: Boolean,
        val privateDnsServer: String?,
        val interfaceName: String,
        val interfaceIndex: Int,
        val isMetered: Boolean = false,
    )

    /**
     * NONE is only reported alongside a changed snapshot, since an equal snapshot with NONE is not
     * dispatched.
     */
    enum class PathChange {
        NONE,
        UPDATE_INTERFACE,
        /** Same network, but its addresses, routes or DNS servers changed. */
        RESET_SAME_INTERFACE,
    }

    /**
     * Built only for interfaces with an index above zero; mtu is 0 when it cannot be read.
     */
    data class PhysicalInterface(
        val name: String,
        val index: Int,
        val mtu: Int = 0,
    )

    private val connectivityManager = context.getSystemService(
        Context.CONNECTIVITY_SERVICE,
    ) as ConnectivityManager

    /**
     * Gate checked first by evaluateAndDispatch; true only while at least one callback
     * registration succeeded.
     */
    @Volatile private var registered = false
    /**
     * These two flags record which registrations succeeded, so stop unregisters only those.
     */
    private var physicalCallbackRegistered = false
    private var defaultCallbackRegistered = false
    /**
     * Thread and callback are set together and only when registerPhysicalSelection succeeds; the
     * callback's identity lets stale selection callbacks ignore their events.
     */
    private var physicalSelectionThread: HandlerThread? = null
    private var physicalSelectionCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Latest network from the best-matching callback, and the first choice in
     * findBestPhysicalNetwork; volatile because currentSnapshot reads it without the lock.
     */
    @Volatile private var selectedPhysicalNetwork: Network? = null
    /**
     * Last reported state; a null lastSnapshot makes the next evaluation report UPDATE_INTERFACE
     * unconditionally.
     */
    private var lastSnapshot: NetworkSnapshot? = null
    private var lastPath: UnderlyingPath? = null

    /**
     * Fires for every matching network, not only the chosen one; evaluateAndDispatch re-picks the
     * best, so an event on a secondary network can still yield a snapshot of the selected one.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = evaluateAndDispatch(network)
        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) = evaluateAndDispatch(network, changedCapabilities = capabilities)

        override fun onLinkPropertiesChanged(
            network: Network,
            properties: LinkProperties,
        ) = evaluateAndDispatch(network, changedProperties = properties)

        // The lost network is passed as excluded, so neither the selected, active nor scanned
        // network can be that one.
        override fun onLost(network: Network) =
            evaluateAndDispatch(null, lostNetwork = network)
    }

    /**
     * Registered only when the best-matching selection could not be registered; it has no onLost,
     * so loss is seen through networkCallback.
     */
    private val defaultNetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) =
            evaluateAndDispatch(network, fromDefault = true)

        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) = evaluateAndDispatch(
            changedNetwork = network,
            changedCapabilities = capabilities,
            fromDefault = true,
        )
    }

    @Synchronized
    fun start() {
        if (registered) return
        val physicalRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        physicalCallbackRegistered = runCatching {
            connectivityManager.registerNetworkCallback(
                physicalRequest,
                networkCallback,
            )
        }.isSuccess
        // On Android S and later a successful best-matching registration replaces the default
        // callback; otherwise the default callback is the fallback.
        if (!registerPhysicalSelection()) {
            defaultCallbackRegistered = runCatching {
                connectivityManager.registerDefaultNetworkCallback(defaultNetworkCallback)
            }.isSuccess
        }
        // If every registration failed, registered stays false and the refresh below dispatches
        // nothing.
        registered = physicalCallbackRegistered ||
            defaultCallbackRegistered ||
            physicalSelectionCallback != null
        // Produces the initial report, because the cleared state forces UPDATE_INTERFACE.
        refreshDefaultInterface()
    }

    @Synchronized
    fun stop() {
        if (!registered) return
        // Cleared first, so callbacks arriving during teardown return early in
        // evaluateAndDispatch.
        registered = false
        if (physicalCallbackRegistered) {
            runCatching { connectivityManager.unregisterNetworkCallback(networkCallback) }
        }
        if (defaultCallbackRegistered) {
            runCatching { connectivityManager.unregisterNetworkCallback(defaultNetworkCallback) }
        }
        physicalSelectionCallback?.let { callback ->
            runCatching { connectivityManager.unregisterNetworkCallback(callback) }
        }
        // quitSafely lets already queued selection callbacks run; they then find
        // physicalSelectionCallback null and ignore the event.
        physicalSelectionThread?.quitSafely()
        physicalSelectionThread = null
        physicalSelectionCallback = null
        selectedPhysicalNetwork = null
        physicalCallbackRegistered = false
        defaultCallbackRegistered = false
    }

    @Synchronized
    fun refreshDefaultInterface() {
        // Clearing both makes the following evaluation report UPDATE_INTERFACE even if nothing
        // changed.
        lastSnapshot = null
        lastPath = null
        evaluateAndDispatch(null)
    }

    /**
     * Not synchronized and without side effects: it neither updates lastSnapshot nor notifies the
     * listener.
     */
    fun currentSnapshot(): NetworkSnapshot {
        val network = findBestPhysicalNetwork(null)
        val capabilities = network?.let {
            runCatching { connectivityManager.getNetworkCapabilities(it) }.getOrNull()
        }
        val iface = network?.let { physicalInterface(connectivityManager.getLinkProperties(it)?.interfaceName) }
        return snapshot(network, capabilities, iface)
    }

    @Throws(JSONException::class)
    internal fun interfacesJson(): String {
        val array = JSONArray()
        val seen = HashSet<Int>()
        // Only networks with capabilities, link properties and a resolvable interface index are
        // listed.
        for (network in connectivityManager.allNetworks) {
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: continue
            if (!isPhysicalInternet(capabilities)) continue
            val properties = connectivityManager.getLinkProperties(network) ?: continue
            val iface = physicalInterface(properties.interfaceName) ?: continue
            val item = JSONObject()
            item.put("name", iface.name)
            item.put("index", iface.index)
            item.put("mtu", iface.mtu)
            item.put("flags", 1)
            // Transport is encoded numerically: wifi 0, cellular 1, ethernet 2, anything else 3.
            item.put("type", when (classifyTransport(capabilities)) {
                "wifi" -> 0
                "cellular" -> 1
                "ethernet" -> 2
                else -> 3
            })
            // The scope suffix is dropped, so "fe80::1%wlan0" with prefix 64 becomes "fe80::1/64".
            val addresses = properties.linkAddresses.mapNotNull {
                it.address.hostAddress?.substringBefore('%')?.let { address -> "$address/${it.prefixLength}" }
            }
            item.put("addresses", JSONArray(addresses))
            val dns = properties.dnsServers.mapNotNull { it.hostAddress }
            item.put("dns_server", JSONArray(dns))
            // Metered unless the network explicitly has NOT_METERED.
            item.put("metered", !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
            // Publish one entry per interface index; the first network seen wins.
            if (seen.add(iface.index)) array.put(item)
        }
        return array.toString()
    }

    @Synchronized
    private fun evaluateAndDispatch(
        changedNetwork: Network?,
        changedCapabilities: NetworkCapabilities? = null,
        changedProperties: LinkProperties? = null,
        fromDefault: Boolean = false,
        lostNetwork: Network? = null,
    ) {
        if (!registered) return

        // Lost events pass a null preferred network plus the excluded one, so selection falls back
        // to the active network or a scan.
        val bestNetwork = findBestPhysicalNetwork(
            preferredNetwork = changedNetwork,
            fromDefault = fromDefault,
            excludedNetwork = lostNetwork,
        )

        // When the event concerns the chosen network, the values delivered with it are used
        // instead of querying again.
        val networkCapabilities = when {
            bestNetwork == changedNetwork && changedCapabilities != null -> changedCapabilities
            bestNetwork != null -> runCatching { connectivityManager.getNetworkCapabilities(bestNetwork) }.getOrNull()
            else -> null
        }
        val properties = when {
            bestNetwork == changedNetwork && changedProperties != null -> changedProperties
            bestNetwork != null -> connectivityManager.getLinkProperties(bestNetwork)
            else -> null
        }
        val path =
            // The cached path is reused only when no link properties are known
            // for the same network; known properties always rebuild it.
            if (bestNetwork == null) {
                null
            } else if (properties == null && lastPath?.handle == bestNetwork.networkHandle) {
                lastPath
            } else {
                UnderlyingPath(
                    handle = bestNetwork.networkHandle,
                    iface = physicalInterface(properties?.interfaceName),
                    addresses = properties?.linkAddresses
                        ?.mapTo(mutableSetOf()) { "${it.address.hostAddress}/${it.prefixLength}" }
                        .orEmpty(),
                    routes = properties?.routes
                        ?.mapTo(mutableSetOf()) { "${it.destination} via ${it.gateway?.hostAddress.orEmpty()}" }
                        .orEmpty(),
                    dnsServers = properties?.dnsServers
                        ?.mapNotNullTo(mutableSetOf()) { it.hostAddress }
                        .orEmpty(),
                )
            }

        val snapshot = snapshot(bestNetwork, networkCapabilities, path?.iface)
        // The first report after start or refresh is always UPDATE_INTERFACE, whatever the path
        // comparison would say.
        val change = when {
            lastSnapshot == null -> PathChange.UPDATE_INTERFACE
            else -> compareUnderlyingPaths(lastPath, path)
        }
        // A private DNS change alone alters the snapshot, so it is dispatched even when the path
        // change is NONE.
        if (snapshot == lastSnapshot && change == PathChange.NONE) return
        lastSnapshot = snapshot
        lastPath = path
        listener.onUnderlyingNetworkChanged(snapshot, change)
    }

    private fun findBestPhysicalNetwork(
        preferredNetwork: Network?,
        fromDefault: Boolean = false,
        excludedNetwork: Network? = null,
    ): Network? {
        // The best-matching selection wins unless it is the network just lost.
        selectedPhysicalNetwork?.takeIf { it != excludedNetwork }?.let { return it }
        // From the default callback, the delivered network is trusted before asking for
        // activeNetwork.
        if (fromDefault && preferredNetwork != null) {
            val capabilities = connectivityManager.getNetworkCapabilities(preferredNetwork)
            if (isPhysicalInternet(capabilities)) return preferredNetwork
        }
        // An active network that is a VPN fails the NOT_VPN check and falls through.
        val activeNetwork = connectivityManager.activeNetwork
        if (activeNetwork != null && activeNetwork != excludedNetwork) {
            val activeCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            if (isPhysicalInternet(activeCapabilities)) return activeNetwork
        }
        if (preferredNetwork != null) {
            val capabilities = connectivityManager.getNetworkCapabilities(preferredNetwork)
            if (isPhysicalInternet(capabilities)) return preferredNetwork
        }

        // Scan order matters: with [cellular, Wi-Fi], cellular is kept as found, then Wi-Fi is
        // returned.
        var found: Network? = null
        for (network in connectivityManager.allNetworks) {
            if (network == excludedNetwork) continue
            val capabilities = runCatching {
                connectivityManager.getNetworkCapabilities(network)
            }.getOrNull() ?: continue
            if (isPhysicalInternet(capabilities)) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                ) {
                    return network
                }
                if (found == null) {
                    // Any other physical transport is only a fallback;
                    // Wi-Fi and Ethernet are preferred.
                    found = network
                }
            }
        }
        return found
    }

    private fun isPhysicalInternet(capabilities: NetworkCapabilities?): Boolean {
        return capabilities != null &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    }

    private fun physicalInterface(name: String?): PhysicalInterface? {
        if (name == null) return null
        return runCatching {
            // An unknown interface name yields null rather than an exception.
            val iface = NetworkInterface.getByName(name) ?: return@runCatching null
            val index = iface.index
            val mtu = runCatching { iface.mtu }.getOrDefault(0)
            if (index > 0) PhysicalInterface(name, index, mtu) else null
        }.getOrNull()
    }

    private fun registerPhysicalSelection(): Boolean {
        // registerBestMatchingNetworkCallback needs Android S; earlier versions report failure so
        // start uses the default callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        // Unlike the other requests, this one also requires VALIDATED.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = update(
                network,
                capabilities = null,
                properties = null,
            )

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) = update(network, capabilities, properties = null)

            override fun onLinkPropertiesChanged(
                network: Network,
                properties: LinkProperties,
            ) = update(network, capabilities = null, properties = properties)

            override fun onLost(network: Network) {
                synchronized(this@HandoverNetworkMonitor) {
                    // Only a loss of the currently selected network, reported by the live
                    // callback, clears the selection.
                    if (physicalSelectionCallback !== this || selectedPhysicalNetwork != network) {
                        return
                    }
                    selectedPhysicalNetwork = null
                    // The lost network is excluded, so the fallback selection cannot pick it
                    // again.
                    evaluateAndDispatch(null, lostNetwork = network)
                }
            }

            private fun update(
                network: Network,
                capabilities: NetworkCapabilities?,
                properties: LinkProperties?,
            ) {
                synchronized(this@HandoverNetworkMonitor) {
                    // A stale or unregistering callback must not replace the
                    // selected link.
                    if (physicalSelectionCallback !== this) return
                    // Set before evaluation so findBestPhysicalNetwork returns this network first.
                    selectedPhysicalNetwork = network
                    evaluateAndDispatch(
                        changedNetwork = network,
                        changedCapabilities = capabilities,
                        changedProperties = properties,
                    )
                }
            }
        }
        // The selection callbacks run on this thread and take the monitor lock themselves.
        val thread = HandlerThread("MyNetPhysicalDefault").apply { start() }
        val callbackRegistered = runCatching {
            connectivityManager.registerBestMatchingNetworkCallback(
                request,
                callback,
                Handler(thread.looper),
            )
        }.isSuccess
        // On failure the thread is stopped and no state is kept, so stop has nothing to undo.
        if (!callbackRegistered) {
            thread.quitSafely()
            return false
        }
        physicalSelectionThread = thread
        physicalSelectionCallback = callback
        return true
    }

    private fun isCaptivePortal(capabilities: NetworkCapabilities?): Boolean {
        if (capabilities == null) return false
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
            return true
        }
        // An unvalidated Wi-Fi network counts as captive, so freshly joined Wi-Fi reports true
        // until it validates; unvalidated cellular does not.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * The checks run in order, so a network with both Wi-Fi and cellular transports is "wifi".
     */
    private fun classifyTransport(capabilities: NetworkCapabilities?): String = when {
        capabilities == null -> "none"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        else -> "other"
    }

    private fun snapshot(
        network: Network?,
        capabilities: NetworkCapabilities?,
        iface: PhysicalInterface?,
    ): NetworkSnapshot {
        // Private DNS is read fresh on every snapshot.
        val privateDns = PrivateDnsDetector.inspect(context)
        return NetworkSnapshot(
            network = network,
            networkType = classifyTransport(capabilities),
            captivePortal = isCaptivePortal(capabilities),
            privateDnsActive = privateDns.isActive,
            privateDnsServer = privateDns.serverName,
            interfaceName = iface?.name.orEmpty(),
            interfaceIndex = iface?.index ?: -1,
            isMetered = capabilities?.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
            ) == false,
        )
    }
}

/**
 * Compares two path snapshots. A missing path or a different network handle
 * is an interface update, equal paths are no change, and the same handle with
 * changed addresses, routes or DNS servers is a same-interface reset.
 */
fun compareUnderlyingPaths(
    old: UnderlyingPath?,
    new: UnderlyingPath?,
): HandoverNetworkMonitor.PathChange = when {
    // Two null paths count as UPDATE_INTERFACE, so repeated evaluations with no network still
    // differ from NONE and are dispatched.
    old == null -> HandoverNetworkMonitor.PathChange.UPDATE_INTERFACE
    new == null || old.handle != new.handle -> HandoverNetworkMonitor.PathChange.UPDATE_INTERFACE
    old == new -> HandoverNetworkMonitor.PathChange.NONE
    else -> HandoverNetworkMonitor.PathChange.RESET_SAME_INTERFACE
}
