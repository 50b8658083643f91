/*
 * A Quick Settings tile that starts or stops MyNetVpnService based on a JSON state file in
 * noBackupFilesDir, which the companion's public helpers read and write. onStartListening reads
 * that file to set the tile's look. onClick, after unlocking if needed, sends a stop intent when
 * the state is active and otherwise checks VPN consent and the vault file before sending a start
 * intent. When setup is incomplete or the service cannot be reached, MainActivity is opened and
 * the panel collapsed.
 */
package com.lorneto.client.system

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import androidx.core.content.ContextCompat
import com.lorneto.client.MainActivity
import com.lorneto.client.vpn.MyNetVpnService
import java.io.File
import org.json.JSONObject

/**
 * [TileService] 快捷开关实现。
 *
 * 状态读取：读取最近一次写入的「隧道状态文件」
 * （位于 [android.content.Context.getNoBackupFilesDir]）。
 *
 * 触发策略：
 * - [onStartListening] 时刷新一次状态。
 * - [onClick] 时根据当前状态触发启停；无法直接启动时拉起 [MainActivity]。
 */
class MyNetTileService : TileService() {

    // region 系统入口

    override fun onStartListening() {
        super.onStartListening()
        refreshTileVisualState()
    }

    override fun onClick() {
        super.onClick()
        // On a locked device, unlockAndRun asks the user to unlock first and runs the toggle only
        // after a successful unlock.
        if (isLocked) {
            unlockAndRun { handleTileToggle() }
            return
        }
        handleTileToggle()
    }

    // endregion

    // region 行为决策

    /**
     * 根据持久化的「最近一次隧道状态」决策当前点击行为，
     * 进而启动/停止 [MyNetVpnService] 或拉起 [MainActivity]。
     *
     * 使用 [VpnService.prepare] 判断 VPN 授权是否就绪，
     * 同时检测 Vault 文件是否存在。
     */
    internal fun handleTileToggle() {
        val ctx = applicationContext
        val persisted = readPersistedTunnelState(ctx)
        // Any other value, including a missing or unreadable file, counts as inactive, so a click
        // then tries to start the tunnel.
        val isActive = persisted == "connected" ||
            persisted == "connecting" ||
            persisted == "reconnecting"
        if (!isActive) {
            // VPN 尚未授权或 Vault 文件不存在时，拉起 MainActivity
            val needsAuthorization = VpnService.prepare(ctx) != null
            // VpnService.prepare returns a non-null consent Intent when the app is not yet
            // approved, and that dialog needs an Activity, so the app is opened.
            val vaultFile = File(ctx.noBackupFilesDir, VAULT_FILENAME)
            val vaultMissing = !vaultFile.exists()
            if (needsAuthorization || vaultMissing) {
                launchAppForAuthorization()
                return
            }
            // 发送 START 指令
            val intent = Intent(ctx, MyNetVpnService::class.java).apply {
                action = MyNetVpnService.ACTION_START_FROM_SYSTEM
                putExtra(MyNetVpnService.EXTRA_TRIGGER_SOURCE, "quick_tile")
            }
            // started only means startForegroundService did not throw. The state file is not
            // written here, so until something else writes it, the next refresh still reads the
            // previous state.
            val started = runCatching {
                ContextCompat.startForegroundService(ctx, intent)
            }.isSuccess
            if (started) {
                // 先显示过渡性状态
                applyTileVisual(Tile.STATE_ACTIVE, "正在连接")
            } else {
                // 启动失败，通过 Activity 引导
                launchAppForAuthorization()
            }
            return
        }
        val intent = Intent(ctx, MyNetVpnService::class.java).apply {
            action = MyNetVpnService.ACTION_STOP_FROM_SYSTEM
            putExtra(MyNetVpnService.EXTRA_TRIGGER_SOURCE, "quick_tile")
        }
        // The stop request tries plain startService first and falls back to a foreground-service start.
        // Only if both throw is the app opened.
        val stopped = runCatching {
            ctx.startService(intent)
            true
        }.getOrElse {
            runCatching {
                ContextCompat.startForegroundService(ctx, intent)
                true
            }.getOrElse { false }
        }
        if (!stopped) {
            launchAppForAuthorization()
            return
        }
        // The state is written as disconnected once the stop request is handed off, so a second
        // click sends a start rather than another stop.
        writePersistedTunnelState(ctx, "disconnected", "")
        applyTileVisual(Tile.STATE_INACTIVE, "已断开")
    }

