package com.lorneto.client.system

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** BiometricAuthHelper's privacy lock: when an unlock is required after the app was in the background. */
@RunWith(RobolectricTestRunner::class)
class BiometricAuthHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    private val helper = BiometricAuthHelper

    @Test fun graceWindow() {
        helper.resetSessionStateForTest()
        assertFalse(helper.shouldRequireBiometricUnlock(app, 5_000L)) // lock off

        // Enabling counts as an unlock, and a background time is needed before any timeout.
        assertEquals(mapOf("enabled" to true, "graceSeconds" to 60), helper.setPrivacyLockEnabled(app, true, 60))
        assertFalse(helper.shouldRequireBiometricUnlock(app, 10_000_000L))
        helper.markBackgroundedTimestamp(app, 1_000_000L)
        assertFalse(helper.shouldRequireBiometricUnlock(app, 1_059_999L))
        assertTrue(helper.shouldRequireBiometricUnlock(app, 1_060_000L))
        helper.markUnlocked(app)
        assertFalse(helper.shouldRequireBiometricUnlock(app, 9_000_000L))

        // A negative grace is stored as zero: any return after backgrounding needs an unlock.
        assertEquals(0, helper.setPrivacyLockEnabled(app, true, -5)["graceSeconds"])
        assertEquals(0, helper.getGraceSeconds(app))
        helper.markBackgroundedTimestamp(app, 2_000L)
        assertTrue(helper.shouldRequireBiometricUnlock(app, 2_000L))

        // A new process (no unlock this session) is locked even with no background time.
        helper.markUnlocked(app)
        helper.resetSessionStateForTest()
        assertTrue(helper.shouldRequireBiometricUnlock(app, 0L))
        // Disabling turns the requirement off.
        helper.setPrivacyLockEnabled(app, false)
        assertFalse(helper.shouldRequireBiometricUnlock(app, 0L))
    }
}
