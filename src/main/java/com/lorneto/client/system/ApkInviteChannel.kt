/*
 * Stores and resolves invite codes, and builds a copy of the installed APK that carries a code. A
 * code from a launching link is saved in private shared preferences until cleared.
 * resolveInviteAttribution reads that code back, or else the code inside the running APK. On the
 * APK side, the zip end record gives the central directory offset, and the signing block sits just
 * before it. Writing a code rebuilds that block with the invite pair and moves the offset to
 * match.
 */
package com.lorneto.client.system

import android.content.Context
import android.content.Intent
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * An invite code reaches the app two ways: a link that opens it (?invite=CODE, kept as the pending
 * deep-link invite until cleared), or the APK itself: prepareInviteApk writes the code as an
 * ID-value pair into the APK signing block, which signature verification does not cover.
 */
object ApkInviteChannel {
    private const val PREFS_NAME = "mynet_invite_prefs"
    private const val KEY_PENDING_INVITE = "pending_deep_link_invite"
    /**
     * The id under which the code is stored; any other pairs already in the block are kept.
     */
    private const val INVITE_PAIR_ID = 0x6d796e74 // "mynt"
    private val SIG_BLOCK_MAGIC = "APK Sig Block 42".toByteArray(Charsets.US_ASCII)

    fun captureIntentInvite(context: Context, intent: Intent?) {
        val code = intent?.data?.getQueryParameter("invite")?.trim()
        // A blank or missing parameter leaves any earlier pending invite in place.
        if (code.isNullOrEmpty()) return
        prefs(context).edit().putString(KEY_PENDING_INVITE, code).apply()
    }

    /**
     * A pending deep-link invite wins over the code the installed APK carries; with neither, both
     * values are null (the channel handler needs a map).
     */
    fun resolveInviteAttribution(context: Context): Map<String, String?>? {
        prefs(context).getString(KEY_PENDING_INVITE, null)?.let {
            return mapOf("inviteCode" to it, "source" to "deep_link")
        }
        val apk = context.applicationInfo.sourceDir?.let(::File)?.takeIf { it.isFile }
        // Any parse failure, and an APK without the pair, both give a null code rather than an
        // error.
        val code = apk?.let { runCatching { readInvitePair(it.readBytes()) }.getOrNull() }
        return mapOf("inviteCode" to code, "source" to code?.let { "apk" })
    }

    fun clearPendingDeepLinkInvite(context: Context) {
        prefs(context).edit().remove(KEY_PENDING_INVITE).apply()
    }

    /** Copies the installed APK to the cache; a non-blank code is written into its signing block. */
    fun prepareInviteApk(context: Context, inviteCode: String?): File {
        val apk = File(context.applicationInfo.sourceDir)
        val out = File(File(context.cacheDir, "invite").apply { mkdirs() }, "mynet-invite.apk")
        val code = inviteCode?.trim()
        // With no code, the APK is copied unchanged and replaces any earlier output.
        if (code.isNullOrEmpty()) return apk.copyTo(out, overwrite = true)
        out.writeBytes(withInvitePair(apk.readBytes(), code.toByteArray(Charsets.UTF_8)))
        return out
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Offset of the end-of-central-directory record. */
    private fun findEocd(apk: ByteArray): Int {
        val buf = ByteBuffer.wrap(apk).order(ByteOrder.LITTLE_ENDIAN)
        // The record is 22 bytes plus a comment of at most 0xFFFF bytes, so only that tail is
        // scanned, from the end backwards. A match also needs its comment length to reach exactly
        // the end of the file: in a 1000-byte file with no comment, the record is at 978.
        for (i in apk.size - 22 downTo maxOf(0, apk.size - 22 - 0xFFFF)) {
            if (buf.getInt(i) == 0x06054b50 && (buf.getShort(i + 20).toInt() and 0xFFFF) == apk.size - i - 22) return i
        }
        throw IllegalArgumentException("not a zip archive")
    }

    /** ID-value pairs of the signing block that ends at cdOffset, with the block's start offset. */
    private fun signingBlockPairs(apk: ByteArray, cdOffset: Int): Pair<Int, MutableMap<Int, ByteArray>> {
        val buf = ByteBuffer.wrap(apk).order(ByteOrder.LITTLE_ENDIAN)
        val pairs = LinkedHashMap<Int, ByteArray>()
        if (cdOffset < 32 || !apk.copyOfRange(cdOffset - 16, cdOffset).contentEquals(SIG_BLOCK_MAGIC)) {
            return cdOffset to pairs
        }
        // The size field just before the magic counts the whole block except its leading 8-byte
        // size, so the start is cdOffset minus that size minus 8.
        val blockStart = cdOffset - buf.getLong(cdOffset - 24).toInt() - 8
        var pos = blockStart + 8
        // Each pair is an 8-byte length, then a 4-byte id and the value, with the length covering
        // id and value; the loop stops before the trailing size and magic.
        while (pos < cdOffset - 24) {
            val len = buf.getLong(pos).toInt()
            pairs[buf.getInt(pos + 8)] = apk.copyOfRange(pos + 12, pos + 8 + len)
            pos += 8 + len
        }
        return blockStart to pairs
    }

    private fun readInvitePair(apk: ByteArray): String? {
        val cdOffset = ByteBuffer.wrap(apk).order(ByteOrder.LITTLE_ENDIAN).getInt(findEocd(apk) + 16)
        return signingBlockPairs(apk, cdOffset).second[INVITE_PAIR_ID]?.toString(Charsets.UTF_8)
    }

    /** Rebuilds the signing block with the invite pair and moves the central directory behind it. */
    private fun withInvitePair(apk: ByteArray, value: ByteArray): ByteArray {
        val eocd = findEocd(apk)
        val cdOffset = ByteBuffer.wrap(apk).order(ByteOrder.LITTLE_ENDIAN).getInt(eocd + 16)
        val (blockStart, pairs) = signingBlockPairs(apk, cdOffset)
        pairs[INVITE_PAIR_ID] = value
        val pairsSize = pairs.values.sumOf { 12 + it.size }
        val block = ByteBuffer.allocate(pairsSize + 32).order(ByteOrder.LITTLE_ENDIAN)
        // Both size fields hold the block length minus 8: the pairs plus the trailing size and the
        // 16-byte magic. One 6-byte code gives pairs of 18 bytes, a size of 42 and a block of 50.
        block.putLong(pairsSize + 24L)
        pairs.forEach { (id, v) -> block.putLong(4L + v.size).putInt(id).put(v) }
        block.putLong(pairsSize + 24L).put(SIG_BLOCK_MAGIC)
        val tail = apk.copyOfRange(cdOffset, apk.size)
        // Offset 16 of the end record holds the central directory start, which moves to just past
        // the new block. The tail copy begins at cdOffset, so the record sits at eocd minus
        // cdOffset within it.
        ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN).putInt(eocd - cdOffset + 16, blockStart + block.capacity())
        // Bytes before the old block stay as they are, the old block is replaced, and the central
        // directory and end record follow.
        return apk.copyOfRange(0, blockStart) + block.array() + tail
    }
}
