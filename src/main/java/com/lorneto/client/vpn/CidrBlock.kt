/*
 * Parses and holds a CIDR block reduced to its network address. parse trims the text, splits it at
 * the first slash and resolves the host part. It then checks the prefix against 32 or 128 bits and
 * uses maskBytes to clear every bit past the prefix before building the block, and toCidrString
 * writes it back as address/prefix. A badly placed slash yields null, while a non-numeric prefix,
 * an out-of-range prefix or an unresolvable host throws.
 */
package com.lorneto.client.vpn

import android.util.Log
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException

data class CidrBlock(
    val address: InetAddress,
    val prefixLength: Int
) {
    val isIpv6: Boolean
        get() = address is Inet6Address

    val maxBits: Int
        get() = if (isIpv6) 128 else 32

    fun toCidrString(): String = "${address.hostAddress}/$prefixLength"

    companion object {
        @Throws(UnknownHostException::class)
        fun parse(raw: String): CidrBlock? {
            val value = raw.trim()
            val slash = value.indexOf('/')
            // A slash at index 0 leaves the host empty, -1 means there is no slash, and a final
            // slash leaves the prefix empty.
            if (slash <= 0 || slash >= value.length - 1) {
                Log.e("CidrBlock", "Invalid CIDR: $raw")
                return null
            }

            val hostPart = value.substring(0, slash).trim()
            val prefixPart = value.substring(slash + 1).trim()
            // Throws NumberFormatException for non-numeric text such as "abc".
            val prefixLength = prefixPart.toInt()
            val forceIpv6 = hostPart.contains(':')
            val rawAddress = InetAddress.getByName(hostPart)
            // Java hands back an Inet4Address for IPv4-mapped IPv6 text, so a host written with a
            // colon is rebuilt into 16 bytes with ten zeros, two 0xFF and the four IPv4 bytes, and
            // its prefix is checked against 128 bits.
            val bytes = if (forceIpv6) {
                when (rawAddress) {
                    is Inet4Address -> ByteArray(16).also { target ->
                        target[10] = (-1).toByte()
                        target[11] = (-1).toByte()
                        val source = rawAddress.address
                        target[12] = source[0]
                        target[13] = source[1]
                        target[14] = source[2]
                        target[15] = source[3]
                    }
                    else -> rawAddress.address
                }
            } else {
                rawAddress.address
            }

            val isIpv6 = forceIpv6 || rawAddress is Inet6Address
            val maxPrefix = if (isIpv6) 128 else 32
            require(prefixLength in 0..maxPrefix) { "Prefix out of range: $prefixLength for $raw" }

            val maskedBytes = maskBytes(bytes, prefixLength)
            val maskedAddress = if (isIpv6) {
                // Built as Inet6Address directly so that mapped bytes stay IPv6 instead of
                // collapsing back to IPv4.
                Inet6Address.getByAddress(null, maskedBytes, -1)
            } else {
                InetAddress.getByAddress(maskedBytes)
            }
            return CidrBlock(maskedAddress, prefixLength)
        }

        private fun maskBytes(bytes: ByteArray, prefixLength: Int): ByteArray {
            val masked = bytes.copyOf()
            var bitsRemaining = prefixLength
            for (index in masked.indices) {
                when {
                    bitsRemaining >= 8 -> bitsRemaining -= 8
                    bitsRemaining > 0 -> {
                        val mask = (0xFF shl (8 - bitsRemaining)) and 0xFF
                        masked[index] = (masked[index].toInt() and mask).toByte()
                        bitsRemaining = 0
                    }
                    else -> masked[index] = 0
                }
            }
            return masked
        }
    }
}
