/*
 * Writes image bytes into the shared Pictures/MyNet folder and registers them with MediaStore so
 * gallery apps list them, reporting failure as false rather than throwing. From API 29 a
 * MediaStore row is inserted first and the bytes go through its content URI; on older releases the
 * file is written directly and then indexed.
 */
package com.lorneto.client.system

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/**
 * 将通告海报等图片保存到系统相册（Pictures/MyNet）。
 */
object GallerySaver {
    /**
     * @param bytes PNG（或与 [mimeType] 一致的图片字节）
     * @param displayName 文件名（含扩展名），非法字符会被替换为下划线
     */
    fun saveImageToGallery(
        context: Context,
        bytes: ByteArray,
        displayName: String,
        mimeType: String = "image/png",
    ): Boolean {
        // Empty input is rejected before any MediaStore row or file is created.
        if (bytes.isEmpty()) {
            return false
        }
        // Every character outside ASCII letters, digits, dot, underscore and hyphen becomes an
        // underscore, so two non-ASCII characters, a space and 1.png give ___1.png. Since
        // whitespace is replaced too, the timestamped fallback applies only to an empty name, and
        // it always ends in .png whatever mimeType is.
        val safeName = displayName.replace(Regex("[^a-zA-Z0-9._-]"), "_").ifBlank {
            "mynet_poster_${System.currentTimeMillis()}.png"
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, safeName)
                put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/MyNet",
                )
                // IS_PENDING hides the entry from other apps until the bytes are written and the
                // flag is reset to 0.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return false
            val success = runCatching {
                // A null stream is turned into an error so it counts as a failure like a write
                // exception.
                resolver.openOutputStream(uri)?.use { stream ->
                    stream.write(bytes)
                    stream.flush()
                } ?: error("Null output stream for MediaStore URI")
            }.isSuccess
            if (success) {
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
                true
            } else {
                // The pending row is removed so no empty entry is left behind.
                resolver.delete(uri, null, null)
                false
            }
        } else {
            runCatching {
                val dir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "MyNet",
                )
                dir.mkdirs()
                val outFile = File(dir, safeName)
                // writeBytes overwrites any existing file of the same name in MyNet.
                outFile.writeBytes(bytes)
                @Suppress("DEPRECATION")
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, safeName)
                    put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                    @Suppress("DEPRECATION")
                    put(MediaStore.Images.Media.DATA, outFile.absolutePath)
                }
                // Registering the absolute path through the DATA column adds the written file to
                // the media index.
                context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            }.fold(
                onSuccess = { true },
                onFailure = { false },
            )
        }
    }
}