    /**
     * Android 14 (API 34) 起使用 [PendingIntent] 变体的 [startActivityAndCollapse]，
     * 更低版本使用 [Intent] 变体。
     */
    @Suppress("DEPRECATION")
    internal fun launchMainActivityWithCollapse(
        intent: Intent,
        sdkVersion: Int = Build.VERSION.SDK_INT,
        startActivityByPendingIntent: (PendingIntent) -> Unit = { pendingIntent ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(pendingIntent)
            }
        },
        startActivityCompat: (Intent) -> Unit = { legacyIntent ->
            startActivityAndCollapse(legacyIntent)
        }
    ) {
        // sdkVersion selects the branch and both launchers are parameters, so the caller can drive
        // either branch.
        if (sdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // FLAG_IMMUTABLE meets the mutability-flag requirement of recent Android versions.
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
            // request code.
            val pendingIntent = PendingIntent.getActivity(
                applicationContext,
                REQUEST_CODE_TILE_LAUNCH,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            startActivityByPendingIntent(pendingIntent)
        } else {
            startActivityCompat(intent)
        }
    }

    private fun launchAppForAuthorization() {
        val launchIntent = Intent(applicationContext, MainActivity::class.java).apply {
            // NEW_TASK is required because a Service context starts the Activity. CLEAR_TOP clears
            // activities above an existing MainActivity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        launchMainActivityWithCollapse(launchIntent)
    }

    // endregion

    // region 磁贴外观

    private fun refreshTileVisualState() {
        val persisted = readPersistedTunnelState(applicationContext)
        when (persisted) {
            "connected" -> applyTileVisual(Tile.STATE_ACTIVE, "已连接")
            "connecting", "reconnecting" -> applyTileVisual(Tile.STATE_ACTIVE, "连接中")
            else -> applyTileVisual(Tile.STATE_INACTIVE, "未连接")
        }
    }

    private fun applyTileVisual(state: Int, subtitle: String) {
        // qsTile is null when the tile is not currently bound, and the update is then dropped.
        val tile = qsTile ?: return
        tile.state = state
        // 标题固定为「MyNet」，副标题承载动态状态文本
        tile.label = "MyNet"
        // Tile.subtitle exists only from API 29, so older devices show just the state and label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = subtitle
        }
        runCatching { tile.updateTile() }
    }

    // endregion

    // region 状态持久化

    companion object {
        private const val STATE_FILENAME: String = "mynet_tunnel_state.json"
        private const val VAULT_FILENAME: String = "mynet_vault.bin"
        private const val REQUEST_CODE_TILE_LAUNCH: Int = 4201

        /** 写入最新状态：先写临时文件再重命名，失败时直接覆盖目标文件。 */
        fun writePersistedTunnelState(context: Context, state: String, groupId: String) {
            // Any I/O error is swallowed by runCatching, so callers never see a failure.
            runCatching {
                val dir = context.noBackupFilesDir
                val target = File(dir, STATE_FILENAME)
                target.parentFile?.mkdirs()
                // The temp name includes the process id, so writers in different processes never
                // share a temp file. renameTo replaces the target, and only if it fails is the
                // target written directly.
                val tmp = File(target.parentFile, "$STATE_FILENAME.${android.os.Process.myPid()}.tmp")
                val json = JSONObject().apply {
                    put("state", state)
                    put("groupId", groupId)
                    put("updatedAtMs", System.currentTimeMillis())
                }
                tmp.writeText(json.toString())
                if (!tmp.renameTo(target)) {
                    target.writeText(json.toString())
                    tmp.delete()
                }
            }
        }

        /** 请求系统刷新磁贴。 */
        fun requestTileUpdate(context: Context) {
            runCatching {
                // requestListeningState asks the system to bind the tile, which leads to
                // onStartListening and a refresh from the state file; errors are ignored.
                TileService.requestListeningState(
                    context.applicationContext,
                    ComponentName(context.applicationContext, MyNetTileService::class.java),
                )
            }
        }

        /** 读取最近一次保存的隧道状态字符串（缺失或出错返回 disconnected）。 */
        fun readPersistedTunnelState(context: Context): String {
            return runCatching {
                val file = File(context.noBackupFilesDir, STATE_FILENAME)
                if (!file.exists()) return@runCatching "disconnected"
                // A missing state key also yields disconnected, through optString's default.
                JSONObject(file.readText())
                    .optString("state", "disconnected")
            }.getOrDefault("disconnected")
        }
    }

    // endregion
}
