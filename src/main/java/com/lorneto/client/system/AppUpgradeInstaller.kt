/*
 * Downloads an update APK over HTTPS, checks its SHA-256 against an expected value, and hands the
 * file to the system package installer. downloadAndInstallApk drives the whole flow. It validates
 * the inputs, streams the download into a ".part" file in the cache "updates" directory, and
 * verifies the hash. The hash comes from the downloader when it can digest while writing, and
 * otherwise from re-reading the file. It then moves the file to its final name, checks the install
 * permission and launches the installer. Each stage is reported through a map-based progress
 * callback, and the returned InstallResult's status tells where the flow stopped.
 */
package com.lorneto.client.system

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Both collaborators can be replaced through the constructor; when they are omitted, the nested
 * HttpsApkDownloader and DefaultInstallerLauncher objects are used.
 */
class AppUpgradeInstaller(
    private val context: Context,
    private val downloader: ApkDownloader = HttpsApkDownloader,
    private val installerLauncher: InstallerLauncher = DefaultInstallerLauncher,
) {
    interface ApkDownloader {
        /**
         * Implementations write the body to targetFile and report progress; failure must be
         * signalled by throwing, which downloadAndInstallApk turns into an "error" result after
         * deleting the partial file.
         */
        fun downloadToFile(
            url: String,
            targetFile: File,
            onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit,
        )
    }

    /**
     * Optional extension: downloaders that compute the SHA-256 as a stream while
     * writing the file, so the file does not have to be read a second time.
     * The plain [ApkDownloader] path still works — callers fall back to
     * [computeSha256Hex] then.
     */
    interface DigestingApkDownloader : ApkDownloader {
        /**
         * The returned hex digest is compared case-insensitively with the expected hash and takes
         * the place of the second read done by computeSha256Hex.
         */
        fun downloadAndDigest(
            url: String,
            targetFile: File,
            onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit,
        ): String
    }

    fun interface InstallerLauncher {
        fun launchInstallIntent(context: Context, apkFile: File)
    }

    /**
     * The status is "error", "sha256_mismatch", "permission_required" or "installing"; apkPath is
     * set only for the last two.
     */
    data class InstallResult(
        val status: String,
        val version: String,
        val apkPath: String? = null,
        val error: String? = null,
    ) {
        /**
         * Null values are kept, so every map carries all four keys.
         */
        fun toMap(): Map<String, Any?> = mapOf(
            "status" to status,
            "version" to version,
            "apkPath" to apkPath,
            "error" to error,
        )
    }

    /**
     * Before API 26 there is no per-app permission to query, so installs are reported as allowed.
     */
    fun canRequestPackageInstalls(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.packageManager.canRequestPackageInstalls()
        } else {
            true
        }
    }

    /**
     * Returns false instead of throwing when starting the settings screen fails, for example when
     * no activity handles the intent.
     */
    fun openInstallUnknownAppsSettings(): Boolean {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            )
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
        // Needed because context may be a non-Activity context, which cannot start an activity
        // without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return runCatching {
            context.startActivity(intent)
            true
        }.getOrDefault(false)
    }

    /**
     * With the default downloader the network I/O runs on the calling thread, so it must be called
     * off the main thread. Reported percentages rise from 0, stay at or below 99 during the
     * download, are 99 while verifying, and reach 100 once the file is in place.
     */
    fun downloadAndInstallApk(
        downloadUrl: String,
        expectedSha256: String,
        version: String,
        onProgress: (Map<String, Any?>) -> Unit = {},
    ): InstallResult {
        val url = downloadUrl.trim()
        // The hash is lowercased because SHA256_REGEX accepts only lowercase hex, so an uppercase
        // hash still passes the check.
        val expectedHash = expectedSha256.trim().lowercase()
        if (!url.startsWith("https://", ignoreCase = true)) {
            val error = "insecure_apk_url"
            onProgress(mapOf("type" to "error", "status" to "error", "error" to error))
            return InstallResult(status = "error", version = version, error = error)
        }
        if (!SHA256_REGEX.matches(expectedHash)) {
            val error = "invalid_expected_sha256"
            onProgress(mapOf("type" to "error", "status" to "error", "error" to error))
            return InstallResult(status = "error", version = version, error = error)
        }

        val cacheDir = File(context.cacheDir, "updates").also { it.mkdirs() }
        val tempFile = File(cacheDir, "mynet-update.apk.part")
        val apkFile = File(cacheDir, "mynet-update.apk")
        // Both files are removed first, so a leftover from an earlier run can never be verified or
        // installed.
        tempFile.deleteIfExists()
        apkFile.deleteIfExists()

        onProgress(
            mapOf(
                "type" to "progress",
                "stage" to "downloading",
                "progress" to 0,
                "progressPercent" to 0,
                "version" to version,
            ),
        )

        // The safe cast picks the streaming-digest path when the downloader supports it; otherwise
        // downloadedSha256Hex stays null and the file is hashed after the download.
        val digestingDownloader = downloader as? DigestingApkDownloader
        val downloadedSha256Hex: String?
        try {
            downloadedSha256Hex = if (digestingDownloader != null) {
                digestingDownloader.downloadAndDigest(url, tempFile) { downloaded, total ->
                    reportDownloadProgress(onProgress, version, downloaded, total)
                }
            } else {
                downloader.downloadToFile(url, tempFile) { downloaded, total ->
                    reportDownloadProgress(onProgress, version, downloaded, total)
                }
                null
            }
        } catch (error: Throwable) {
            // Catching Throwable makes every download failure, including runtime errors, delete
            // the partial file; the message falls back to "download_failed" when the exception has
            // none.
            tempFile.deleteIfExists()
            val message = error.message ?: "download_failed"
            onProgress(mapOf("type" to "error", "stage" to "error", "status" to "error", "error" to message))
            return InstallResult(status = "error", version = version, error = message)
        }

        onProgress(
            mapOf(
                "type" to "progress",
                "stage" to "verifying",
                "progress" to 99,
                "progressPercent" to 99,
                "version" to version,
            ),
        )

        val actualSha256 = downloadedSha256Hex ?: computeSha256Hex(tempFile)
        if (!actualSha256.equals(expectedHash, ignoreCase = true)) {
            tempFile.deleteIfExists()
            val result = InstallResult(
                status = "sha256_mismatch",
                version = version,
                error = "sha256_mismatch",
            )
            onProgress(
                mapOf(
                    "type" to "error",
                    "stage" to "error",
                    "status" to result.status,
                    "expectedSha256" to expectedHash,
                    "actualSha256" to actualSha256,
                    "error" to result.error,
                ),
            )
            return result
        }

        // If renameTo fails, the bytes are copied and the part file is deleted, so apkFile exists
        // on both paths.
        if (!tempFile.renameTo(apkFile)) {
            tempFile.copyTo(apkFile, overwrite = true)
            tempFile.deleteIfExists()
        }

        onProgress(
            mapOf(
                "type" to "progress",
                "stage" to "installing",
                "progress" to 100,
                "progressPercent" to 100,
                "filePath" to apkFile.absolutePath,
                "version" to version,
            ),
        )

        // The check runs after verification, so the verified APK stays on disk and its path is
        // returned for a later install attempt.
        if (!canRequestPackageInstalls()) {
            val result = InstallResult(
                status = "permission_required",
                version = version,
                apkPath = apkFile.absolutePath,
            )
            onProgress(
                mapOf(
                    "type" to "permission_required",
                    "stage" to "error",
                    "status" to result.status,
                    "filePath" to result.apkPath,
                    "error" to "permission_required",
                    "version" to version,
                ),
            )
            return result
        }

        // The "installing" status only means the installer activity was started; the outcome of
        // the install itself is not observed here.
        return try {
            installerLauncher.launchInstallIntent(context, apkFile)
            val result = InstallResult(
                status = "installing",
                version = version,
                apkPath = apkFile.absolutePath,
            )
            onProgress(
                mapOf(
                    "type" to "installing",
                    "stage" to "done",
                    "status" to result.status,
                    "progressPercent" to 100,
                    "filePath" to result.apkPath,
                    "version" to version,
                ),
            )
            result
        } catch (error: Throwable) {
            val message = error.message ?: "launch_install_failed"
            val result = InstallResult(status = "error", version = version, error = message)
            onProgress(
                mapOf(
                    "type" to "error",
                    "stage" to "error",
                    "status" to result.status,
                    "error" to message,
                ),
            )
            result
        }
    }

    /**
     * Implements both interfaces; downloadToFile runs the same streaming code and discards the
     * digest.
     */
    object HttpsApkDownloader : DigestingApkDownloader {
        override fun downloadToFile(
            url: String,
            targetFile: File,
            onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit,
        ) {
            downloadAndDigest(url, targetFile, onProgress)
        }

        override fun downloadAndDigest(
            url: String,
            targetFile: File,
            onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit,
        ): String {
            // Opening the connection sends nothing yet; the request is made when responseCode is
            // read below.
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // The timeouts are in milliseconds: 20 s to connect and 60 s of silence allowed
                // between reads.
                connectTimeout = 20_000
                readTimeout = 60_000
                instanceFollowRedirects = true
                useCaches = false
            }
            try {
                val responseCode = connection.responseCode
                // error() throws IllegalStateException, whose message becomes the result's error.
                // The target file has not been opened yet, and the finally block still
                // disconnects.
                if (responseCode !in 200..299) {
                    error("HTTP $responseCode downloading APK")
                }

                // This is -1 when the server sends no length, and then no progress callbacks are
                // made at all.
                val totalBytes = connection.contentLengthLong
                var downloadedBytes = 0L
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 2)
                var lastPercent = -1
                // Digest is updated on the exact bytes written to disk, so the
                // hash needs no post-write re-read of the file.
                val digest = MessageDigest.getInstance("SHA-256")

                connection.inputStream.use { input ->
                    targetFile.outputStream().use { output ->
                        while (true) {
                            val read = input.read(buffer)
                            // read returns -1 at the end of the stream; a 0 also ends the loop.
                            if (read <= 0) {
                                break
                            }
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            downloadedBytes += read

                            if (totalBytes > 0L) {
                                // Progress is throttled to changes in the whole-number percent.
                                // For example, 5,120 of 10,240 bytes gives 50, and later chunks
                                // that still give 50 are not reported, so there are at most 101
                                // callbacks.
                                val percent = ((downloadedBytes * 100L) / totalBytes).toInt()
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    onProgress(downloadedBytes, totalBytes)
                                }
                            }
                        }
                        output.flush()
                    }
                }
                return digest.digest().toHex()
            } finally {
                connection.disconnect()
            }
        }
    }

    object DefaultInstallerLauncher : InstallerLauncher {
        override fun launchInstallIntent(context: Context, apkFile: File) {
            // The authority must match a FileProvider registered for the app and the file must lie
            // under its configured paths; otherwise getUriForFile throws, and the caller reports
            // that as an error result.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apkFile)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // This grants the installer read access to the content URI, which it could not
                // open otherwise.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
        }
    }

    private fun reportDownloadProgress(
        onProgress: (Map<String, Any?>) -> Unit,
        version: String,
        downloadedBytes: Long,
        totalBytes: Long,
    ) {
        // The value is capped at 99 so that 100 appears only after verification and the move; for
        // example, 10,240 of 10,240 bytes computes 100 and is reported as 99.
        val normalizedProgress = if (totalBytes > 0L) {
            ((downloadedBytes * 100L) / totalBytes).toInt().coerceIn(0, 99)
        } else {
            0
        }
        onProgress(
            mapOf(
                "type" to "progress",
                "stage" to "downloading",
                "progress" to normalizedProgress,
                "progressPercent" to normalizedProgress,
                "downloadedBytes" to downloadedBytes,
                "totalBytes" to totalBytes,
                "version" to version,
            ),
        )
    }

    /** Fallback SHA-256 over an already-written file (used by the plain downloader path). */
    private fun computeSha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        file.inputStream().use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) {
                    break
                }
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().toHex()
    }

    /**
     * The result of delete() is ignored, so a file that cannot be removed stays in place without
     * an error.
     */
    private fun File.deleteIfExists() {
        if (exists()) {
            delete()
        }
    }

    companion object {
        /**
         * The pattern allows exactly 64 lowercase hex characters, which is the 32-byte SHA-256
         * length.
         */
        private val SHA256_REGEX = Regex("^[0-9a-f]{64}$")

        private fun ByteArray.toHex(): String {
            val out = StringBuilder(size * 2)
            for (byte in this) {
                // Masking maps the signed byte into 0..255, so byte -1 becomes 255 and is written
                // as "ff"; forDigit yields lowercase letters, matching SHA256_REGEX.
                val value = byte.toInt() and 0xFF
                out.append(Character.forDigit(value ushr 4, 16))
                out.append(Character.forDigit(value and 0x0F, 16))
            }
            return out.toString()
        }
    }
}
