package com.lorneto.client.system

import java.io.File
import java.security.MessageDigest
import mynet.host.LoopbackTls
import mynet.host.UpdateDownloadServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** AppUpgradeInstaller: URL and digest checks, verification before install, install permission. */
@RunWith(RobolectricTestRunner::class)
class AppUpgradeInstallerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<Map<String, Any?>>()
    private val launched = mutableListOf<File>()
    private val apk = File(app.cacheDir, "updates/mynet-update.apk")
    private val part = File(app.cacheDir, "updates/mynet-update.apk.part")
    private lateinit var server: UpdateDownloadServer

    @Before fun setUp() {
        LoopbackTls.trust()
        server = UpdateDownloadServer.start()
    }

    private fun installer(downloader: AppUpgradeInstaller.ApkDownloader = AppUpgradeInstaller.HttpsApkDownloader, launch: (File) -> Unit = { launched += it }) =
        AppUpgradeInstaller(app, downloader) { _, file -> launch(file) }

    private fun AppUpgradeInstaller.run(url: String, sha: String) = downloadAndInstallApk(url, sha, "2.0.0") { events += it }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test fun urlAndDigestAreCheckedBeforeAnyDownload() {
        val never = object : AppUpgradeInstaller.ApkDownloader {
            override fun downloadToFile(url: String, targetFile: File, onProgress: (Long, Long) -> Unit) = error("downloaded")
        }
        val cases = mapOf(
            "http://127.0.0.1/x.apk" to server.sha256,
            " ${server.url}" to "z".repeat(64),
            server.url to server.sha256.dropLast(1),
        )
        for ((url, sha) in cases) {
            events.clear()
            val result = installer(never).run(url, sha)
            val error = if (url.startsWith("http:")) "insecure_apk_url" else "invalid_expected_sha256"
            assertEquals(AppUpgradeInstaller.InstallResult("error", "2.0.0", error = error), result)
            assertEquals(listOf(mapOf("type" to "error", "status" to "error", "error" to error)), events)
        }
    }

    @Test fun verifiedDownloadIsInstalledAndMismatchOrFailureLeavesNoFile() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Upper-case, padded digests are accepted.
        val ok = installer().run(server.url, "  ${server.sha256.uppercase()} ")
        assertEquals(AppUpgradeInstaller.InstallResult("installing", "2.0.0", apk.absolutePath), ok)
        assertEquals(listOf(apk), launched)
        assertEquals(server.sha256, sha256(apk.readBytes()))
        assertFalse(part.exists())
        val stages = events.map { it["stage"] }
        assertEquals(listOf("downloading", "verifying", "installing", "done"), stages.distinct())
        // Download progress never reaches 100: only verification may report it.
        val verifying = stages.indexOf("verifying")
        assertTrue(events.take(verifying).all { (it["progress"] as Int) <= 99 } && events.take(verifying).size > 2)
        assertEquals(100, events[verifying + 1]["progress"])

        events.clear()
        val mismatch = installer().run(server.url, "0".repeat(64))
        assertEquals(AppUpgradeInstaller.InstallResult("sha256_mismatch", "2.0.0", error = "sha256_mismatch"), mismatch)
        assertEquals(server.sha256, events.last()["actualSha256"])
        assertFalse(apk.exists() || part.exists()) // the earlier verified file is gone too
        assertEquals(1, launched.size)

        val failed = installer().run(server.url + ".missing", server.sha256)
        assertEquals("HTTP 404 downloading APK", failed.error)
        assertFalse(apk.exists() || part.exists())
    }

    @Test fun withoutInstallPermissionTheVerifiedApkIsKeptAndNotLaunched() {
        val bytes = ByteArray(5000) { it.toByte() }
        val plain = object : AppUpgradeInstaller.ApkDownloader {
            override fun downloadToFile(url: String, targetFile: File, onProgress: (Long, Long) -> Unit) {
                targetFile.writeBytes(bytes)
                onProgress(5000, 5000)
            }
        }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val result = installer(plain).run("https://updates.invalid/a.apk", sha256(bytes))
        assertEquals(AppUpgradeInstaller.InstallResult("permission_required", "2.0.0", apk.absolutePath), result)
        assertTrue(apk.readBytes().contentEquals(bytes))
        assertTrue(launched.isEmpty())
        assertEquals("permission_required", events.last()["type"])
        assertEquals(99, events.first { it["downloadedBytes"] == 5000L }["progress"])

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val refused = installer(plain) { throw IllegalStateException("no installer") }.run("https://updates.invalid/a.apk", sha256(bytes))
        assertEquals(AppUpgradeInstaller.InstallResult("error", "2.0.0", error = "no installer"), refused)
    }
}
