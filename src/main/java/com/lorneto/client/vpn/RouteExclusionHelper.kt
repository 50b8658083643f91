/*
 * Computes the routes that cover a whole IPv4 or IPv6 address space minus a set of excluded CIDR
 * blocks, and also checks addresses against blocks, normalises CIDR text and merges bypass
 * domains. Exclusion strings are parsed into CidrBlock values, and text that fails to parse is
 * dropped. The blocks go into a binary prefix trie with one level per address bit. A depth-first
 * walk then emits one block for every absent branch under a non-blocked node. Addresses are
 * handled as unsigned BigIntegers, so 32-bit and 128-bit families share the same code.
 */
package com.lorneto.client.vpn

import java.math.BigInteger
import java.net.Inet6Address
import java.net.InetAddress
import java.util.LinkedHashSet

/**
 * 排除路由助手。
 *
 * 从完整的 IPv4/IPv6 地址空间中剔除排除 CIDR，计算剩余的 CIDR 列表。
 *
 * 算法：二叉前缀树 (Trie) 子集合剔除。
 *   - 内部节点按 IP 位逐位下降，左 0 右 1
 *   - 被排除 CIDR 标记为 blocked
 *   - 对未标记子树中缺失的分支收集范围，转回 CIDR
 */
object RouteExclusionHelper {

    val DEFAULT_EXCLUDED_IPV4 = listOf(
        "0.0.0.0/8",
        "10.0.0.0/8",
        "100.64.0.0/10",
        "127.0.0.0/8",
        "169.254.0.0/16",
        "172.16.0.0/12",
        "192.0.0.0/24",
        "192.168.0.0/16",
        "224.0.0.0/4",
        "240.0.0.0/4",
        "255.255.255.255/32",
    )

    val DEFAULT_EXCLUDED_IPV6 = listOf(
        "::/128",
        "::1/128",
        "::ffff:0:0/96",
        "fc00::/7",
        "fe80::/10",
        "ff00::/8",
    )

    val DEFAULT_FAKEIP_BYPASS_DOMAINS = listOf(
        "localhost",
        "local",
        "lan",
        "home.arpa",
        "weixin.qq.com",
        "wx.qq.com",
        "res.wx.qq.com",
        "short.weixin.qq.com",
        "connectivitycheck.gstatic.com",
        "captive.apple.com",
        "www.msftconnecttest.com",
        "msftconnecttest.com",
    )

    fun buildExcludedIpv4Blocks(extra: List<String> = emptyList()): List<CidrBlock> {
        val all = buildList {
            addAll(DEFAULT_EXCLUDED_IPV4)
            addAll(extra)
        }
        return all.mapNotNull { parseBlockOrNull(it) }
            .filter { !it.isIpv6 && !it.address.isLoopbackAddress }
    }

    fun buildExcludedIpv6Blocks(extra: List<String> = emptyList()): List<CidrBlock> {
        val all = buildList {
            addAll(DEFAULT_EXCLUDED_IPV6)
            addAll(extra)
        }
        return all.mapNotNull { parseBlockOrNull(it) }
            .filter { it.isIpv6 && !it.address.isLoopbackAddress }
            .filter { block -> (InetAddress.getByAddress(block.address.address) is Inet6Address) }
    }

    /**
     * 排除后剩余的 IPv4 CIDR 列表。
     */
    fun computeIncludedIpv4Routes(excludedCidrs: List<String> = DEFAULT_EXCLUDED_IPV4): List<CidrBlock> {
        val excluded = excludedCidrs.mapNotNull { parseBlockOrNull(it) }.filter { !it.isIpv6 }
        return subtractCidrs(startDepth = 0, maxBits = 32, excluded = excluded, ipv6 = false)
    }

    fun computeIncludedIpv6Routes(excludedCidrs: List<String> = DEFAULT_EXCLUDED_IPV6): List<CidrBlock> {
        val excluded = excludedCidrs.mapNotNull { parseBlockOrNull(it) }.filter { it.isIpv6 }
        return subtractCidrs(startDepth = 0, maxBits = 128, excluded = excluded, ipv6 = true)
    }

    /**
     * IP 是否被某 CIDR 包含。
     */
    fun containsIp(block: CidrBlock, ip: InetAddress): Boolean {
        // A block never matches an address from the other family.
        if (block.isIpv6 != (ip is Inet6Address)) return false
        val bits = block.maxBits
        val prefixAddr = bytesToUnsignedBigInt(block.address.address)
        val ipAddr = bytesToUnsignedBigInt(ip.address)
        val shift = bits - block.prefixLength
        return prefixAddr.shiftRight(shift) == ipAddr.shiftRight(shift)
    }

