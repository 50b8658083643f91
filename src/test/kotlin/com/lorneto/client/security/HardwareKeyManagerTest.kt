package com.lorneto.client.security

import android.util.Base64
import java.io.File
import javax.crypto.AEADBadTagException
import mynet.host.AndroidKeyStoreStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** HardwareKeyManager: the wrapped vault key and local-session sealing. */
@RunWith(RobolectricTestRunner::class)
class HardwareKeyManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dekFile get() = File(app.noBackupFilesDir, "mynet_vault_dek.bin")

    @Before fun keystore() {
        AndroidKeyStoreStandIn.install()
        HardwareKeyManager.wipeVaultMaterial(app)
    }

    private fun failure(block: () -> Unit) = runCatching(block).exceptionOrNull()

    @Test fun sealedSessionOpensOnlyWithTheSameKeyAndIntactBytes() {
        val sealed = HardwareKeyManager.sealLocalSession(app, "{\"token\":\"秘密\"}")
        assertEquals("{\"token\":\"秘密\"}", HardwareKeyManager.openLocalSession(app, sealed))
        assertFalse(sealed == HardwareKeyManager.sealLocalSession(app, "{\"token\":\"秘密\"}")) // fresh IV each time

        assertTrue(failure { HardwareKeyManager.openLocalSession(app, sealed, ByteArray(32) { 7 }) } is AEADBadTagException)
        val bytes = Base64.decode(sealed, Base64.NO_WRAP)
        bytes[bytes.size - 1] = (bytes.last() + 1).toByte()
        assertTrue(failure { HardwareKeyManager.openLocalSession(app, Base64.encodeToString(bytes, Base64.NO_WRAP)) } is AEADBadTagException)
        // Same key, other associated data: the vault's own sealing cannot be opened as a session.
        val dek = HardwareKeyManager.getOrCreateVaultDek(app)
        val other = HardwareKeyManager.sealWithDek(dek, "x".toByteArray(), "other-aad".toByteArray())
        assertTrue(failure { HardwareKeyManager.openLocalSession(app, other) } is AEADBadTagException)
        assertTrue(failure { HardwareKeyManager.openLocalSession(app, Base64.encodeToString(ByteArray(27), Base64.NO_WRAP)) } is IllegalArgumentException)
        assertTrue(failure { HardwareKeyManager.sealLocalSession(app, "x", ByteArray(16)) } is IllegalArgumentException)
        // An override key is the caller's: it is used, and not wiped.
        val mine = ByteArray(32) { 3 }
        assertEquals("y", HardwareKeyManager.openLocalSession(app, HardwareKeyManager.sealLocalSession(app, "y", mine), mine))
        assertArrayEquals(ByteArray(32) { 3 }, mine)
    }

    @Test fun vaultKeyIsWrappedOnDiskReusedAndReplacedWhenUnreadable() {
        val dek = HardwareKeyManager.getOrCreateVaultDek(app)
        assertEquals(32, dek.size)
        val stored = dekFile.readBytes()
        assertEquals(12 + 32 + 16, stored.size) // IV, wrapped key, tag: never the key itself
        assertFalse(stored.toList().windowed(32).contains(dek.toList()))
        // Not the cache: a changed mtime makes it unwrap the file again, giving the same key.
        dekFile.setLastModified(dekFile.lastModified() - 10_000)
        assertArrayEquals(dek, HardwareKeyManager.getOrCreateVaultDek(app))
        val sealed = HardwareKeyManager.sealLocalSession(app, "session")

        // A file the wrap key cannot open yields a new key; what it sealed stays closed.
        stored[20] = (stored[20] + 1).toByte()
        dekFile.writeBytes(stored)
        val replaced = HardwareKeyManager.getOrCreateVaultDek(app)
        assertFalse(replaced.contentEquals(dek))
        assertTrue(failure { HardwareKeyManager.openLocalSession(app, sealed) } is AEADBadTagException)

        HardwareKeyManager.wipeVaultMaterial(app)
        assertFalse(dekFile.exists())
        assertFalse(HardwareKeyManager.getOrCreateVaultDek(app).contentEquals(replaced))
    }
}
