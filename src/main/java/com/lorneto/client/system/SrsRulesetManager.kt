/*
 * Keeps four SRS rule files under the app's files directory in step with a SHA256SUMS manifest,
 * seeding them from APK assets and optionally replacing them from an HTTPS mirror. syncFromMirror
 * calls ensureBundledRulesExtracted first, and both rely on countVerifiedLocalFiles, which
 * rehashes files against the local manifest unless a process-wide cache entry keyed by directory
 * path still matches a size/mtime stamp. Mirror sync fetches the manifest first, downloads
 * mismatched files into a .staging subdirectory, checks each hash, then moves them into place and
 * writes the manifest last. Hashing, manifest parsing and the cache live in the companion object,
 * so every instance shares them.
 */
package com.lorneto.client.system

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

/**
 * Local SRS rule-set bundle verified against a SHA256SUMS manifest.
 *
 * • On first use: extracts [ASSET_DIR] bundle from APK assets and verifies SHA256SUMS.
 * • Optional remote refresh: HTTPS mirror with manifest-first atomic replace (safe promotion).
 */
class SrsRulesetManager(
    private val context: Context,
    private val fetcher: MirrorFetcher = HttpsMirrorFetcher,
) {
    /**
     * Returned by syncFromMirror; a non-null error marks failure, and every failure path reports
     * an empty version together with whatever local files still verify.
     */
    data class SyncResult(
        val updated: Boolean,
        val version: String,
        val verifiedFiles: Int,
        val rulesDirPath: String,
        val error: String? = null,
    ) {
        /**
         * "ok" is derived rather than stored, so it is true exactly when error is null.
         */
        fun toMap(): Map<String, Any?> = mapOf(
            "ok" to (error == null),
            "updated" to updated,
            "version" to version,
            "verifiedFiles" to verifiedFiles,
            "rulesDirPath" to rulesDirPath,
            "error" to error,
        )
    }

    /**
     * Injectable download seam used for both the manifest and each blob; any exception it throws
     * aborts the sync.
     */
    fun interface MirrorFetcher {
        fun fetchBytes(url: String): ByteArray
    }

    object HttpsMirrorFetcher : MirrorFetcher {
        /**
         * Redirects are not followed, so a 3xx response falls outside 200..299 and throws; the
         * whole body is read into memory.
         */
        override fun fetchBytes(url: String): ByteArray {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 30_000
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("Accept", "application/octet-stream, text/plain")
            }
            try {
                val code = conn.responseCode
                if (code !in 200..299) {
                    throw IllegalStateException("HTTP $code from $url")
                }
                return conn.inputStream.use { it.readBytes() }
            } finally {
                conn.disconnect()
            }
        }
    }

    /**
     * Recomputed on each access; its absolute path is also the cache key.
     */
    val rulesDir: File
        get() = File(context.filesDir, ASSET_DIR)

    /** Count of SRS files whose SHA256 matches the local SHA256SUMS manifest. */
    fun countVerifiedLocalFiles(): Int {
        val cacheKey = rulesDir.absolutePath
        val sumsFile = File(rulesDir, SHA256SUMS_FILE)
        if (!sumsFile.exists()) return 0
        // The cached count is reused only while the manifest and all four files keep the same
        // lengths and modification times.
        val stamp = buildStamp(rulesDir, sumsFile)
        verifiedStampCache[cacheKey]?.let { (prevStamp, prevVerified) ->
            if (prevStamp == stamp) return prevVerified
        }
        val sums = parseSha256Sums(sumsFile.readText(Charsets.UTF_8)) ?: return 0
        var verified = 0
        for (name in REQUIRED_FILES) {
            val f = File(rulesDir, name)
            // Files absent from the manifest or from disk are not counted; the case-sensitive
            // compare works because parsed digests are lowercased and sha256Hex emits lowercase.
            val expected = sums[name] ?: continue
            if (!f.exists()) continue
            if (sha256Hex(f).equals(expected, ignoreCase = false)) verified++
        }
        // Only a full match is cached, so a partial result is rehashed on every call.
        if (verified == REQUIRED_FILES.size) {
            verifiedStampCache[cacheKey] = stamp to verified
        }
        return verified
    }

    /**
     * Extract bundled rules ONLY if local files are missing/mismatch.
     * Returns verified count (0..4). When the bundled SHA256SUMS is missing or unreadable, returns 0.
     */
    fun ensureBundledRulesExtracted(): Int {
        rulesDir.mkdirs()
        val baseline = countVerifiedLocalFiles()
        // When all files already verify, assets are never opened.
        if (baseline == REQUIRED_FILES.size) return baseline

        val assetsManager = context.assets
        val sumsJson = runCatching {
            assetsManager.open("$ASSET_DIR/$SHA256SUMS_FILE").use { it.bufferedReader().readText() }
        }.getOrNull() ?: return 0
        val assetSums = parseSha256Sums(sumsJson) ?: return 0
        val localSums = File(rulesDir, SHA256SUMS_FILE).takeIf { it.exists() }
            ?.let { parseSha256Sums(it.readText(Charsets.UTF_8)) }

        var verified = 0
        for (name in REQUIRED_FILES) {
            // Names missing from the asset manifest are neither written nor counted.
            val expected = assetSums[name] ?: continue
            val f = File(rulesDir, name)
            // Only files missing or matching neither the local manifest (possibly from a mirror
            // sync) nor the asset manifest are rewritten, and only with asset bytes that match the
            // asset manifest.
            if (!f.exists() || sha256Hex(f).let { it != expected && it != localSums?.get(name) }) {
                val bytes = runCatching {
                    assetsManager.open("$ASSET_DIR/$name").use { it.readBytes() }
                }.getOrNull() ?: continue
                val actual = sha256Hex(bytes)
                if (actual != expected) continue
                writeAtomic(f, bytes)
            }
            // Counted both when an existing file was kept and when it was rewritten from assets.
            verified++
        }
        val manifestFile = File(rulesDir, SHA256SUMS_FILE)
        // Written only when absent, so a manifest promoted from a mirror is not overwritten by the
        // bundled one.
        if (!manifestFile.exists()) {
            writeAtomic(manifestFile, sumsJson.toByteArray(Charsets.UTF_8))
        }
        return verified
    }

    /**
     * Optional HTTPS mirror refresh. `".../$SHA256SUMS_FILE"` is fetched first; every `*.srs` blob must match SHA256.
     * On any byte mismatch nothing is promoted from staging.
     */
    fun syncFromMirror(baseUrl: String = DEFAULT_MIRROR_BASE_URL, forceFull: Boolean = false): SyncResult {
        // Seeding first means failure results below still report a meaningful local count.
        ensureBundledRulesExtracted()
        val base = baseUrl.trim().trimEnd('/')
        // Rejected before any network access.
        if (!base.startsWith("https://", ignoreCase = true)) {
            return SyncResult(false, "", countVerifiedLocalFiles(), rulesDir.absolutePath, "insecure_mirror_url")
        }

        val sumsBytes = runCatching { fetcher.fetchBytes("$base/${SHA256SUMS_FILE}") }
            .getOrElse { return SyncResult(false, "", countVerifiedLocalFiles(), rulesDir.absolutePath, it.message ?: "fetch_sha256sums_failed") }
        val sumsJson = String(sumsBytes, Charsets.UTF_8)
        val sums = parseSha256Sums(sumsJson) ?: return SyncResult(
            false,
            "",
            countVerifiedLocalFiles(),
            rulesDir.absolutePath,
            "invalid_sha256sums_manifest",
        )
        // All four names must be listed; extra entries are allowed and ignored.
        if (!REQUIRED_FILES.all { sums.containsKey(it) }) {
            return SyncResult(false, "", countVerifiedLocalFiles(), rulesDir.absolutePath, "invalid_sha256sums_manifest")
        }

        // Wiped and recreated on each call, under rulesDir, so partial downloads from an earlier
        // run never leak in.
        val staging = File(rulesDir, ".staging").apply {
            if (exists()) deleteRecursively()
            mkdirs()
        }
        var updated = false
        val staged = mutableMapOf<String, File>()
        try {
            for (name in REQUIRED_FILES) {
                val expected = sums.getValue(name)
                val current = File(rulesDir, name)
                // forceFull=true: refresh even when the file already matches.
                // When false, skip blobs that already match the manifest hash.
                if (!forceFull && current.exists() && sha256Hex(current).equals(expected, ignoreCase = false)) {
                    continue
                }
                val bytes = fetcher.fetchBytes("$base/$name")
                // Payloads of 128 bytes or fewer are rejected.
                if (bytes.size <= MIN_SRS_BYTES) {
                    // Returning here leaves earlier staged files unpromoted; the finally block
                    // still deletes staging.
                    return SyncResult(false, "", countVerifiedLocalFiles(), rulesDir.absolutePath, "srs_payload_too_small:$name")
                }
                val actual = sha256Hex(bytes)
                if (!actual.equals(expected, ignoreCase = false)) {
                    return SyncResult(false, "", countVerifiedLocalFiles(), rulesDir.absolutePath, "sha256_mismatch:$name")
                }
                val tmp = File(staging, name)
                tmp.writeBytes(bytes)
                staged[name] = tmp
                updated = true
            }
            // When every file already matched, neither blobs nor the manifest are rewritten, yet a
            // version is still returned.
            if (updated) {
                for ((name, tmp) in staged) {
                    val dest = File(rulesDir, name)
                    if (dest.exists()) dest.delete()
                    // If rename fails, the staged bytes are copied into place instead.
                    if (!tmp.renameTo(dest)) {
                        dest.writeBytes(tmp.readBytes())
                    }
                }
                // The manifest is written only after all blobs are in place, then the cache entry
                // is dropped so the next count rehashes.
                writeAtomic(File(rulesDir, SHA256SUMS_FILE), sumsBytes)
                invalidateVerifiedCache(rulesDir)
            }
        } finally {
            staging.deleteRecursively()
        }

        // Derived from the fetched manifest's hash, so identical manifests give the same
        // 12-character version whether or not anything was updated.
        val version = sha256Hex(sumsBytes).take(12)
        return SyncResult(
            updated = updated,
            version = version,
            verifiedFiles = countVerifiedLocalFiles(),
            rulesDirPath = rulesDir.absolutePath,
            error = null,
        )
    }

    /**
     * Format is "len:mtime|len:mtime|…", manifest first then each required file in list order; a
     * missing file contributes 0:0.
     */
    private fun buildStamp(dir: File, sums: File): String {
        val sb = StringBuilder(128)
        sb.append(sums.length()).append(':').append(sums.lastModified())
        for (name in REQUIRED_FILES) {
            val f = File(dir, name)
            sb.append('|').append(f.length()).append(':').append(f.lastModified())
        }
        return sb.toString()
    }

    /**
     * Writes to "<name>.tmp" and renames over the destination; if rename fails it writes the
     * destination directly and removes the temp file.
     */
    private fun writeAtomic(dest: File, data: ByteArray) {
        dest.parentFile?.mkdirs()
        val tmp = File(dest.parentFile, dest.name + ".tmp")
        tmp.writeBytes(data)
        if (dest.exists()) dest.delete()
        if (!tmp.renameTo(dest)) {
            dest.writeBytes(data)
            tmp.delete()
        }
    }

    companion object {
        const val DEFAULT_MIRROR_BASE_URL: String = "https://rules-mirror.example/rules"
        private const val ASSET_DIR = "rules"
        private const val SHA256SUMS_FILE = "SHA256SUMS"
        private const val MIN_SRS_BYTES = 128
        /**
         * Order fixes both the iteration order of every loop and the stamp layout.
         */
        val REQUIRED_FILES = listOf(
            "geoip-cn.srs",
            "geosite-cn.srs",
            "geosite-geolocation-!cn.srs",
            "geosite-category-ads-all.srs",
        )

        /**
         * Maps a rules directory path to (stamp, verified count); kept in the companion so all
         * instances share it.
         */
        private val verifiedStampCache = ConcurrentHashMap<String, Pair<String, Int>>()
        fun invalidateVerifiedCache(rulesDir: File) {
            verifiedStampCache.remove(rulesDir.absolutePath)
        }

        fun parseSha256Sums(contents: String): Map<String, String>? {
            val out = LinkedHashMap<String, String>()
            // A line must be 64 hex digits, whitespace, an optional '*', then a name with no
            // whitespace, slash or backslash; other lines are ignored silently.
            val linePattern = Pattern.compile("^([0-9a-fA-F]{64})\\s+\\*?([^\\s/\\\\]+)$")
            for (line in contents.lineSequence()) {
                val trimmed = line.trim()
                if (trimmed.isEmpty()) continue
                val m = linePattern.matcher(trimmed)
                if (!m.matches()) continue
                val digest = m.group(1).lowercase()
                val name = m.group(2)
                // A repeated name keeps the digest from its last line.
                out[name] = digest
            }
            // Null rather than an empty map, so callers treat a manifest with no valid lines as
            // invalid.
            return out.takeIf { it.isNotEmpty() }
        }

        fun sha256Hex(file: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            val buf = ByteArray(8 * 1024)
            FileInputStream(file).use { fis ->
                var read = fis.read(buf)
                // Stops when read returns -1 at end of stream.
                while (read > 0) {
                    md.update(buf, 0, read)
                    read = fis.read(buf)
                }
            }
            return digestToHex(md.digest())
        }

        fun sha256Hex(data: ByteArray): String = digestToHex(MessageDigest.getInstance("SHA-256").digest(data))

        private fun digestToHex(digest: ByteArray): String {
            val sb = StringBuilder(digest.size * 2)
            for (b in digest) {
                // High nibble then low nibble, lowercase: byte 0xAB gives "ab", 0x05 gives "05".
                sb.append(Character.forDigit((b.toInt() shr 4) and 0x0f, 16))
                sb.append(Character.forDigit(b.toInt() and 0x0f, 16))
            }
            return sb.toString()
        }
    }
}