    /**
     * 从列表里筛出可解析的 CIDR 字符串（规范化后返回）。
     */
    fun extractCidrWhitelist(excludedIps: List<String>): List<String> {
        return excludedIps
            .map { it.trim() }
            .filter { it.contains('/') }
            .mapNotNull { runCatching { CidrBlock.parse(it)?.toCidrString() }.getOrNull() }
    }

    /**
     * 把默认 FakeIP 旁路域名合并进用户列表（去重，lowercase）。
     */
    fun mergeFakeIpBypassDomains(existing: List<String>): List<String> {
        // Insertion order is kept, so the defaults come first, then new user entries in first-seen
        // order. A user entry equal to a default is not added twice.
        val merged = LinkedHashSet<String>(DEFAULT_FAKEIP_BYPASS_DOMAINS.size + existing.size)
        merged.addAll(DEFAULT_FAKEIP_BYPASS_DOMAINS)
        for (item in existing) {
            val domain = item.trim().lowercase()
            if (domain.isNotEmpty() && !domain.contains('/')) {
                merged.add(domain)
            }
        }
        return merged.toList()
    }

    // -------- 内部 ------------------------------------------------------

    private fun parseBlockOrNull(text: String): CidrBlock? {
        return runCatching { CidrBlock.parse(text) }.getOrNull()
    }

    /**
     * blocked marks a fully excluded subtree. A null child means no exclusion touches that half.
     */
    class TrieNode {
        var blocked: Boolean = false
        var left: TrieNode? = null
        var right: TrieNode? = null
    }

    private fun subtractCidrs(
        startDepth: Int,
        maxBits: Int,
        excluded: List<CidrBlock>,
        ipv6: Boolean,
    ): List<CidrBlock> {
        val root = TrieNode()
        // The result does not depend on insertion order, because a broader block clears the
        // children under it and a narrower block stops at a blocked ancestor.
        for (ex in excluded) {
            val addr = bytesToUnsignedBigInt(ex.address.address)
            insertExcluded(root, addr, ex.prefixLength, maxBits)
        }
        val out = mutableListOf<CidrBlock>()
        collectIncluded(root, BigInteger.ZERO, startDepth, maxBits, ipv6, out)
        return out
    }

    private fun insertExcluded(node: TrieNode, addr: BigInteger, prefixLength: Int, maxBits: Int) {
        var current = node
        for (depth in 0 until prefixLength) {
            if (current.blocked) return
            // Bits are read from the most significant end, so depth 0 tests bit 31 for IPv4.
            val bit = addr.testBit(maxBits - 1 - depth)
            current = if (bit) {
                current.right ?: TrieNode().also { current.right = it }
            } else {
                current.left ?: TrieNode().also { current.left = it }
            }
        }
        current.blocked = true
        current.left = null
        current.right = null
    }

    private fun collectIncluded(
        node: TrieNode?,
        prefix: BigInteger,
        depth: Int,
        maxBits: Int,
        ipv6: Boolean,
        out: MutableList<CidrBlock>,
    ) {
        if (node == null) {
            val byteLen = maxBits / 8
            val byteArr = unsignedBigIntToBytes(prefix, byteLen)
            // This call keeps an Inet6Address even for IPv4-mapped bytes.
            val raw = if (ipv6) Inet6Address.getByAddress(null, byteArr, -1) else InetAddress.getByAddress(byteArr)
            out += CidrBlock(raw, depth)
            return
        }
        if (node.blocked) return
        if (depth >= maxBits) return
        collectIncluded(node.left, prefix, depth + 1, maxBits, ipv6, out)
        // The right branch sets this depth's bit, while the left branch keeps it clear.
        val rightPrefix = prefix.setBit(maxBits - 1 - depth)
        collectIncluded(node.right, rightPrefix, depth + 1, maxBits, ipv6, out)
    }

    /**
     * 把任意字节序列解释为无符号大整数。
     */
    private fun bytesToUnsignedBigInt(bytes: ByteArray): BigInteger =
        BigInteger(1, bytes)

    /**
     * 把无符号大整数输出成固定长度字节数组（长度不足左 0 补齐，超过则右截二进制）。
     */
    private fun unsignedBigIntToBytes(value: BigInteger, byteLen: Int): ByteArray {
        val result = ByteArray(byteLen)
        val src = value.toByteArray()
        // BigInteger.toByteArray() 对 sign-extended positive 可能含前导 0x00，剥掉即可
        val srcStart = if (src.size > byteLen && src[0] == 0.toByte()) 1 else 0
        val srcLen = minOf(src.size - srcStart, byteLen)
        // Short arrays are copied to the right end, so 0 becomes four zero bytes.
        System.arraycopy(src, srcStart, result, byteLen - srcLen, srcLen)
        return result
    }
}
