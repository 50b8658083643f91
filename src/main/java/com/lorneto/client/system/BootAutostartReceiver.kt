/*
 * Starts the VPN service after the device boots when the user has enabled autostart. onReceive
 * gathers the platform facts, VPN consent and whether the user's storage is unlocked. It hands
 * them, with two callbacks, to handleBootIntent, which checks its conditions in a fixed order and
 * returns an outcome naming the step it stopped at. Because the flags and callbacks are injected,
 * handleBootIntent can run without a real boot or service start. When consent is missing or the
 * service start throws, a notification that opens MainActivity is posted instead.
 */
package com.lorneto.client.system

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.UserManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.lorneto.client.MainActivity
import com.lorneto.client.R
import com.lorneto.client.vpn.MyNetVpnService
import java.io.File

class BootAutostartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A missing action ends quietly; handleBootIntent repeats the filter because it can also
        // be called directly.
        val action = intent?.action ?: return
        if (action !in SUPPORTED_ACTIONS) return

        val appContext = context.applicationContext
        // VpnService.prepare returns null when the app already holds VPN consent; a non-null
        // consent intent is never launched here and leads to the fallback notification.
        val hasVpnPermission = VpnService.prepare(context) == null
        val userUnlocked = isUserUnlockedCompat(context)
        handleBootIntent(
            context = appContext,
            intent = intent,
            hasVpnPermission = hasVpnPermission,
            userUnlocked = userUnlocked,
            startVpnForeground = { startIntent ->
                ContextCompat.startForegroundService(context.applicationContext, startIntent)
            },
            postFallbackNotification = {
                postAutostartFallbackNotification(context.applicationContext)
            },
        )
    }

    /**
     * One value per exit of handleBootIntent, naming the check it stopped at; onReceive discards
     * it.
     */
    internal enum class BootStartOutcome {
        IGNORED_ACTION,
        USER_LOCKED,
        DISABLED,
        VAULT_MISSING,
        PERMISSION_MISSING,
        STARTED,
        FALLBACK_NOTIFICATION,
    }

    /**
     * 兼容层：保证在低版本系统中仍可安全调用 UserManager.isUserUnlocked 能力。
     */
    private fun isUserUnlockedCompat(context: Context): Boolean {
        // If the service is missing or the query throws, the user is treated as unlocked so the
        // remaining checks still run.
        val userManager = context.getSystemService(UserManager::class.java) ?: return true
        return runCatching { userManager.isUserUnlocked }.getOrDefault(true)
    }

    companion object {
        private const val PREFS_NAME = "mynet_boot_autostart_prefs"
        private const val KEY_ENABLED = "boot_autostart_enabled"
        private const val VAULT_FILENAME = "mynet_vault.bin"
        private const val BOOT_NOTIFICATION_CHANNEL_ID = "mynet_boot_alerts"
        private const val FALLBACK_NOTIFICATION_ID = 1002
        val SUPPORTED_ACTIONS: Set<String> = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
        )

        /**
         * 持久化开机自启开关。
         */
        fun setAutostartEnabled(context: Context, enabled: Boolean) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_ENABLED, enabled)
                .apply()
        }

        /**
         * 读取开机自启开关状态。
         */
        fun isAutostartEnabled(context: Context): Boolean {
            // Defaults to false, so autostart stays off until setAutostartEnabled turns it on.
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_ENABLED, false)
        }

        /**
         * 开机自启分支：
         * 1) 动作白名单过滤；
         * 2) 存储锁定阶段直接跳过受保护存储读取；
         * 3) 开关关闭时直接返回；
         * 4) vault 缺失时直接跳过；
         * 5) VPN 权限缺失时降级为通知；
         * 6) 满足条件后转发启动意图并拉起 VPN 前台流程。
         */
        internal fun handleBootIntent(
            context: Context,
            intent: Intent?,
            hasVpnPermission: Boolean,
            userUnlocked: Boolean = true,
            startVpnForeground: (Intent) -> Unit,
            postFallbackNotification: () -> Unit,
        ): BootStartOutcome {
            val action = intent?.action.orEmpty()
            if (action !in SUPPORTED_ACTIONS) {
                return BootStartOutcome.IGNORED_ACTION
            }

            // Checked before reading preferences or the vault file because credential-encrypted
            // storage cannot be read until the user unlocks; a LOCKED_BOOT_COMPLETED delivered
            // before unlock stops here.
            if (!userUnlocked) {
                return BootStartOutcome.USER_LOCKED
            }

            if (!isAutostartEnabled(context)) {
                return BootStartOutcome.DISABLED
            }

            // No start is attempted unless the vault file exists in noBackupFilesDir; this outcome
            // posts no notification.
            if (!File(context.noBackupFilesDir, VAULT_FILENAME).exists()) {
                return BootStartOutcome.VAULT_MISSING
            }

            // Unlike the earlier exits, missing consent posts the fallback notification so the
            // user can open the app.
            if (!hasVpnPermission) {
                postFallbackNotification()
                return BootStartOutcome.PERMISSION_MISSING
            }

            // The intent carries ACTION_START_FROM_SYSTEM and a boot_autostart trigger source for
            // MyNetVpnService to read.
            val serviceIntent = Intent(context, MyNetVpnService::class.java).apply {
                this.action = MyNetVpnService.ACTION_START_FROM_SYSTEM
                putExtra(MyNetVpnService.EXTRA_TRIGGER_SOURCE, "boot_autostart")
            }
            // Any exception from starting the service becomes a fallback notification, and a
            // failure while posting it is swallowed, so a failed start still returns
            // FALLBACK_NOTIFICATION.
            return runCatching {
                startVpnForeground(serviceIntent)
            }.fold(
                onSuccess = {
                    BootStartOutcome.STARTED
                },
                onFailure = {
                    runCatching { postFallbackNotification() }
                    BootStartOutcome.FALLBACK_NOTIFICATION
                },
            )
        }

        /**
         * 在无法直启前台服务时投递通知兜底。
         */
        fun postAutostartFallbackNotification(context: Context) {
            val notificationManagerCompat = NotificationManagerCompat.from(context)
            // With the app's notifications disabled, nothing is posted and no channel is created.
            if (!notificationManagerCompat.areNotificationsEnabled()) {
                return
            }

            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            // Channels exist from API 26; the channel is created once and reuses the notification
            // title as its visible name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                manager.getNotificationChannel(BOOT_NOTIFICATION_CHANNEL_ID) == null
            ) {
                val channel = NotificationChannel(
                    BOOT_NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.boot_autostart_notification_title),
                    NotificationManager.IMPORTANCE_DEFAULT,
                )
                manager.createNotificationChannel(channel)
            }

            val contentIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // The request code equals the notification id; FLAG_UPDATE_CURRENT updates any
            // existing PendingIntent for it, and FLAG_IMMUTABLE stops other apps from filling in
            // the intent.
            val pendingIntent = PendingIntent.getActivity(
                context,
                FALLBACK_NOTIFICATION_ID,
                contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notification = NotificationCompat.Builder(context, BOOT_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_tile_mynet)
                .setContentTitle(context.getString(R.string.boot_autostart_notification_title))
                .setContentText(context.getString(R.string.boot_autostart_notification_body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .build()

            // A repeat post with the same id replaces the earlier notification; exceptions from
            // notify are discarded.
            runCatching {
                manager.notify(FALLBACK_NOTIFICATION_ID, notification)
            }
        }
    }
}
