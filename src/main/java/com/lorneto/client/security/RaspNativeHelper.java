/*
 * Derives three per-install identity strings from a Context and keeps each in a volatile static
 * field, so later calls in the same process return the stored value without asking the system
 * again. getApkSigningSha256Hex hashes the first signing certificate. getDeviceFingerprint hashes
 * a joined string of build fields, the Android ID and that signing hash, so it calls the signing
 * method itself. getDeviceIdentifier reads a persisted ID from the no-backup files directory, or
 * makes a random-seeded one and writes it there. Exceptions from system calls are caught and
 * turned into empty or null values rather than thrown.
 */
package com.lorneto.client.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class RaspNativeHelper {
    /**
     * File name under getNoBackupFilesDir(); Android leaves that directory out of automatic
     * backups, so a stored ID stays on this install.
     */
    private static final String DEVICE_ID_FILE = "mynet_device_id.bin";

    /**
     * Each cache is null until its value is first computed; volatile makes a value written by one
     * thread visible to the others.
     */
    private static volatile String cachedApkSigningSha256;

    private static volatile String cachedDeviceFingerprint;

    private static volatile String cachedDeviceId;

    private RaspNativeHelper() {
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first. Masking with 255 turns a
     * negative byte such as -1 into 255, giving "ff", and 0x0A gives "0a". An empty array gives
     * "".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 255;
            int offset = i * 2;
            chars[offset] = Character.forDigit(value >> 4, 16);
            chars[offset + 1] = Character.forDigit(value & 15, 16);
        }
        StringBuilder sb = new StringBuilder(chars.length);
        sb.append(chars);
        return sb.toString();
    }

    /**
     * Always returns 64 lowercase hex characters. A checked exception from getInstance is rethrown
     * unchanged through sneakyThrow rather than wrapped.
     */
    private static String sha256Hex(byte[] bytes) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            return bytesToHex(messageDigest.digest(bytes));
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Returns "" when no certificate is found or any step throws. Only a non-empty hash is cached,
     * so an empty result is computed again on the next call.
     */
    public static String getApkSigningSha256Hex(Context context) {
        String cached = cachedApkSigningSha256;
        if (cached != null) {
            return cached;
        }
        Object result;
        try {
            byte[] certificateBytes = null;
            // API 28 and later read SigningInfo; older releases use GET_SIGNATURES and the
            // signatures array. Both paths hash only index 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signingInfo = packageInfo.signingInfo;
                Signature[] signatures = null;
                if (signingInfo != null) {
                    // With several signers, the current content signers are used; with a single
                    // signer, the certificate history is used.
                    signatures = signingInfo.hasMultipleSigners()
                            ? signingInfo.getApkContentsSigners()
                            : signingInfo.getSigningCertificateHistory();
                }
                if (signatures != null) {
                    Signature signature = signatures.length == 0 ? null : signatures[0];
                    if (signature != null) {
                        certificateBytes = signature.toByteArray();
                    }
                }
            } else {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                Signature[] signatures = packageInfo.signatures;
                if (signatures != null) {
                    Signature signature = signatures.length == 0 ? null : signatures[0];
                    if (signature != null) {
                        certificateBytes = signature.toByteArray();
                    }
                }
            }
            // A missing certificate gives "" without hashing.
            result = certificateBytes == null ? "" : sha256Hex(certificateBytes);
        } catch (Throwable error) {
            // Any throwable, such as NameNotFoundException from getPackageInfo, becomes a Result
            // failure marker, which the next line maps to "".
            result = ResultKt.createFailure(error);
        }
        String hash = (String) (result instanceof Result.Failure ? "" : result);
        if (hash.length() > 0) {
            cachedApkSigningSha256 = hash;
        }
        return hash;
    }

    /**
     * Hashes "mynet-fp-v1|package|BRAND|MODEL|DEVICE|BOARD|androidId|signingHash". A null Android
     * ID leaves two adjacent separators before the signing hash. The result is cached even when
     * the signing hash was "", so the fingerprint stays fixed for the process.
     */
    public static String getDeviceFingerprint(Context context) {
        String cached = cachedDeviceFingerprint;
        if (cached != null) {
            return cached;
        }
        Object androidIdResult;
        String androidId = null;
        try {
            androidIdResult = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable error) {
            androidIdResult = ResultKt.createFailure(error);
        }
        if (!(androidIdResult instanceof Result.Failure)) {
            androidId = (String) androidIdResult;
        }
        String safeAndroidId = androidId == null ? "" : androidId;
        // A limit of -1 means no truncation, so the "..." marker is never added; the prefix and
        // postfix are empty.
        byte[] bytes = CollectionsKt.joinToString(CollectionsKt.listOf("mynet-fp-v1", context.getPackageName(), Build.BRAND, Build.MODEL, Build.DEVICE, Build.BOARD, safeAndroidId, getApkSigningSha256Hex(context)), "|", "", "", -1, "...", null).getBytes(Charsets.UTF_8);
        String fingerprint = sha256Hex(bytes);
        cachedDeviceFingerprint = fingerprint;
        return fingerprint;
    }

    /**
     * Returns a stored ID if the trimmed file text is 16 to 128 characters long. Otherwise it
     * makes "and-" plus 32 hex characters (36 in all) and tries to save it.
     */
    public static String getDeviceIdentifier(Context context) {
        String cached = cachedDeviceId;
        if (cached != null) {
            return cached;
        }
        File file = new File(context.getNoBackupFilesDir(), DEVICE_ID_FILE);
        if (file.exists()) {
            Object storedResult;
            try {
                storedResult = StringsKt.trim(FilesKt.readText(file, Charsets.UTF_8)).toString();
            } catch (Throwable error) {
                storedResult = ResultKt.createFailure(error);
            }
            String stored = (String) (storedResult instanceof Result.Failure ? null : storedResult);
            if (stored != null && !StringsKt.isBlank(stored)) {
                int length = stored.length();
                // A generated 36-character ID passes this check. Blank, shorter or longer file
                // contents are ignored and overwritten below.
                if (16 <= length && length < 129) {
                    cachedDeviceId = stored;
                    return stored;
                }
            }
        }
        Object androidIdResult;
        try {
            androidIdResult = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable error) {
            androidIdResult = ResultKt.createFailure(error);
        }
        String androidId = (String) (androidIdResult instanceof Result.Failure ? null : androidIdResult);
        if (androidId == null) {
            androidId = "";
        }
        // The 16 random bytes make each new ID differ even for the same package and Android ID, so
        // the ID stays stable across restarts only through the file.
        byte[] randomBytes = new byte[16];
        new SecureRandom().nextBytes(randomBytes);
        String seed = "mynet-dev-v1|" + context.getPackageName() + "|" + androidId + "|" + bytesToHex(randomBytes);
        Charset charset = Charsets.UTF_8;
        byte[] bytes = seed.getBytes(charset);
        // Keeps the first 32 of the 64 hex characters, which is 128 bits of the digest.
        String deviceId = "and-" + sha256Hex(bytes).substring(0, 32);
        // Write failures are ignored. The new ID is still cached and returned, so if the write
        // failed, the ID lasts only for this process.
        try {
            File parentFile = file.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            FilesKt.writeText(file, deviceId, charset);
        } catch (Throwable ignored) {
        }
        cachedDeviceId = deviceId;
        return deviceId;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast never fails and the original throwable propagates with its own
        // type. The return type only lets callers write throw.
        throw (T) thrown;
    }
}
