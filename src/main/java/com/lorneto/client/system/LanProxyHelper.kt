/*
 * Builds the connection details for sharing the proxy over the local network. getLanShareStatus
 * normalizes the port, username and connection cap, and takes a PIN from the caller or from shared
 * preferences. It then picks the first address from discoverLanIpv4Addresses and passes everything
 * to buildProxyUrl for HTTP and SOCKS5 URLs. The PIN serves as the proxy password in both URLs.
 */
package com.lorneto.client.system

import android.content.Context
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URLEncoder
import java.security.SecureRandom

object LanProxyHelper {

    const val DEFAULT_PORT: Int = 7890

    const val DEFAULT_USERNAME: String = "mynet"

    const val MAX_CONNECTIONS: Int = 5

    private const val PREFS_NAME: String = "mynet_lan_share_prefs"
    private const val KEY_PIN: String = "lan_share_pin"

    private val secureRandom = SecureRandom()

    fun buildHttpProxyUrl(ip: String, port: Int, username: String?, password: String?): String {
        return buildProxyUrl("http", ip, port, username, password)
    }

    /**
     * A blank scheme becomes http and a blank host becomes 127.0.0.1. The port is clamped, so
     * 70000 becomes 65535.
     */
    fun buildProxyUrl(scheme: String, ip: String, port: Int, username: String?, password: String?): String {
        val normalizedScheme = scheme.trim().lowercase().ifEmpty { "http" }
        val normalizedIp = ip.trim().ifEmpty { "127.0.0.1" }
        val normalizedPort = port.coerceIn(1, 65535)
        val normalizedPassword = password?.trim().orEmpty()
        val normalizedUsername = username?.trim().orEmpty().ifEmpty { DEFAULT_USERNAME }
        // Without a password no userinfo is emitted, so a supplied username is dropped too.
        if (normalizedPassword.isEmpty()) return "$normalizedScheme://$normalizedIp:$normalizedPort"

        // URLEncoder turns a space into '+', so it is rewritten to %20; password "a b" becomes
        // a%20b.
        val encodedUsername = URLEncoder.encode(normalizedUsername, "UTF-8").replace("+", "%20")
        val encodedPassword = URLEncoder.encode(normalizedPassword, "UTF-8").replace("+", "%20")
        return "$normalizedScheme://$encodedUsername:$encodedPassword@$normalizedIp:$normalizedPort"
    }

    fun buildSocks5ProxyUrl(ip: String, port: Int, username: String?, password: String?): String {
        return buildProxyUrl("socks5", ip, port, username, password)
    }

    /**
     * An interface whose isLoopback check throws is treated as loopback and skipped. A failed
     * enumeration yields an empty list rather than an exception.
     */
    fun discoverLanIpv4Addresses(): List<String> {
        val wifiLike = mutableListOf<String>()
        val otherLan = mutableListOf<String>()
        runCatching { NetworkInterface.getNetworkInterfaces().toList() }.getOrDefault(emptyList()).forEach { iface ->
            val name = iface.name.orEmpty().lowercase()
            val isUp = runCatching { iface.isUp }.getOrDefault(false)
            val isLoopback = runCatching { iface.isLoopback }.getOrDefault(true)
            if (!isUp || isLoopback) return@forEach
            if (name.startsWith("tun") || name.startsWith("ppp") || name.startsWith("rmnet") || name.startsWith("lo")) return@forEach

            runCatching { iface.inetAddresses.toList() }.getOrDefault(emptyList()).forEach { address ->
                if (address !is Inet4Address) return@forEach
                if (address.isLoopbackAddress || address.isLinkLocalAddress) return@forEach
                val ip = address.hostAddress?.trim().orEmpty()
                if (!isPrivateLanIpv4(ip)) return@forEach

                // Addresses on wlan, ap, swlan or eth interfaces are listed first, so callers
                // taking the first element prefer them; each bucket drops duplicates.
                val wifiIface = name.startsWith("wlan") || name.startsWith("ap") || name.startsWith("swlan") || name.startsWith("eth")
                if (wifiIface) {
                    if (!wifiLike.contains(ip)) wifiLike.add(ip)
                } else {
                    if (!otherLan.contains(ip)) otherLan.add(ip)
                }
            }
        }
        return wifiLike + otherLan
    }

