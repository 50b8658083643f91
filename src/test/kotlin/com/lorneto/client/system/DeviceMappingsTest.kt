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
        assertEquals(PrivateDnsStatus(false, "unknown", null, false), dnsSettings(null, null))

        // Live link properties win over the settings (left at "opportunistic" here).
        dnsSettings("opportunistic", null)
        val cm = app.getSystemService(ConnectivityManager::class.java)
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

        val map = PrivateDnsStatus(true, "strict", null, true).toMap()
        assertEquals(listOf("hostname", "", null, true), listOf(map["mode"], map["serverHost"], map["serverName"], map["isActive"]))
    }

    @Test fun romDetectionOrderAndFlags() {
        val release = Build.VERSION.RELEASE
        data class Row(val maker: String, val brand: String, val props: Map<String, String>, val rom: String, val version: String)
        val rows = listOf(
            Row("Google", "google", mapOf(), "AOSP", release),
            Row("Xiaomi", "Redmi", mapOf(), "HyperOS", release),
            Row("Xiaomi", "Xiaomi", mapOf("ro.miui.ui.version.name" to "V14", "ro.mi.os.version.name" to ""), "MIUI", "V14"),
            Row("Google", "google", mapOf("ro.mi.os.version.name" to "OS2.0", "ro.miui.ui.version.name" to "V14"), "HyperOS", "OS2.0"),
            Row("HONOR", "HONOR", mapOf("ro.build.version.emui" to "EmotionUI_14"), "MagicOS", "EmotionUI_14"),
            Row("HUAWEI", "HUAWEI", mapOf(), "EMUI/HarmonyOS", release),
            Row("realme", "realme", mapOf("ro.build.version.opporom" to "V13"), "RealmeUI", "V13"),
            Row("OnePlus", "OnePlus", mapOf(), "ColorOS", release),
            Row("samsung", "samsung", mapOf("ro.vivo.os.version" to "4.0"), "OriginOS/Funtouch", "4.0"),
            Row("Meizu", "meizu", mapOf("ro.flyme.version.id" to "Flyme 10"), "Flyme", "Flyme 10"),
            Row("ZTE", "nubia", mapOf(), "MyOS/Nubia", release),
            Row("samsung", "samsung", mapOf("ro.build.version.oneui" to "60101"), "OneUI", "60101"),
        )
        for (row in rows) {
            ShadowSystemProperties.reset()
            ShadowBuild.setManufacturer(row.maker)
            ShadowBuild.setBrand(row.brand)
            row.props.forEach { (k, v) -> ShadowSystemProperties.override(k, v) }
            val info = OemRomHelper.detectInternal()
            assertEquals(row.toString(), row.rom to row.version, info.romName to info.romVersion)
            assertEquals(row.toString(), row.rom in setOf("HyperOS", "MIUI"), info.isHyperOsOrMiui)
        }
        ShadowSystemProperties.reset()

        val flagKeys = listOf("isHyperOs", "isMiui", "isHarmonyOrEmui", "isColorOs", "isOriginOs", "isFlyme", "isNubiaOrZte", "isOneUi", "needsBatteryWhitelistGuide", "needsVpnGuide")
        fun flags(rom: String, miui: Boolean = false) = OemRomInfo("m", "b", miui, rom, "1").toMap().filterValues { it == true }.keys.filter { it in flagKeys }
        assertEquals(listOf<String>(), flags("AOSP"))
        assertEquals(listOf("isHarmonyOrEmui", "needsBatteryWhitelistGuide", "needsVpnGuide"), flags("MagicOS"))
        assertEquals(listOf("isColorOs", "needsBatteryWhitelistGuide", "needsVpnGuide"), flags("RealmeUI"))
        assertEquals(listOf("needsVpnGuide"), flags("Custom", miui = true))
    }

    @Test fun batteryWhitelistIntentsGuideAndLaunch() {
        fun targets(rom: String, miui: Boolean = false) = OemRomHelper.buildBatteryWhitelistIntents(app, OemRomInfo("m", "b", miui, rom, "1"))
            .map { it.component?.className?.substringAfterLast('.') ?: it.action!!.substringAfterLast('.') }
        assertEquals(listOf("APPLICATION_DETAILS_SETTINGS", "HiddenAppsConfigActivity", "IGNORE_BATTERY_OPTIMIZATION_SETTINGS", "SETTINGS"), targets("MIUI"))
        assertEquals(listOf("APPLICATION_DETAILS_SETTINGS", "IGNORE_BATTERY_OPTIMIZATION_SETTINGS", "SETTINGS"), targets("AOSP", miui = true))
        assertEquals(
            listOf("BatteryActivity", "BatteryActivity", "APPLICATION_DETAILS_SETTINGS", "IGNORE_BATTERY_OPTIMIZATION_SETTINGS", "APPLICATION_DETAILS_SETTINGS", "SETTINGS"),
            targets("OneUI"),
        )
        assertEquals(listOf("IGNORE_BATTERY_OPTIMIZATION_SETTINGS", "APPLICATION_DETAILS_SETTINGS", "SETTINGS"), targets("AOSP"))
        assertEquals("package:${app.packageName}", OemRomHelper.buildBatteryWhitelistIntents(app, OemRomInfo("m", "b", false, "AOSP", "1"))[1].dataString)

        assertEquals(1, OemRomHelper.getBatteryWhitelistGuide("HyperOS", "EN-us").size)
        assertEquals(OemRomHelper.getBatteryWhitelistGuide("AOSP", "zh"), OemRomHelper.getBatteryWhitelistGuide("Unknown", ""))
        assertEquals("1. Open Settings -> Battery -> Battery Optimization.", OemRomHelper.getBatteryWhitelistGuide("AOSP", "en").first())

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
