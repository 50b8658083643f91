package com.lorneto.client.system

import android.content.Intent
import com.lorneto.client.system.BootAutostartReceiver.BootStartOutcome
import com.lorneto.client.vpn.MyNetVpnService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** BootAutostartReceiver.handleBootIntent: each branch, in the order the checks run. */
@RunWith(RobolectricTestRunner::class)
class BootAutostartReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val started = mutableListOf<Intent>()
    private var notified = 0

    private fun handle(
        action: String? = Intent.ACTION_BOOT_COMPLETED,
        permission: Boolean = true,
        unlocked: Boolean = true,
        start: (Intent) -> Unit = { started += it },
        notify: () -> Unit = { notified++ },
    ): BootStartOutcome = BootAutostartReceiver.handleBootIntent(
        app, action?.let { Intent(it) }, permission, unlocked, start, notify,
    )

    @Test fun bootBranches() {
        val vault = File(app.noBackupFilesDir, "mynet_vault.bin")
        assertEquals(BootStartOutcome.IGNORED_ACTION, handle(action = null))
        assertEquals(BootStartOutcome.IGNORED_ACTION, handle(action = Intent.ACTION_SCREEN_ON))
        BootAutostartReceiver.setAutostartEnabled(app, true)
        vault.writeBytes(byteArrayOf(1))
        // Locked boot stops before reading settings or files.
        assertEquals(BootStartOutcome.USER_LOCKED, handle(action = Intent.ACTION_LOCKED_BOOT_COMPLETED, unlocked = false))
        BootAutostartReceiver.setAutostartEnabled(app, false)
        assertEquals(BootStartOutcome.DISABLED, handle())
        BootAutostartReceiver.setAutostartEnabled(app, true)
        vault.delete()
        // Without a vault nothing is started, and no notification either, even without permission.
        assertEquals(BootStartOutcome.VAULT_MISSING, handle(permission = false))
        assertEquals(0, notified)
        assertEquals(listOf<Intent>(), started)
        vault.writeBytes(byteArrayOf(1))
        assertEquals(BootStartOutcome.PERMISSION_MISSING, handle(permission = false))
        assertEquals(1, notified)
        assertEquals(listOf<Intent>(), started)

        assertEquals(BootStartOutcome.STARTED, handle(action = "android.intent.action.QUICKBOOT_POWERON"))
        val intent = started.single()
        assertEquals(MyNetVpnService::class.java.name, intent.component?.className)
        assertEquals("com.lorneto.client.vpn.START_FROM_SYSTEM", intent.action)
        assertEquals("boot_autostart", intent.getStringExtra("trigger_source"))
        assertEquals(1, notified)

        // A refused foreground start falls back to the notification, which may itself fail.
        assertEquals(BootStartOutcome.FALLBACK_NOTIFICATION, handle(start = { throw IllegalStateException("bg start") }))
        assertEquals(2, notified)
        assertEquals(BootStartOutcome.FALLBACK_NOTIFICATION, handle(start = { throw SecurityException() }, notify = { error("blocked") }))
    }
}
