/*
 * Keeps two kinds of Android Keystore key material. The first is an EC P-256 key that signs
 * proof-of-possession request payloads. The second is an AES wrap key that encrypts a random
 * 32-byte data key (DEK), stored as a file under noBackupFilesDir. Once unwrapped, the DEK seals
 * and opens local session strings with AES-GCM under a fixed AAD, with the IV prepended and the
 * result Base64-encoded. The cached keys, the cached DEK and the file metadata it was read under
 * live in this singleton and are changed under one lock, and a cached DEK is reused only while the
 * file's path, modification time and length still match. Keys are created lazily on first use,
 * trying StrongBox first on API 28 and later, and wipeVaultMaterial removes the file and wrap key
 * so the next DEK request creates fresh material.
 */
package com.lorneto.client.security

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.ProviderException
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object HardwareKeyManager {
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val VAULT_WRAP_ALIAS = "mynet_vault_wrap_aes_v1"
    private const val VAULT_DEK_FILE = "mynet_vault_dek.bin"
    /**
     * The 12-byte IV and 128-bit tag apply both to the wrapped DEK file and to sealed session
     * payloads.
     */
    private const val GCM_IV_LEN = 12
    private const val GCM_TAG_BITS = 128
    private const val DEK_BYTES = 32
    private const val POP_KEY_ALIAS = "mynet_device_pop_ec_p256_v1"
    /**
     * Single monitor guarding key creation, the DEK file and the DEK cache fields;
     * cachedPopKeyInfo is also read without it on the fast path of ensureHardwarePoPKey.
     */
    private val lock = Any()

    @Volatile
    private var cachedVaultWrapKey: SecretKey? = null

    @Volatile
    private var cachedPopPrivateKey: PrivateKey? = null

    /**
     * The DEK cache fields are not volatile, and the code here reads and writes them while holding
     * lock. Path, modification time and length record the file state the DEK came from, with -1
     * meaning nothing is cached.
     */
    private var cachedVaultDek: ByteArray? = null
    private var cachedVaultDekPath: String? = null
    private var cachedVaultDekLastModified: Long = -1L
    private var cachedVaultDekLength: Long = -1L

    @Volatile
    private var cachedPopKeyInfo: PoPKeyInfo? = null

    /**
     * Zeroes the previous cached DEK before replacing it with a private copy, so the caller keeps
     * ownership of dek and may return or wipe it. Must run with lock held.
     */
    private fun cacheVaultDekLocked(dek: ByteArray, path: String, lastModified: Long, length: Long) {
        cachedVaultDek?.fill(0)
        cachedVaultDek = dek.copyOf()
        cachedVaultDekPath = path
        cachedVaultDekLastModified = lastModified
        cachedVaultDekLength = length
    }

    /**
     * Returns the PoP public key, X.509-encoded and Base64 without line wraps, plus whether the
     * key reports as StrongBox-backed. It creates the key pair on first use and also caches the
     * private key for signPoP.
     */
    fun ensureHardwarePoPKey(): PoPKeyInfo {
        // Double-checked lazy init: this volatile read returns without locking once info exists,
        // and the repeat check inside the lock keeps two threads from both generating the key
        // pair.
        cachedPopKeyInfo?.let { return it }
        synchronized(lock) {
            cachedPopKeyInfo?.let { return it }
            val keyStore = loadKeyStore()
            if (!keyStore.containsAlias(POP_KEY_ALIAS)) {
                generatePopKeyPair(preferStrongBox = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                // Reloads the store so the entry the generator just wrote is read through this
                // instance.
                keyStore.load(null)
            }
            // A missing certificate or key after generation is fatal and reaches the caller as
            // IllegalStateException.
            val certificate = keyStore.getCertificate(POP_KEY_ALIAS)
                ?: throw IllegalStateException("AndroidKeyStore missing certificate for $POP_KEY_ALIAS")
            val privateKey = keyStore.getKey(POP_KEY_ALIAS, null) as? PrivateKey
                ?: throw IllegalStateException("AndroidKeyStore missing private key for $POP_KEY_ALIAS")
            cachedPopPrivateKey = privateKey
            val publicKey = Base64.encodeToString(certificate.publicKey.encoded, Base64.NO_WRAP)
            return PoPKeyInfo(
                publicKeyB64 = publicKey,
                keyType = "ecdsa_p256",
                strongBoxBacked = isStrongBoxBacked(privateKey)
            ).also { cachedPopKeyInfo = it }
        }
    }

    fun buildCanonicalPoPPayload(
        method: String,
        path: String,
        timestamp: Long,
        nonce: String,
        bodyHash: String
    ): String {
        // Normalizes each field before joining them with newlines, for example ("post", " /v1/x ",
        // 1700, "abc", "h") gives "pop-v1\nPOST\n/v1/x\n1700\nabc\nh"; a server must build the
        // identical string to verify the signature.
        return "pop-v1\n${method.trim().uppercase(Locale.US)}\n${path.trim()}\n$timestamp\n${nonce.trim()}\n${bodyHash.trim()}"
    }

    /**
     * Signs the canonical payload with SHA256withECDSA and returns the DER signature as Base64
     * without wraps. The whole call runs under lock, and on a cold cache it loads or creates the
     * same key as ensureHardwarePoPKey without filling cachedPopKeyInfo.
     */
    fun signPoP(method: String, path: String, timestamp: Long, nonce: String, bodyHash: String): String {
        synchronized(lock) {
            var privateKey = cachedPopPrivateKey
            if (privateKey == null) {
                val keyStore = loadKeyStore()
                if (!keyStore.containsAlias(POP_KEY_ALIAS)) {
                    generatePopKeyPair(preferStrongBox = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    keyStore.load(null)
                }
                privateKey = keyStore.getKey(POP_KEY_ALIAS, null) as? PrivateKey
                    ?: throw IllegalStateException("AndroidKeyStore PoP private key unavailable")
                cachedPopPrivateKey = privateKey
            }
            val payload = buildCanonicalPoPPayload(method, path, timestamp, nonce, bodyHash)
            val signature = Signature.getInstance("SHA256withECDSA")
            signature.initSign(privateKey)
            signature.update(payload.toByteArray(Charsets.UTF_8))
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
        }
    }

    // --- Vault DEK ---

    fun getOrCreateVaultDek(context: Context): ByteArray {
        // All DEK file access and cache updates happen under lock, so concurrent callers get
        // either the same cached DEK or one newly written DEK.
        synchronized(lock) {
            val file = File(context.noBackupFilesDir, VAULT_DEK_FILE)
            val currentPath = file.absolutePath

            // Try to unwrap existing DEK
            if (file.exists() && file.length() > GCM_IV_LEN) {
                // Modification time and length act as a cheap change check: if the file was
                // replaced, either value differing forces a fresh unwrap instead of a cache hit.
                val currentLastModified = file.lastModified()
                val currentLength = file.length()

                // Return cached if metadata matches
                cachedVaultDek?.let { cached ->
                    if (cached.size == DEK_BYTES &&
                        cachedVaultDekPath == currentPath &&
                        cachedVaultDekLastModified == currentLastModified &&
                        cachedVaultDekLength == currentLength
                    ) {
                        // Returns a copy so callers may zero their array without wiping the cache.
                        return cached.copyOf()
                    }
                }

                val wrapKey = ensureVaultWrapKey()
                val wrapped = file.readBytes()
                // Splits the stored bytes into the 12-byte IV and the ciphertext with its 16-byte
                // tag; a stored 32-byte DEK makes a 12 + 32 + 16 = 60-byte file.
                val iv = wrapped.copyOfRange(0, GCM_IV_LEN)
                val ciphertext = wrapped.copyOfRange(GCM_IV_LEN, wrapped.size)
                // Any failure, such as a tag mismatch after the wrap key was recreated, becomes
                // null. The code then falls through to generate a new DEK that overwrites the
                // file, and data sealed under the old DEK no longer opens.
                val dek = runCatching {
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    cipher.init(Cipher.DECRYPT_MODE, wrapKey, GCMParameterSpec(GCM_TAG_BITS, iv))
                    cipher.doFinal(ciphertext)
                }.getOrNull()
                if (dek != null && dek.size == DEK_BYTES) {
                    cacheVaultDekLocked(dek, currentPath, currentLastModified, currentLength)
                    // Returns the decrypted array itself, since the cache already holds its own
                    // copy.
                    return dek
                }
            }

            // Generate new DEK
            val wrapKey = ensureVaultWrapKey()
            val newDek = ByteArray(DEK_BYTES).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed because the keystore key demands randomized encryption; the provider
            // picks the IV, which is read back from cipher.iv.
            cipher.init(Cipher.ENCRYPT_MODE, wrapKey)
            val iv = cipher.iv
            val ciphertext = cipher.doFinal(newDek)
            // Stored layout: IV followed by GCM ciphertext and tag.
            val wrapped = iv + ciphertext
            file.parentFile?.mkdirs()
            // Writes to a temp file and renames it over the target; if the rename fails, the bytes
            // are written directly and the temp file is removed.
            val tmpFile = File(file.parentFile, "$VAULT_DEK_FILE.tmp")
            tmpFile.writeBytes(wrapped)
            if (!tmpFile.renameTo(file)) {
                file.writeBytes(wrapped)
                tmpFile.delete()
            }
            // Caches with the metadata of the file as written, so the next call with an unchanged
            // file hits the cache.
            cacheVaultDekLocked(newDek, currentPath, file.lastModified(), file.length())
            return newDek
        }
    }

    /**
     * Same get-or-create flow as getOrCreateVaultDek, but the caller supplies the wrap and unwrap
     * steps and no temp file is used. An unwrap result that is null or not 32 bytes leads to a new
     * DEK that overwrites the file.
     */
    internal fun getOrCreateVaultDekWithUnwrap(
        file: File,
        unwrapExisting: (ByteArray) -> ByteArray?,
        wrapNew: (ByteArray) -> ByteArray
    ): ByteArray {
        return synchronized(lock) {
            val currentPath = file.absolutePath
            if (file.exists() && file.length() > GCM_IV_LEN) {
                val currentLength = file.length()
                val currentLastModified = file.lastModified()
                cachedVaultDek?.let { cached ->
                    if (cached.size == DEK_BYTES &&
                        cachedVaultDekPath == currentPath &&
                        cachedVaultDekLastModified == currentLastModified &&
                        cachedVaultDekLength == currentLength
                    ) {
                        // return@synchronized leaves only the lock block, whose value becomes the
                        // method result.
                        return@synchronized cached.copyOf()
                    }
                }

                unwrapExisting(file.readBytes())?.takeIf { it.size == DEK_BYTES }?.let { existingDek ->
                    cacheVaultDekLocked(existingDek, currentPath, currentLastModified, currentLength)
                    // Unlike the cache hit, the freshly unwrapped array is returned without
                    // copying.
                    return@synchronized existingDek
                }
            }

            val newDek = ByteArray(DEK_BYTES).also { SecureRandom().nextBytes(it) }
            val wrapped = wrapNew(newDek)
            file.parentFile?.mkdirs()
            file.writeBytes(wrapped)
            cacheVaultDekLocked(newDek, currentPath, file.lastModified(), file.length())
            newDek
        }
    }

    /**
     * Zeroes the byte copy it received after encoding; the returned String itself cannot be wiped.
     */
    fun getOrCreateVaultKeyBase64(context: Context): String {
        val dek = getOrCreateVaultDek(context)
        return try {
            Base64.encodeToString(dek, Base64.NO_WRAP)
        } finally {
            dek.fill(0)
        }
    }

    // --- Local Session Encryption ---

    private val LOCAL_SESSION_AAD = "mynet-local-session-v1".toByteArray(Charsets.UTF_8)

    /**
     * Uses a copy of dekOverride when given, otherwise the vault DEK, so the finally block can
     * zero it without touching the caller's array. Payloads are bound to LOCAL_SESSION_AAD, so
     * opening them with any other AAD fails authentication.
     */
    fun sealLocalSession(context: Context, plaintext: String, dekOverride: ByteArray? = null): String {
        val dek = dekOverride?.copyOf() ?: getOrCreateVaultDek(context)
        return try {
            val plaintextBytes = plaintext.toByteArray(Charsets.UTF_8)
            sealWithDek(dek, plaintextBytes, LOCAL_SESSION_AAD)
        } finally {
            dek.fill(0)
        }
    }

    /**
     * Reverses sealLocalSession; a wrong DEK, altered bytes or a different AAD makes GCM
     * decryption throw rather than return data. Without an override, this may create a fresh DEK
     * when none exists, and older payloads cannot open against it.
     */
    fun openLocalSession(context: Context, sealedBase64: String, dekOverride: ByteArray? = null): String {
        val dek = dekOverride?.copyOf() ?: getOrCreateVaultDek(context)
        return try {
            val openedBytes = openWithDek(dek, sealedBase64, LOCAL_SESSION_AAD)
            openedBytes.toString(Charsets.UTF_8)
        } finally {
            dek.fill(0)
        }
    }

    internal fun sealWithDek(dek: ByteArray, plaintext: ByteArray, aad: ByteArray): String {
        // The DEK must be exactly 32 bytes, which makes this AES-256.
        require(dek.size == DEK_BYTES) { "Invalid DEK length: ${dek.size}" }
        // A fresh random IV on every call; reusing an IV under the same key breaks GCM.
        val iv = ByteArray(GCM_IV_LEN)
        SecureRandom().nextBytes(iv)
        val keySpec = SecretKeySpec(dek, "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, GCMParameterSpec(GCM_TAG_BITS, iv))
        cipher.updateAAD(aad)
        val ciphertext = cipher.doFinal(plaintext)
        // Sealed layout: IV followed by GCM ciphertext and tag.
        val sealed = ByteArray(ciphertext.size + GCM_IV_LEN)
        // For a 10-byte plaintext, doFinal yields 26 bytes (10 plus the 16-byte tag), sealed is 38
        // bytes and the Base64 output is 52 characters.
        System.arraycopy(iv, 0, sealed, 0, GCM_IV_LEN)
        System.arraycopy(ciphertext, 0, sealed, GCM_IV_LEN, ciphertext.size)
        return Base64.encodeToString(sealed, Base64.NO_WRAP)
    }

    internal fun openWithDek(dek: ByteArray, sealedBase64: String, aad: ByteArray): ByteArray {
        require(dek.size == DEK_BYTES) { "Invalid DEK length: ${dek.size}" }
        // Whitespace is trimmed before decoding. An empty plaintext seals to exactly 28 bytes, the
        // smallest size accepted below.
        val sealed = Base64.decode(sealedBase64.trim(), Base64.NO_WRAP)
        // Must hold at least the IV and the 16-byte GCM tag.
        require(sealed.size >= 28) { "Invalid sealed session payload" }
        val iv = sealed.copyOfRange(0, GCM_IV_LEN)
        val ciphertext = sealed.copyOfRange(GCM_IV_LEN, sealed.size)
        val keySpec = SecretKeySpec(dek, "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, keySpec, GCMParameterSpec(GCM_TAG_BITS, iv))
        cipher.updateAAD(aad)
        return cipher.doFinal(ciphertext)
    }

    /**
     * Best-effort wipe: overwrites up to the first 256 bytes of the DEK file with zeros, deletes
     * it and any leftover temp file, then deletes the wrap key, and the PoP key only when
     * removePoPKey is true. Overwrite and keystore deletion errors are swallowed, and the method
     * returns true whenever it completes.
     */
    fun wipeVaultMaterial(context: Context, removePoPKey: Boolean = false): Boolean {
        synchronized(lock) {
            clearCachedVaultDekLocked()

            val file = File(context.noBackupFilesDir, VAULT_DEK_FILE)
            if (file.exists()) {
                runCatching {
                    // Caps the zero write at 256 bytes, so a 60-byte DEK file is fully covered.
                    val overwriteSize = minOf(file.length().toInt(), 256)
                    file.writeBytes(ByteArray(overwriteSize))
                }
                file.delete()
            }

            val tmpFile = File(context.noBackupFilesDir, "$VAULT_DEK_FILE.tmp")
            if (tmpFile.exists()) {
                tmpFile.delete()
            }

            val keyStore = loadKeyStore()
            // Dropping the cached wrap key means a later ensureVaultWrapKey call generates a new
            // key instead of reusing the deleted one.
            cachedVaultWrapKey = null
            if (keyStore.containsAlias(VAULT_WRAP_ALIAS)) {
                runCatching { keyStore.deleteEntry(VAULT_WRAP_ALIAS) }
            }

            if (removePoPKey) {
                cachedPopKeyInfo = null
                cachedPopPrivateKey = null
                if (keyStore.containsAlias(POP_KEY_ALIAS)) {
                    runCatching { keyStore.deleteEntry(POP_KEY_ALIAS) }
                }
            }
        }
        return true
    }

    /**
     * Zeroes the cached DEK before dropping the reference and resets the metadata to -1, so no
     * file state can match. It takes no lock itself; the caller must hold lock, as
     * wipeVaultMaterial does.
     */
    internal fun clearCachedVaultDekLocked() {
        cachedVaultDek?.fill(0)
        cachedVaultDek = null
        cachedVaultDekPath = null
        cachedVaultDekLastModified = -1L
        cachedVaultDekLength = -1L
    }

    // --- Internal Key Management ---

    private fun ensureVaultWrapKey(): SecretKey {
        // Not synchronized itself; its only caller, getOrCreateVaultDek, holds lock.
        cachedVaultWrapKey?.let { return it }

        val keyStore = loadKeyStore()
        if (keyStore.containsAlias(VAULT_WRAP_ALIAS)) {
            val key = keyStore.getKey(VAULT_WRAP_ALIAS, null) as? SecretKey
            if (key != null) {
                cachedVaultWrapKey = key
                return key
            }
        }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)

        // Tries a StrongBox-backed 256-bit AES-GCM key on API 28 and later.
        // StrongBoxUnavailableException is a ProviderException, so a device without StrongBox
        // falls through to the plain spec below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                val specStrongBox = KeyGenParameterSpec.Builder(
                    VAULT_WRAP_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .setIsStrongBoxBacked(true)
                    .build()
                generator.init(specStrongBox)
                return generator.generateKey().also { cachedVaultWrapKey = it }
            } catch (_: ProviderException) {
                // Fall back to a key without StrongBox.
            }
        }

        // Same parameters without StrongBox, used before API 28 and as the fallback.
        val spec = KeyGenParameterSpec.Builder(
            VAULT_WRAP_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()

        generator.init(spec)
        return generator.generateKey().also { cachedVaultWrapKey = it }
    }

    /**
     * Creates the P-256 signing pair under POP_KEY_ALIAS with SHA-256 as the only allowed digest,
     * matching SHA256withECDSA in signPoP. The pair stays in the keystore and is not returned.
     */
    private fun generatePopKeyPair(preferStrongBox: Boolean) {
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        val builder = KeyGenParameterSpec.Builder(
            POP_KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)

        if (preferStrongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // This mutates the builder, so the fallback builds a new spec rather than reusing
                // one with the StrongBox flag set.
                builder.setIsStrongBoxBacked(true)
                generator.initialize(builder.build())
                generator.generateKeyPair()
                return
            } catch (_: ProviderException) {
                // Fall back to a key without StrongBox.
            }
        }

        val fallbackBuilder = KeyGenParameterSpec.Builder(
            POP_KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
        generator.initialize(fallbackBuilder.build())
        generator.generateKeyPair()
    }

    /**
     * Reads KeyInfo through the keystore KeyFactory. On API 31 and later it compares the security
     * level with STRONGBOX; earlier versions report isInsideSecureHardware instead. Any exception
     * yields false.
     */
    private fun isStrongBoxBacked(privateKey: PrivateKey): Boolean {
        return runCatching {
            val factory = KeyFactory.getInstance(privateKey.algorithm, ANDROID_KEYSTORE)
            val info = factory.getKeySpec(privateKey, KeyInfo::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                info.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX
            } else {
                @Suppress("DEPRECATION")
                info.isInsideSecureHardware
            }
        }.getOrDefault(false)
    }

    /**
     * Returns a newly loaded KeyStore on each call; load(null) must run before use and takes no
     * password for AndroidKeyStore.
     */
    private fun loadKeyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
}