    /**
     * Length is clamped to 4..16, so a request for 2 yields 4 digits; leading zeros survive
     * because the result is a string.
     */
    fun generateRandomPin(length: Int = 6): String {
        val safeLength = length.coerceIn(4, 16)
        return buildString(safeLength) {
            repeat(safeLength) {
                append(secureRandom.nextInt(10))
            }
        }
    }

    fun getLanShareStatus(
        context: Context,
        enabled: Boolean = false,
        port: Int = DEFAULT_PORT,
        username: String? = DEFAULT_USERNAME,
        pin: String? = null,
        regeneratePin: Boolean = false,
        activeConnections: Int = 0,
        maxConnections: Int = MAX_CONNECTIONS,
        ips: List<String>? = null
    ): Map<String, Any?> {
        // Ports below 1024 or above 65535 are replaced, not clamped, so 80 becomes DEFAULT_PORT.
        // maxConnections is clamped instead, so 10 becomes 5 and 0 becomes 1.
        val normalizedPort = port.takeIf { it in 1024..65535 } ?: DEFAULT_PORT
        val normalizedMaxConnections = maxConnections.coerceIn(1, MAX_CONNECTIONS)
        val normalizedUsername = username?.trim().takeUnless { it.isNullOrEmpty() } ?: DEFAULT_USERNAME
        // regeneratePin overrides a supplied pin and overwrites the stored one. A supplied
        // non-blank pin is used but never persisted.
        val normalizedPin = when {
            regeneratePin -> getOrCreatePersistedPin(context, regenerate = true)
            !pin.isNullOrBlank() -> pin.trim()
            else -> getOrCreatePersistedPin(context, regenerate = false)
        }

        val discoveredIps = ips ?: discoverLanIpv4Addresses()
        // The "ip" entry stays empty when nothing is found, while the URLs fall back to 127.0.0.1.
        val primaryIp = discoveredIps.firstOrNull().orEmpty()
        val effectiveIp = primaryIp.ifEmpty { "127.0.0.1" }
        val httpUrl = buildHttpProxyUrl(effectiveIp, normalizedPort, normalizedUsername, normalizedPin)
        val socks5Url = buildSocks5ProxyUrl(effectiveIp, normalizedPort, normalizedUsername, normalizedPin)

        // qrPayload repeats the HTTP URL, and a negative activeConnections is reported as 0.
        return mapOf(
            "enabled" to enabled,
            "ip" to primaryIp,
            "ips" to discoveredIps,
            "port" to normalizedPort,
            "username" to normalizedUsername,
            "password" to normalizedPin,
            "httpUrl" to httpUrl,
            "socks5Url" to socks5Url,
            "qrPayload" to httpUrl,
            "activeConnections" to if (activeConnections >= 0) activeConnections else 0,
            "maxConnections" to normalizedMaxConnections
        )
    }

    /**
     * A stored PIN that is blank after trimming counts as absent. apply() writes asynchronously,
     * so the PIN is returned before it reaches disk.
     */
    fun getOrCreatePersistedPin(context: Context, regenerate: Boolean = false): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (!regenerate) {
            val existing = prefs.getString(KEY_PIN, null)?.trim()
            if (!existing.isNullOrEmpty()) return existing
        }
        val pin = generateRandomPin(6)
        prefs.edit().putString(KEY_PIN, pin).apply()
        return pin
    }

    fun isPrivateLanIpv4(ip: String): Boolean {
        val parts = ip.split('.')
        if (parts.size != 4) return false
        // A non-numeric part triggers a non-local return from the inline map lambda, so "10.0.x.1"
        // gives false. "-1" parses but fails the range check.
        val octets = parts.map { it.toIntOrNull() ?: return false }
        if (octets.any { it !in 0..255 }) return false
        val a = octets[0]
        val b = octets[1]
        return a == 10 ||
            (a == 172 && b in 16..31) ||
            (a == 192 && b == 168)
    }
}
