package com.lorneto.client.system

import com.lorneto.client.system.SrsRulesetManager.Companion.REQUIRED_FILES
import com.lorneto.client.system.SrsRulesetManager.Companion.sha256Hex
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import mynet.host.LoopbackTls
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Manifest parsing, bundled extraction and mirror promotion of the SRS rule sets. */
@RunWith(RobolectricTestRunner::class)
class SrsRulesetManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = SrsRulesetManager(app)
    private val dir get() = manager.rulesDir
    private val served = ConcurrentHashMap<String, ByteArray>()
    private val requests = CopyOnWriteArrayList<String>()
    private lateinit var base: String

    @Before fun mirror() {
        LoopbackTls.trust()
        val server = LoopbackTls.newServer()
        server.createContext("/rules/") { exchange ->
            val name = exchange.requestURI.path.removePrefix("/rules/")
            requests += name
            LoopbackTls.reply(exchange, served[name], "application/octet-stream")
        }
        server.start()
        base = LoopbackTls.baseUrl(server) + "/rules"
    }

    private fun bundled(name: String) = app.assets.open("rules/$name").use { it.readBytes() }
    private fun sums(files: Map<String, ByteArray>) = files.entries.joinToString("") { "${sha256Hex(it.value)}  ${it.key}\n" }
    private fun localBytes() = REQUIRED_FILES.map { File(dir, it).readBytes().toList() }

    /** Serves blobs and a manifest (listing [listed], by default the blobs' own digests). */
    private fun serve(blobs: Map<String, ByteArray>, listed: Map<String, ByteArray> = blobs) {
        served.clear()
        served.putAll(blobs)
        served["SHA256SUMS"] = sums(listed).toByteArray()
        requests.clear()
    }

    @Test fun manifestParsing() {
        val d1 = "AB".repeat(32)
        val d2 = "0c".repeat(32)
        val parsed = SrsRulesetManager.parseSha256Sums(
            "$d1  *geoip-cn.srs\r\n\n  $d2 geosite-cn.srs  \n${"1".repeat(64)} a/b.srs\n${"2".repeat(64)} a\\b.srs\n" +
                "${"3".repeat(63)} short.srs\n${"g".repeat(64)} hex.srs\n${"4".repeat(64)} two words.srs\n${"5".repeat(64)} geosite-cn.srs\n",
        )
        assertEquals(mapOf("geoip-cn.srs" to d1.lowercase(), "geosite-cn.srs" to "5".repeat(64)), parsed)
        assertNull(SrsRulesetManager.parseSha256Sums(" \n\n"))
        assertNull(SrsRulesetManager.parseSha256Sums("<html>not found</html>"))
    }

    @Test fun bundledExtractionRepairsOnlyMismatchedFilesAndKeepsAnExistingManifest() {
        assertEquals(4, manager.ensureBundledRulesExtracted())
        REQUIRED_FILES.forEach { assertArrayEquals(it, bundled(it), File(dir, it).readBytes()) }
        assertArrayEquals(bundled("SHA256SUMS"), File(dir, "SHA256SUMS").readBytes())
        assertEquals(4, manager.countVerifiedLocalFiles())

        File(dir, REQUIRED_FILES[1]).writeBytes(ByteArray(500))
        File(dir, REQUIRED_FILES[2]).delete()
        assertEquals(2, manager.countVerifiedLocalFiles())
        val untouched = File(dir, REQUIRED_FILES[0]).apply { setLastModified(1_000_000L) }
        assertEquals(4, manager.ensureBundledRulesExtracted())
        assertEquals(1_000_000L, untouched.lastModified())
        assertEquals(localBytes(), REQUIRED_FILES.map { bundled(it).toList() })

        // A manifest already in place (e.g. from a mirror) is not replaced by the bundled one.
        val mirrorSums = "${"7".repeat(64)}  ${REQUIRED_FILES[3]}\n"
        File(dir, "SHA256SUMS").writeText(mirrorSums)
        File(dir, REQUIRED_FILES[3]).delete()
        assertEquals(4, manager.ensureBundledRulesExtracted())
        assertEquals(mirrorSums, File(dir, "SHA256SUMS").readText())
        assertEquals(0, manager.countVerifiedLocalFiles())
    }

    @Test fun mirrorRejectsPlainHttpBadManifestsBadDigestsAndShortPayloads() {
        val fresh = REQUIRED_FILES.associateWith { Random.nextBytes(300) }
        serve(fresh)
        val insecure = manager.syncFromMirror(base.replace("https://", "http://"))
        assertEquals("insecure_mirror_url", insecure.error)
        assertTrue(requests.isEmpty())
        val bundledState = localBytes()
        val bundledSums = File(dir, "SHA256SUMS").readText()

        fun rejected(error: String) {
            val result = manager.syncFromMirror("$base/")
            assertEquals(error, result.error)
            assertFalse(result.updated)
            assertEquals(4, result.verifiedFiles)
            assertEquals(bundledState, localBytes())
            assertEquals(bundledSums, File(dir, "SHA256SUMS").readText())
            assertFalse(File(dir, ".staging").exists())
        }
        serve(fresh, listed = fresh - REQUIRED_FILES[3])
        rejected("invalid_sha256sums_manifest")
        served.remove("SHA256SUMS")
        rejected("HTTP 404 from $base/SHA256SUMS")
        serve(fresh + (REQUIRED_FILES[1] to Random.nextBytes(300)), listed = fresh)
        rejected("sha256_mismatch:${REQUIRED_FILES[1]}")
        serve(fresh + (REQUIRED_FILES[2] to Random.nextBytes(128)))
        rejected("srs_payload_too_small:${REQUIRED_FILES[2]}")
    }

    @Test fun mirrorPromotesVerifiedSetThenSkipsMatchingFilesUnlessForced() {
        manager.ensureBundledRulesExtracted()
        val fresh = REQUIRED_FILES.associateWith { Random.nextBytes(129) } + (REQUIRED_FILES[0] to bundled(REQUIRED_FILES[0]))
        serve(fresh)
        val manifest = served.getValue("SHA256SUMS")
        val result = manager.syncFromMirror(base)
        assertEquals(SrsRulesetManager.SyncResult(true, sha256Hex(manifest).take(12), 4, dir.absolutePath), result)
        assertEquals(listOf("SHA256SUMS") + REQUIRED_FILES.drop(1), requests.toList()) // a matching file is not fetched
        assertEquals(REQUIRED_FILES.map { fresh.getValue(it).toList() }, localBytes())
        assertArrayEquals(manifest, File(dir, "SHA256SUMS").readBytes())
        assertFalse(File(dir, ".staging").exists())

        requests.clear()
        assertFalse(manager.syncFromMirror(base).updated)
        assertEquals(listOf("SHA256SUMS"), requests.toList())
        requests.clear()
        assertTrue(manager.syncFromMirror(base, forceFull = true).updated)
        assertEquals(listOf("SHA256SUMS") + REQUIRED_FILES, requests.toList())

        // A later bundled extraction repairs the broken file alone and keeps the mirror's others.
        File(dir, REQUIRED_FILES[1]).writeBytes(ByteArray(500))
        assertEquals(4, manager.ensureBundledRulesExtracted())
        val kept = REQUIRED_FILES.map { sha256Hex(if (it == REQUIRED_FILES[1]) bundled(it) else fresh.getValue(it)) }
        assertEquals(kept, REQUIRED_FILES.map { sha256Hex(File(dir, it)) })
        assertEquals(3, manager.countVerifiedLocalFiles())
    }
}
