package com.lorneto.client.vpn

import java.math.BigInteger
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** CidrBlock parsing and RouteExclusionHelper's subtraction (Robolectric only for the Log call). */
@RunWith(RobolectricTestRunner::class)
class RouteRulesTest {
    private fun cidr(text: String) = CidrBlock.parse(text)!!
    private fun strings(blocks: List<CidrBlock>) = blocks.map { it.toCidrString() }
    private fun size(block: CidrBlock) = BigInteger.ONE.shiftLeft(block.maxBits - block.prefixLength)
    private fun start(block: CidrBlock) = BigInteger(1, block.address.address)

    @Test fun parseMasksHostBitsAndRejectsMalformedInput() {
        assertEquals("10.0.0.0/8", cidr(" 10.1.2.3 / 8 ").toCidrString())
        assertEquals("192.168.16.0/20", cidr("192.168.31.77/20").toCidrString())
        assertEquals("0.0.0.0/0", cidr("9.9.9.9/0").toCidrString())
        assertEquals("fd00:0:0:0:0:0:0:0/8", cidr("fd12::1/8").toCidrString())
        // An IPv4-mapped literal stays IPv6 (16 bytes, 128-bit prefix range).
        val mapped = cidr("::ffff:1.2.3.4/120")
        assertTrue(mapped.isIpv6)
        assertEquals(listOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 255, 255, 1, 2, 3, 0), mapped.address.address.map { it.toInt() and 0xFF })
        for (bad in listOf("1.2.3.4", "/8", "1.2.3.4/")) assertNull(bad, CidrBlock.parse(bad))
        for (bad in listOf("1.2.3.4/33", "1.2.3.4/-1", "::1/129")) {
            assertTrue(bad, runCatching { CidrBlock.parse(bad) }.exceptionOrNull() is IllegalArgumentException)
        }
        assertTrue(runCatching { CidrBlock.parse("1.2.3.4/x") }.exceptionOrNull() is NumberFormatException)
    }

    @Test fun subtractionLeavesExactComplementInOrder() {
        assertEquals(listOf("128.0.0.0/1"), strings(RouteExclusionHelper.computeIncludedIpv4Routes(listOf("0.0.0.0/1"))))
        assertEquals(emptyList<String>(), strings(RouteExclusionHelper.computeIncludedIpv4Routes(listOf("10.0.0.0/8", "0.0.0.0/0"))))
        val allButLast = strings(RouteExclusionHelper.computeIncludedIpv4Routes(listOf("255.255.255.255/32")))
        assertEquals(listOf("0.0.0.0/1", "255.255.255.254/32"), listOf(allButLast.first(), allButLast.last()))
        assertEquals(32, allButLast.size)
        // A broader block absorbs a narrower one whichever comes first.
        val broad = strings(RouteExclusionHelper.computeIncludedIpv4Routes(listOf("10.0.0.0/8")))
        assertEquals(broad, strings(RouteExclusionHelper.computeIncludedIpv4Routes(listOf("10.1.0.0/16", "10.0.0.0/8"))))
        assertEquals(broad, strings(RouteExclusionHelper.computeIncludedIpv4Routes(listOf("10.0.0.0/8", "10.1.0.0/16"))))
        assertEquals(listOf("0.0.0.0/5", "8.0.0.0/7", "11.0.0.0/8", "12.0.0.0/6"), broad.take(4))

        // Defaults: ascending, disjoint, aligned blocks whose sizes add up to 2^32 minus the
        // excluded union (255.255.255.255/32 lies inside 240.0.0.0/4).
        val v4 = RouteExclusionHelper.computeIncludedIpv4Routes()
        v4.zipWithNext { a, b -> assertTrue("${a.toCidrString()} < ${b.toCidrString()}", start(a) + size(a) <= start(b)) }
        v4.forEach { assertEquals(it, cidr(it.toCidrString())) }
        assertEquals(BigInteger.ONE.shiftLeft(32) - BigInteger.valueOf(592_576_768L), v4.fold(BigInteger.ZERO) { s, b -> s + size(b) })
        fun routed(ip: String, blocks: List<CidrBlock>) = blocks.any { RouteExclusionHelper.containsIp(it, InetAddress.getByName(ip)) }
        assertTrue(routed("8.8.8.8", v4) && routed("192.0.1.1", v4) && routed("100.128.0.1", v4))
        assertFalse(routed("10.9.9.9", v4) || routed("100.100.0.1", v4) || routed("192.0.0.9", v4) || routed("255.255.255.255", v4))

        val v6 = RouteExclusionHelper.computeIncludedIpv6Routes()
        assertTrue(strings(v6).contains("2000:0:0:0:0:0:0:0/3"))
        assertTrue(routed("2001:db8::1", v6) && routed("::2", v6))
        assertFalse(routed("fd00::1", v6) || routed("fe80::1", v6) || routed("ff02::1", v6) || routed("::1", v6) || routed("8.8.8.8", v6))
    }

    @Test fun excludedBlocksWhitelistAndBypassDomains() {
        // Loopback drops out of the excluded lists, and so does the IPv4-mapped range for IPv6;
        // unparsable extras are skipped.
        val v4 = strings(RouteExclusionHelper.buildExcludedIpv4Blocks(listOf("203.0.113.9/24", "bad", "fd00::/8")))
        assertFalse(v4.contains("127.0.0.0/8"))
        assertEquals("203.0.113.0/24", v4.last())
        assertEquals(RouteExclusionHelper.DEFAULT_EXCLUDED_IPV4.size, v4.size)
        assertEquals(
            listOf("0:0:0:0:0:0:0:0/128", "fc00:0:0:0:0:0:0:0/7", "fe80:0:0:0:0:0:0:0/10", "ff00:0:0:0:0:0:0:0/8", "2001:db8:0:0:0:0:0:0/32"),
            strings(RouteExclusionHelper.buildExcludedIpv6Blocks(listOf("2001:db8::/32", "10.0.0.0/8"))),
        )
        assertEquals(
            listOf("10.0.0.0/8", "fd00:0:0:0:0:0:0:0/8"),
            RouteExclusionHelper.extractCidrWhitelist(listOf(" 10.1.2.3/8 ", "example.com", "1.2.3.4/40", "fd00::1/8")),
        )
        val merged = RouteExclusionHelper.mergeFakeIpBypassDomains(listOf(" Example.COM ", "lan", "", "10.0.0.0/8", "example.com"))
        assertEquals(RouteExclusionHelper.DEFAULT_FAKEIP_BYPASS_DOMAINS + "example.com", merged)
    }
}
