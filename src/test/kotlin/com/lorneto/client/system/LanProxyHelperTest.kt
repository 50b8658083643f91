package com.lorneto.client.system

import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** LanProxyHelper: proxy URLs, the persisted PIN, the share status and private addresses. */
@RunWith(RobolectricTestRunner::class)
class LanProxyHelperTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun proxyUrls() {
        assertEquals("http://10.0.0.2:7890", LanProxyHelper.buildHttpProxyUrl("10.0.0.2", 7890, "user", " "))
        assertEquals("http://127.0.0.1:1", LanProxyHelper.buildProxyUrl(" ", " ", 0, null, null))
        assertEquals("http://127.0.0.1:65535", LanProxyHelper.buildProxyUrl("", "", 70_000, null, null))
        val url = LanProxyHelper.buildSocks5ProxyUrl("192.168.1.5", 1080, "  ", "p w:@/é")
        assertEquals("socks5://mynet:p%20w%3A%40%2F%C3%A9@192.168.1.5:1080", url)
        // The userinfo survives a URI round trip intact.
        assertEquals("mynet:p w:@/é", URI(url).userInfo)
        assertEquals("192.168.1.5", URI(url).host)
    }

    @Test fun pinAndShareStatus() {
        assertTrue(LanProxyHelper.generateRandomPin(2).matches(Regex("\\d{4}")))
        assertTrue(LanProxyHelper.generateRandomPin(99).matches(Regex("\\d{16}")))
        val pin = LanProxyHelper.getOrCreatePersistedPin(app)
        assertTrue(pin.matches(Regex("\\d{6}")))
        assertEquals(pin, LanProxyHelper.getOrCreatePersistedPin(app))

        val status = LanProxyHelper.getLanShareStatus(
            app, enabled = true, port = 80, username = " ", pin = " ", activeConnections = -3, maxConnections = 9, ips = emptyList(),
        )
        assertEquals(
            mapOf(
                "enabled" to true, "ip" to "", "ips" to emptyList<String>(), "port" to 7890, "username" to "mynet", "password" to pin,
                "httpUrl" to "http://mynet:$pin@127.0.0.1:7890", "socks5Url" to "socks5://mynet:$pin@127.0.0.1:7890",
                "qrPayload" to "http://mynet:$pin@127.0.0.1:7890", "activeConnections" to 0, "maxConnections" to 5,
            ),
            status,
        )
        val explicit = LanProxyHelper.getLanShareStatus(app, port = 1024, pin = " 4321 ", maxConnections = 0, ips = listOf("192.168.1.9", "10.0.0.3"))
        assertEquals(listOf("4321", 1024, 1, "192.168.1.9"), listOf(explicit["password"], explicit["port"], explicit["maxConnections"], explicit["ip"]))
        assertEquals(pin, LanProxyHelper.getOrCreatePersistedPin(app)) // an explicit PIN is not stored
        // Regenerating wins over an explicit PIN and replaces the stored one.
        val regenerated = LanProxyHelper.getLanShareStatus(app, pin = "4321", regeneratePin = true, ips = emptyList())["password"] as String
        assertNotEquals("4321", regenerated)
        assertEquals(regenerated, LanProxyHelper.getOrCreatePersistedPin(app))
    }

    @Test fun privateAddresses() {
        for (ip in listOf("10.0.0.1", "172.16.0.1", "172.31.255.255", "192.168.0.1")) assertTrue(ip, LanProxyHelper.isPrivateLanIpv4(ip))
        for (ip in listOf("172.15.0.1", "172.32.0.1", "192.169.0.1", "100.64.0.1", "11.0.0.1", "10.0.0.256", "10.0.0", "10.0.0.1.1", "10.a.0.1", "10.0.0.-1", ""))
            assertFalse(ip, LanProxyHelper.isPrivateLanIpv4(ip))
    }
}
