package com.lorneto.client.system

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.Build
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties

/** PrivateDnsDetector's and OemRomHelper's mappings from what the system reports. */
@RunWith(RobolectricTestRunner::class)
class DeviceMappingsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun dnsSettings(mode: String?, specifier: String?): PrivateDnsStatus {
        Settings.Global.putString(app.contentResolver, "private_dns_mode", mode)
        Settings.Global.putString(app.contentResolver, "private_dns_specifier", specifier)
        return PrivateDnsDetector.inspect(app)
    }

    @Test fun privateDnsFromLinkPropertiesOrSettings() {
        // No link properties for the active network: the global settings decide.
        assertEquals(PrivateDnsStatus(false, "off", null, false), dnsSettings("off", "dns.example"))
        assertEquals(PrivateDnsStatus(true, "strict", "dns.example", true), dnsSettings("HostName", "dns.example"))
        assertEquals(PrivateDnsStatus(true, "strict", null, true), dnsSettings("hostname", "  "))
        assertEquals(PrivateDnsStatus(true, "opportunistic", null, false), dnsSettings("opportunistic", "dns.example"))
        assertEquals(PrivateDnsStatus(false, "unknown", null, false), dnsSettings("bogus", null))

        // Live link properties win over the settings (left at "opportunistic" here).
        dnsSettings("opportunistic", null)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        fun live(active: Boolean, name: String?): PrivateDnsStatus {
            val lp = LinkProperties()
            LinkProperties::class.java.getMethod("setUsePrivateDns", Boolean::class.java).invoke(lp, active)
            LinkProperties::class.java.getMethod("setPrivateDnsServerName", String::class.java).invoke(lp, name)
            shadowOf(cm).setLinkProperties(cm.activeNetwork, lp)
            return PrivateDnsDetector.inspect(app)
        }
        assertEquals(PrivateDnsStatus(true, "strict", "dns.example", true), live(true, "dns.example"))
        assertEquals(PrivateDnsStatus(true, "opportunistic", null, false), live(true, " "))
        assertEquals(PrivateDnsStatus(false, "off", "dns.example", false), live(false, "dns.example"))
        assertEquals(PrivateDnsStatus(false, "off", null, false), live(false, null))

        val map = PrivateDnsStatus(true, "strict", null, true).toMap()
        assertEquals(listOf("hostname", "", null, true), listOf(map["mode"], map["serverHost"], map["serverName"], map["isActive"]))
    }

    @Test fun romDetectionOrderAndFlags() {
        val release = Build.VERSION.RELEASE
        // maker, brand, system properties -> ROM name and version; the first matching branch wins.
        val none = emptyMap<String, String>()
        val rows = listOf(
            Triple("Google", "google", none) to ("AOSP" to release),
            Triple("Xiaomi", "Redmi", none) to ("HyperOS" to release),
            Triple("Xiaomi", "Xiaomi", mapOf("ro.miui.ui.version.name" to "V14")) to ("MIUI" to "V14"),
            Triple("Google", "google", mapOf("ro.mi.os.version.name" to "OS2", "ro.miui.ui.version.name" to "V14")) to ("HyperOS" to "OS2"),
            Triple("HONOR", "HONOR", mapOf("ro.build.version.emui" to "EUI_14")) to ("MagicOS" to "EUI_14"),
            Triple("HUAWEI", "HUAWEI", none) to ("EMUI/HarmonyOS" to release),
            Triple("realme", "realme", mapOf("ro.build.version.opporom" to "V13")) to ("RealmeUI" to "V13"),
            Triple("OnePlus", "OnePlus", none) to ("ColorOS" to release),
            Triple("samsung", "samsung", mapOf("ro.vivo.os.version" to "4.0")) to ("OriginOS/Funtouch" to "4.0"),
            Triple("Meizu", "meizu", mapOf("ro.flyme.version.id" to "F10")) to ("Flyme" to "F10"),
            Triple("ZTE", "nubia", none) to ("MyOS/Nubia" to release),
            Triple("samsung", "samsung", mapOf("ro.build.version.oneui" to "60101")) to ("OneUI" to "60101"),
        )
        for ((device, expected) in rows) {
            ShadowSystemProperties.reset()
            ShadowBuild.setManufacturer(device.first)
            ShadowBuild.setBrand(device.second)
            device.third.forEach { (k, v) -> ShadowSystemProperties.override(k, v) }
            val info = OemRomHelper.detectInternal()
            assertEquals(device.toString(), expected, info.romName to info.romVersion)
            assertEquals(device.toString(), expected.first in setOf("HyperOS", "MIUI"), info.isHyperOsOrMiui)
        }
        ShadowSystemProperties.reset()

        fun flags(rom: String, miui: Boolean = false) = OemRomInfo("m", "b", miui, rom, "1").toMap().filter { it.value == true && it.key != "isHyperOsOrMiui" }.keys.toList()
        assertEquals(listOf<String>(), flags("AOSP"))
        assertEquals(listOf("isHarmonyOrEmui", "needsBatteryWhitelistGuide", "needsVpnGuide"), flags("MagicOS"))
        assertEquals(listOf("needsVpnGuide"), flags("Custom", miui = true))
    }

    @Test fun batteryWhitelistIntentsGuideAndLaunch() {
        fun targets(rom: String) = OemRomHelper.buildBatteryWhitelistIntents(app, OemRomInfo("m", "b", false, rom, "1"))
            .map { it.component?.className?.substringAfterLast('.') ?: it.action!!.substringAfterLast('.') }
        assertEquals(listOf("APPLICATION_DETAILS_SETTINGS", "HiddenAppsConfigActivity", "IGNORE_BATTERY_OPTIMIZATION_SETTINGS", "SETTINGS"), targets("MIUI"))
        assertEquals(listOf("IGNORE_BATTERY_OPTIMIZATION_SETTINGS", "APPLICATION_DETAILS_SETTINGS", "SETTINGS"), targets("AOSP"))

        assertEquals("Open MyNet App Info, tap Battery saver, then choose No restrictions.", OemRomHelper.getBatteryWhitelistGuide("MIUI", "EN-us").single())
        assertEquals(OemRomHelper.getBatteryWhitelistGuide("AOSP", "zh"), OemRomHelper.getBatteryWhitelistGuide("Unknown", ""))

        // Nothing resolves: nothing is opened, the steps still come back.
        val coloros = OemRomInfo("OPPO", "OPPO", false, "ColorOS", "13")
        val none = OemRomHelper.openBatteryWhitelistSettings(app, "en", coloros)
        assertEquals(listOf(false, "", "ColorOS", OemRomHelper.getBatteryWhitelistGuide("ColorOS", "en")), listOf(none["opened"], none["target"], none["romName"], none["steps"]))
        // The first entry that resolves is the one started.
        val pm = shadowOf(app.packageManager)
        val generic = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Settings" } }
        pm.addResolveInfoForIntent(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), generic)
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, OemRomHelper.openBatteryWhitelistSettings(app, "en", coloros)["target"])
        pm.addActivityIfNotPresent(ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"))
        shadowOf(app).clearNextStartedActivities()
        val opened = OemRomHelper.openBatteryWhitelistSettings(app, "en", coloros)
        assertEquals("com.coloros.safecenter/.permission.startup.StartupAppListActivity", opened["target"])
        assertEquals(opened["target"], shadowOf(app).nextStartedActivity.component?.flattenToShortString())
    }
}
