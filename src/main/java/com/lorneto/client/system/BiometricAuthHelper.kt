/*
 * Gates the app behind a privacy lock: it reports which biometric and device-credential checks the
 * device supports, shows a BiometricPrompt, and decides when the lock must be shown again. The
 * settings and the last time the app went to the background sit in one private SharedPreferences
 * file. The unlocked-this-session flag lives only in memory, so a new process starts locked
 * whenever the lock is enabled. A successful prompt calls markUnlocked, which clears the
 * timestamp; markBackgroundedTimestamp records it; shouldRequireBiometricUnlock compares the
 * elapsed time with the grace period.
 */
package com.lorneto.client.system

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executor

object BiometricAuthHelper {
    private const val PREFS_NAME = "mynet_privacy_lock_prefs"
    private const val KEY_ENABLED = "privacy_lock_enabled"
    private const val KEY_GRACE_SECONDS = "privacy_lock_grace_seconds"
    private const val KEY_LAST_BACKGROUNDED_MS = "privacy_lock_last_bg_ms"

    const val DEFAULT_GRACE_SECONDS = 60

    @Volatile
    private var unlockedInCurrentSession: Boolean = false

    fun getBiometricStatus(context: Context): Map<String, Any?> {
        val manager = BiometricManager.from(context)
        // Each probe is wrapped in runCatching: a throwing weak-biometric query reports
        // unsupported, and the credential query falls back to the weak result.
        val weakResult = runCatching {
            manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
        }.getOrDefault(BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED)
        val deviceCredentialResult = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching {
                manager.canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
                )
            }.getOrDefault(weakResult)
        } else {
            @Suppress("DEPRECATION")
            runCatching { manager.canAuthenticate() }
                .getOrDefault(weakResult)
        }
        val biometricsAvailable = weakResult == BiometricManager.BIOMETRIC_SUCCESS
        // On API 30 and later the combined query already covers PIN, pattern or password, so only
        // older releases ask KeyguardManager whether a secure lock screen is set.
        val hasFallbackCredential = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            false
        } else {
            runCatching {
                (context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)
                    ?.isDeviceSecure == true
            }.getOrDefault(false)
        }
        val deviceAuthAvailable = deviceCredentialResult == BiometricManager.BIOMETRIC_SUCCESS || hasFallbackCredential
        // The label does not tell fingerprint from face; any usable weak biometric reports
        // biometric.
        val type = if (biometricsAvailable) "biometric" else "none"

        return mapOf(
            "biometricsAvailable" to biometricsAvailable,
            "deviceAuthAvailable" to deviceAuthAvailable,
            "biometryType" to type,
            "enabled" to isPrivacyLockEnabled(context),
            "graceSeconds" to getGraceSeconds(context),
        )
    }

    fun authenticate(
        activity: Activity,
        reason: String,
        allowDeviceCredential: Boolean = true,
        onResult: (Boolean, String?) -> Unit,
    ) {
        val promptActivity = activity as? FragmentActivity
        if (promptActivity == null) {
            onResult(false, "fragment_activity_required")
            return
        }

        val showPrompt = Runnable {
            authenticateFragment(promptActivity, onResult, reason, allowDeviceCredential)
        }
        // The prompt is always shown from the main thread; from another thread it is posted there,
        // so onResult then arrives after authenticate has returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showPrompt.run()
        } else {
            Handler(Looper.getMainLooper()).post(showPrompt)
        }
    }

    private fun authenticateFragment(
        activity: FragmentActivity,
        onResult: (Boolean, String?) -> Unit,
        reason: String,
        allowDeviceCredential: Boolean,
    ) {
        // A finishing or destroyed activity cannot host the prompt, so the caller gets an
        // immediate failure instead of no callback at all.
        if (activity.isFinishing || activity.isDestroyed) {
            onResult(false, "activity_unavailable")
            return
        }

        runCatching {
            val executor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                activity.mainExecutor
            } else {
                // Activity.mainExecutor exists only from API 28; before that, an executor posting
                // to the main looper gives the same callback thread.
                Executor { command -> Handler(activity.mainLooper).post(command) }
            }
            val prompt = BiometricPrompt(
                activity,
                executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        // Cancellation, lockout and other terminal errors end here, with the
                        // system message as the error string.
                        onResult(false, errString.toString())
                    }

                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        // Marking the session first means a caller checking
                        // shouldRequireBiometricUnlock inside onResult already gets false.
                        markUnlocked(activity.applicationContext)
                        onResult(true, null)
                    }

                    override fun onAuthenticationFailed() {
                        // Keep prompt active to allow retry.
                    }
                },
            )

            val promptInfoBuilder = BiometricPrompt.PromptInfo.Builder()
                .setTitle(if (reason.isBlank()) "MyNet 身份验证" else reason)

            // The biometric library rejects a negative button when device credential is allowed
            // and requires one otherwise, so the text is set only in the biometric-only branch.
            if (allowDeviceCredential) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    promptInfoBuilder.setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_WEAK or
                            BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                    )
                } else {
                    @Suppress("DEPRECATION")
                    promptInfoBuilder.setDeviceCredentialAllowed(true)
                }
            } else {
                promptInfoBuilder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                promptInfoBuilder.setNegativeButtonText("取消")
            }

            val promptInfo = promptInfoBuilder.build()
            prompt.authenticate(promptInfo)
        }.onFailure { throwable ->
            onResult(false, throwable.message ?: "biometric_prompt_failed")
        }
    }

    fun isPrivacyLockEnabled(context: Context): Boolean {
        val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return sp.getBoolean(KEY_ENABLED, false)
    }

    fun getGraceSeconds(context: Context): Int {
        val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Negative stored values are clamped to 0, which makes any recorded backgrounding require
        // an unlock.
        return sp.getInt(KEY_GRACE_SECONDS, DEFAULT_GRACE_SECONDS).coerceAtLeast(0)
    }

    fun setPrivacyLockEnabled(context: Context, enabled: Boolean, graceSeconds: Int = DEFAULT_GRACE_SECONDS): Map<String, Any?> {
        val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val safeGrace = graceSeconds.coerceAtLeast(0)
        // Saving also clears the background timestamp, so a stale value cannot lock the app the
        // moment the setting changes.
        sp.edit()
            .putBoolean(KEY_ENABLED, enabled)
            .putInt(KEY_GRACE_SECONDS, safeGrace)
            .putLong(KEY_LAST_BACKGROUNDED_MS, 0L)
            .apply()
        // Turning the lock on counts as an unlock for this process, so the user is not prompted
        // right away; turning it off clears the flag.
        unlockedInCurrentSession = enabled
        return mapOf(
            "enabled" to enabled,
            "graceSeconds" to safeGrace,
        )
    }

    fun markUnlocked(context: Context) {
        unlockedInCurrentSession = true
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_BACKGROUNDED_MS, 0L)
            .apply()
    }

    fun markBackgroundedTimestamp(context: Context, nowMs: Long = System.currentTimeMillis()) {
        if (!isPrivacyLockEnabled(context)) {
            return
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_BACKGROUNDED_MS, nowMs)
            .apply()
    }

    fun shouldRequireBiometricUnlock(context: Context, nowMs: Long = System.currentTimeMillis()): Boolean {
        if (!isPrivacyLockEnabled(context)) {
            return false
        }

        // After a process restart the flag is false, so unlock is required whatever the stored
        // timestamp.
        if (!unlockedInCurrentSession) {
            return true
        }

        val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastBackgrounded = sp.getLong(KEY_LAST_BACKGROUNDED_MS, 0L)
        // Zero means no backgrounding since the last unlock or settings change.
        if (lastBackgrounded <= 0L) {
            return false
        }

        // Example: grace 60 gives 60000 ms; backgrounded at 1000000 and checked at 1059999 the gap
        // is 59999, so no unlock, while at 1060000 the gap equals the grace and unlock is
        // required.
        val graceMs = getGraceSeconds(context) * 1000L
        return nowMs - lastBackgrounded >= graceMs
    }

    fun resetSessionStateForTest() {
        unlockedInCurrentSession = false
    }
}
