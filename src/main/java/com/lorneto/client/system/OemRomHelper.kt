/*
 * Identifies the device's vendor ROM from Build fields and vendor system properties, caches that
 * result for the process, and uses it to steer the user toward exempting the app from background
 * and battery restrictions. detect hands out the lazily computed OemRomInfo.
 * buildBatteryWhitelistIntents turns its romName into an ordered list of settings screens,
 * vendor-specific first and generic ones last. openBatteryWhitelistSettings walks that list,
 * launches the first screen that resolves and starts, and reports the result along with localized
 * manual steps from getBatteryWhitelistGuide. The romName labels assigned in detectInternal must
 * match the literals in the later when branches and in isAggressiveBackgroundRom exactly, or a
 * device falls through to the generic path.
 */
package com.lorneto.client.system

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

object OemRomHelper {
    /**
     * Computed at most once per process, on the first detect call. SYNCHRONIZED makes concurrent
     * first callers block and share one result. Nothing ever refreshes it, so every later detect
     * returns that first snapshot.
     */
    private val cachedRomInfo by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { detectInternal() }

    // Reads a system property through the hidden android.os.SystemProperties API.
    @Suppress("PrivateApi")
    private fun getSystemProperty(key: String): String {
        // Any reflection failure (class or method not found, access denied, invoke throwing)
        // collapses to an empty string, and so does a null or non-String result. Callers therefore
        // read empty as "property not set" and cannot tell it apart from a failed lookup.
        return runCatching {
            val systemProperties = Class.forName("android.os.SystemProperties")
            // Uses the two-argument get(key, default) overload with an empty default, so a missing
            // key also reads as empty.
            val getMethod = systemProperties.getMethod("get", String::class.java, String::class.java)
            (getMethod.invoke(null, key, "") as? String)?.trim().orEmpty()
        }.getOrDefault("")
    }

    /**
     * Cached entry point. detectInternal is the uncached path; it re-reads every property on each
     * call.
     */
    fun detect(): OemRomInfo = cachedRomInfo

    /**
     * Reads every candidate property up front, then picks one ROM through a first-match when
     * chain. Branch order is therefore the priority order when a device reports several signals at
     * once.
     */
    internal fun detectInternal(): OemRomInfo {
        val manufacturer = Build.MANUFACTURER.orEmpty()
        val brand = Build.BRAND.orEmpty()
        val display = Build.DISPLAY.orEmpty()

        // Each value is trimmed and empty when unset, so isNotEmpty below means the property is
        // present with content.
        val miOsVersion = getSystemProperty("ro.mi.os.version.name")
        val miuiUiVersion = getSystemProperty("ro.miui.ui.version.name")
        val magicVersion = getSystemProperty("ro.build.version.magic")
        val emuiVersion = getSystemProperty("ro.build.version.emui")
        // The second key is consulted only when the first is unset or blank after trimming.
        val oplusRom = getSystemProperty("ro.build.version.oplusrom")
            .ifEmpty { getSystemProperty("ro.build.version.opporom") }
        val realmeUi = getSystemProperty("ro.build.version.realmeui")
        val vivoOsVersion = getSystemProperty("ro.vivo.os.version")
        val flymeVersionId = getSystemProperty("ro.flyme.version.id")
        val nubiaRomCode = getSystemProperty("ro.build.nubia.rom.code")
        val oneUiVersion = getSystemProperty("ro.build.version.oneui")

        // The brand flags compare whole strings case-insensitively. A lower-case value matches,
        // but a value with extra text around the name does not. These flags let a device be
        // classified even when its ROM property is absent.
        val isXiaomi = manufacturer.equals("Xiaomi", ignoreCase = true) ||
            brand.equals("Xiaomi", ignoreCase = true) ||
            brand.equals("Redmi", ignoreCase = true) ||
            brand.equals("POCO", ignoreCase = true)
        val isHonor = manufacturer.equals("HONOR", ignoreCase = true) ||
            brand.equals("HONOR", ignoreCase = true)
        val isHuawei = manufacturer.equals("HUAWEI", ignoreCase = true) ||
            brand.equals("HUAWEI", ignoreCase = true)
        val isOppo = manufacturer.equals("OPPO", ignoreCase = true) ||
            brand.equals("OPPO", ignoreCase = true) ||
            manufacturer.equals("OnePlus", ignoreCase = true) ||
            brand.equals("OnePlus", ignoreCase = true)
        val isRealme = manufacturer.equals("realme", ignoreCase = true) ||
            brand.equals("realme", ignoreCase = true)
        val isVivo = manufacturer.equals("vivo", ignoreCase = true) ||
            brand.equals("vivo", ignoreCase = true) ||
            brand.equals("iQOO", ignoreCase = true)
        // Besides exact name matches, this flag also accepts any build display string that merely
        // contains the text. That is a substring test, unlike the other flags.
        val isMeizu = manufacturer.equals("Meizu", ignoreCase = true) ||
            brand.equals("Meizu", ignoreCase = true) ||
            display.contains("Flyme", ignoreCase = true)
        val isNubia = manufacturer.equals("nubia", ignoreCase = true) ||
            brand.equals("nubia", ignoreCase = true) ||
            manufacturer.equals("ZTE", ignoreCase = true) ||
            brand.equals("ZTE", ignoreCase = true) ||
            brand.equals("RedMagic", ignoreCase = true)
        val isSamsung = manufacturer.equals("samsung", ignoreCase = true) ||
            brand.equals("samsung", ignoreCase = true)

        // True for a brand match or for either of the two properties, independent of which branch
        // is chosen below. For a result from this function it is true exactly when romName is one
        // of the first two labels.
        val isHyperOsOrMiui = isXiaomi || miOsVersion.isNotEmpty() || miuiUiVersion.isNotEmpty()

        // Each branch fires on the ROM's own property or on its brand flag. When the property is
        // empty the version falls back, usually to Build.VERSION.RELEASE. Example: a device
        // matched only by isXiaomi, with miOsVersion and miuiUiVersion both empty, reaches the
        // third branch and gets romVersion equal to the release string, such as "14".
        val (romName, romVersion) = when {
            miOsVersion.isNotEmpty() -> Pair("HyperOS", miOsVersion)
            miuiUiVersion.isNotEmpty() -> Pair("MIUI", miuiUiVersion)
            isXiaomi -> Pair("HyperOS", Build.VERSION.RELEASE.orEmpty())
            // Checked before the emuiVersion branch, so a device hitting this brand flag that also
            // reports emuiVersion is labelled here, with emuiVersion as its version. If both
            // magicVersion and emuiVersion are empty, the version is empty rather than the release
            // string.
            magicVersion.isNotEmpty() || isHonor -> {
                val version = if (magicVersion.isNotEmpty()) magicVersion else emuiVersion
                Pair("MagicOS", version)
            }
            emuiVersion.isNotEmpty() || isHuawei -> {
                val version = if (emuiVersion.isNotEmpty()) emuiVersion else Build.VERSION.RELEASE.orEmpty()
                Pair("EMUI/HarmonyOS", version)
            }
            // Checked before the oplusRom branch. A device flagged by isRealme therefore lands
            // here even when only oplusRom is set, and uses oplusRom as its version. That version
            // may be empty.
            realmeUi.isNotEmpty() || isRealme -> {
                val version = if (realmeUi.isNotEmpty()) realmeUi else oplusRom
                Pair("RealmeUI", version)
            }
            oplusRom.isNotEmpty() || isOppo -> {
                val version = if (oplusRom.isNotEmpty()) oplusRom else Build.VERSION.RELEASE.orEmpty()
                Pair("ColorOS", version)
            }
            vivoOsVersion.isNotEmpty() || isVivo -> {
                val version = if (vivoOsVersion.isNotEmpty()) vivoOsVersion else Build.VERSION.RELEASE.orEmpty()
                Pair("OriginOS/Funtouch", version)
            }
            flymeVersionId.isNotEmpty() || isMeizu -> {
                // Falls back to the whole Build.DISPLAY string, not the Android release, when
                // flymeVersionId is empty.
                val version = if (flymeVersionId.isNotEmpty()) flymeVersionId else display
                Pair("Flyme", version)
            }
            nubiaRomCode.isNotEmpty() || isNubia -> {
                val version = if (nubiaRomCode.isNotEmpty()) nubiaRomCode else Build.VERSION.RELEASE.orEmpty()
                Pair("MyOS/Nubia", version)
            }
            oneUiVersion.isNotEmpty() || isSamsung -> {
                val version = if (oneUiVersion.isNotEmpty()) oneUiVersion else Build.VERSION.RELEASE.orEmpty()
                Pair("OneUI", version)
            }
            else -> Pair("AOSP", Build.VERSION.RELEASE.orEmpty())
        }

        return OemRomInfo(
            manufacturer = manufacturer,
            brand = brand,
            isHyperOsOrMiui = isHyperOsOrMiui,
            romName = romName,
            romVersion = romVersion,
        )
    }

    /**
     * Case-sensitive membership test against the labels detectInternal assigns. Every label except
     * the final fallback returns true.
     */
    internal fun isAggressiveBackgroundRom(romName: String): Boolean {
        return romName in setOf(
            "HyperOS",
            "MIUI",
            "EMUI/HarmonyOS",
            "MagicOS",
            "ColorOS",
            "RealmeUI",
            "OriginOS/Funtouch",
            "Flyme",
            "MyOS/Nubia",
            "OneUI",
        )
    }

    /**
     * Returns false both when the power service is unavailable and when the query throws. False
     * therefore means "not confirmed exempt", not necessarily "being optimized".
     */
    fun isBatteryOptimizationIgnored(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return runCatching {
            pm.isIgnoringBatteryOptimizations(context.packageName)
        }.getOrDefault(false)
    }

    /**
     * Order matters because openBatteryWhitelistSettings launches the first entry that resolves
     * and starts. For the two labels covered by isHyperOsOrMiui, the app details page goes first.
     * Every other label gets its vendor screens first, then the battery optimization list, the app
     * details page and the top-level settings.
     */
    fun buildBatteryWhitelistIntents(context: Context, info: OemRomInfo = detect()): List<Intent> {
        val packageName = context.packageName
        val intents = mutableListOf<Intent>()
        // One shared instance, inserted first for the isHyperOsOrMiui case and otherwise near the
        // end of the list. One vendor branch also adds it before the generic tail.
        val appDetailIntent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$packageName"),
        )

        // For an info produced by detectInternal, the flag and the name check agree. The OR
        // matters only when an OemRomInfo built elsewhere has the two out of step.
        val isHyperOsOrMiui = info.isHyperOsOrMiui || info.romName == "HyperOS" || info.romName == "MIUI"
        if (isHyperOsOrMiui) {
            intents += appDetailIntent
        }

        // Only romName selects vendor screens. The fallback label or any unrecognized name adds
        // nothing here and leaves just the generic tail.
        when (info.romName) {
            "HyperOS", "MIUI" -> {
                // Targets an explicit component, so on a device without that package or activity
                // the caller's resolveActivity returns null and the next entry is tried. The
                // extras pass this app's package name and a fixed label string to the screen.
                intents += Intent().apply {
                    component = ComponentName(
                        "com.miui.powerkeeper",
                        "com.miui.powerkeeper.ui.HiddenAppsConfigActivity",
                    )
                    putExtra("package_name", packageName)
                    putExtra("package_label", "MyNet")
                }
            }
            "MagicOS" -> {
                // The first two entries point at one system manager package and the third at
                // another. Whichever package is installed can resolve.
                intents += Intent().apply {
                    component = ComponentName(
                        "com.hihonor.systemmanager",
                        "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                    )
                }
                intents += Intent().apply {
                    component = ComponentName(
                        "com.hihonor.systemmanager",
                        "com.hihonor.systemmanager.appcontrol.activity.StartupAppControlActivity",
                    )
                }
                intents += Intent().apply {
                    component = ComponentName(
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                    )
                }
            }
            "EMUI/HarmonyOS" -> {
                intents += Intent().apply {
                    component = ComponentName(
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                    )
                }
                intents += Intent().apply {
                    component = ComponentName(
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.optimize.process.ProtectActivity",
                    )
                }
                intents += Intent().apply {
                    component = ComponentName(
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity",
                    )
                }
            }
            "ColorOS", "RealmeUI" -> {
                // Four candidates across three packages, tried in this order. Any that are missing
                // are skipped by the caller.
                intents += Intent().apply {
                    component = ComponentName(
                        "com.oplus.battery",
                        "com.oplus.powermanager.fuelgaue.PowerControlActivity",
                    )
                }
                intents += Intent().apply {
                    component = ComponentName(
                        "com.oplus.battery",
                        "com.oplus.powermanager.fuelgaue.PowerUsageModelActivity",
                    )
                }
                intents += Intent().apply {
                    component = ComponentName(
                        "com.coloros.safecenter",
                        "com.coloros.safecenter.permission.startup.StartupAppListActivity",
                    )
                }
                intents += Intent().apply {
                    component = ComponentName(
                        "com.coloros.oppoguardelf",
                        "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity",
                    )
                }
            }
            "OriginOS/Funtouch" -> {
                // Same fallback pattern: alternative activities across packages, and the first one
                // that resolves and starts wins.
                intents += Intent().apply {
                    component = ComponentName(
                        "com.vivo.abe",
                        "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity",
                    )
                }
                intents += Intent().apply {
                    component = ComponentName(
                        "com.iqoo.secure",
                        "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
                    )
                }
                intents += Intent().apply {
                    component = ComponentName(
                        "com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                    )
                }
                intents += Intent().apply {
                    component = ComponentName(
                        "com.iqoo.secure",
                        "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
                    )
                }
            }
            "Flyme" -> {
                intents += Intent().apply {
                    component = ComponentName(
                        "com.meizu.safe",
                        "com.meizu.safe.powerui.PowerAppPermissionActivity",
                    )
                }
                intents += Intent().apply {
                    component = ComponentName(
                        "com.meizu.safe",
                        "com.meizu.safe.permission.SmartBGActivity",
                    )
                }
                intents += Intent().apply {
                    component = ComponentName(
                        "com.meizu.safe",
                        "com.meizu.safe.security.HomeActivity",
                    )
                }
            }
            "OneUI" -> {
                // Two package variants of the same battery activity come first. The app details
                // page then precedes the generic tail.
                intents += Intent().apply {
                    component = ComponentName(
                        "com.samsung.android.lool",
                        "com.samsung.android.sm.battery.ui.BatteryActivity",
                    )
                }
                intents += Intent().apply {
                    component = ComponentName(
                        "com.samsung.android.sm_cn",
                        "com.samsung.android.sm.battery.ui.BatteryActivity",
                    )
                }
                intents += appDetailIntent
            }
            "MyOS/Nubia" -> {
                // Candidates from two packages, again skipped by the caller when not installed.
                intents += Intent().apply {
                    component = ComponentName(
                        "cn.nubia.security2",
                        "cn.nubia.security.appmanage.selfstart.ui.SelfStartActivity",
                    )
                }
                intents += Intent().apply {
                    component = ComponentName(
                        "com.zte.heartyservice",
                        "com.zte.heartyservice.autorun.AppAutoRunManager",
                    )
                }
                intents += Intent().apply {
                    component = ComponentName(
                        "com.zte.heartyservice",
                        "com.zte.heartyservice.setting.ClearAppSettingsActivity",
                    )
                }
            }
        }

        // Generic tail appended for every romName. It adds the system battery optimization list,
        // then the app details page unless it was already placed first, and finally the top-level
        // settings screen as the last resort.
        intents += Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        if (!isHyperOsOrMiui) {
            intents += appDetailIntent
        }
        intents += Intent(Settings.ACTION_SETTINGS)

        return intents
    }

    /**
     * Only a language beginning with "en" (any case) selects English. Every other value, including
     * the default, yields the Chinese text. An unrecognized romName gets the generic battery
     * optimization steps.
     */
    fun getBatteryWhitelistGuide(romName: String, language: String = "zh-CN"): List<String> {
        val isEnglish = language.startsWith("en", ignoreCase = true)
        // The first group returns a single unnumbered step. The other branches return two or three
        // numbered steps each.
        return when (romName) {
            "HyperOS", "MIUI" -> {
                if (isEnglish) {
                    listOf("Open MyNet App Info, tap Battery saver, then choose No restrictions.")
                } else {
                    listOf("打开 MyNet 应用信息，进入「省电策略」，选择「无限制」。")
                }
            }
            "MagicOS", "EMUI/HarmonyOS" -> {
                if (isEnglish) {
                    listOf(
                        "1. Open Optimizer / System Manager -> App Launch -> manage MyNet manually.",
                        "2. Enable Auto-launch, Secondary launch, and Run in background.",
                        "3. Set Battery Optimization for MyNet to 'Don't allow'."
                    )
                } else {
                    listOf(
                        "1. 打开「手机管家 -> 应用启动管理」，将 MyNet 改为手动管理。",
                        "2. 勾选「允许自启动」「允许关联启动」「允许后台活动」。",
                        "3. 在电池优化中将 MyNet 设为「不允许优化」。"
                    )
                }
            }
            "ColorOS", "RealmeUI" -> {
                if (isEnglish) {
                    listOf(
                        "1. Open App Info -> Battery Usage -> allow Background Activity & Auto-launch.",
                        "2. Lock MyNet in Recent Tasks."
                    )
                } else {
                    listOf(
                        "1. 进入「应用信息 -> 耗电管理」，开启「允许完全后台行为」与「允许自启动」。",
                        "2. 在多任务界面锁定 MyNet 卡片。"
                    )
                }
            }
            "OriginOS/Funtouch" -> {
                if (isEnglish) {
                    listOf(
                        "1. Open iManager -> App Management -> Background High Power Consumption -> allow MyNet.",
                        "2. Enable Autostart for MyNet and lock in Recent Tasks."
                    )
                } else {
                    listOf(
                        "1. 打开「i管家 -> 应用管理 -> 后台高耗电」，允许 MyNet 后台运行。",
                        "2. 在权限管理中开启 MyNet「自启动」并在最近任务锁定。"
                    )
                }
            }
            "Flyme" -> {
                if (isEnglish) {
                    listOf(
                        "1. Open Phone Manager -> Permissions -> Background Management -> allow MyNet to run in background.",
                        "2. Open App Info -> Battery -> choose Unrestricted and lock MyNet in Recent Tasks."
                    )
                } else {
                    listOf(
                        "1. 打开「手机管家 -> 权限管理 -> 后台管理」，将 MyNet 设为「允许后台运行」。",
                        "2. 在「应用信息 -> 省电」中选择「无限制」并在多任务中锁定 MyNet。"
                    )
                }
            }
            "OneUI" -> {
                if (isEnglish) {
                    listOf(
                        "1. Open App Info -> Battery -> select 'Unrestricted'.",
                        "2. In Device Care -> Battery -> Background usage limits, add MyNet to 'Never auto sleeping apps'."
                    )
                } else {
                    listOf(
                        "1. 打开 MyNet 应用信息 -> 电池，选择「不受限制」。",
                        "2. 在「智能管理器 -> 电池 -> 后台使用限制」中将 MyNet 加入「从不自动休眠的应用程序」。"
                    )
                }
            }
            "MyOS/Nubia" -> {
                if (isEnglish) {
                    listOf(
                        "1. Open Phone Manager -> Permissions -> Auto-start & Background Protection -> allow MyNet.",
                        "2. In Battery -> App Power Management, set MyNet to Allow background / Unrestricted."
                    )
                } else {
                    listOf(
                        "1. 打开「手机管家 -> 权限管理 -> 自启动与后台保护」，允许 MyNet 自启动与后台运行。",
                        "2. 在「电池 -> 应用耗电管理」中将 MyNet 设为「允许后台运行 / 不限制」。"
                    )
                }
            }
            else -> {
                if (isEnglish) {
                    listOf(
                        "1. Open Settings -> Battery -> Battery Optimization.",
                        "2. Find MyNet and choose 'Unrestricted' / 'Don't optimize'."
                    )
                } else {
                    listOf(
                        "1. 打开系统「设置 -> 电池 -> 电池优化」。",
                        "2. 找到 MyNet 并选择「不优化 / 无限制」。"
                    )
                }
            }
        }
    }

    /**
     * Returns a map with opened, target, romName, isBatteryOptimizationIgnored and steps. steps is
     * filled even when opened is false, so manual instructions are always available.
     */
    fun openBatteryWhitelistSettings(
        context: Context,
        language: String = "zh-CN",
        info: OemRomInfo = detect(),
    ): Map<String, Any?> {
        val pm = context.packageManager

        // Stops at the first intent that both resolves and starts without throwing, and later
        // intents are never launched. If none succeed, openedIntent is null.
        val openedIntent = buildBatteryWhitelistIntents(context, info).firstNotNullOfOrNull { intent ->
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The ResolveInfoFlags overload exists from API 33. Older releases use the int-flag
            // form.
            val resolved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.resolveActivity(
                    intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()),
                )
            } else {
                @Suppress("DEPRECATION")
                pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            }
            // Resolving first skips vendor screens absent on this device. runCatching still
            // absorbs any exception startActivity throws, such as a permission denial, and the
            // walk then moves to the next intent.
            if (resolved != null && runCatching { context.startActivity(intent) }.isSuccess) {
                intent
            } else {
                null
            }
        }

        // target holds the short component name for explicit intents, the action string for the
        // generic ones, or empty when nothing opened. The exemption status is read right after
        // launching, so it reflects the state before the user acts on the opened screen.
        return mapOf(
            "opened" to (openedIntent != null),
            "target" to (openedIntent?.component?.flattenToShortString() ?: openedIntent?.action.orEmpty()),
            "romName" to info.romName,
            "isBatteryOptimizationIgnored" to isBatteryOptimizationIgnored(context),
            "steps" to getBatteryWhitelistGuide(info.romName, language),
        )
    }

    /**
     * Tries each candidate without a PackageManager check, relying on startActivity throwing for a
     * missing screen. The first entry is a raw action string, and the last is the root settings
     * screen.
     */
    fun openVpnSystemSettings(context: Context): Boolean {
        val candidates = listOf(
            Intent("android.net.vpn.SETTINGS"),
            Intent(Settings.ACTION_VPN_SETTINGS),
            Intent(Settings.ACTION_WIRELESS_SETTINGS),
            Intent(Settings.ACTION_SETTINGS),
        )
        // firstOrNull stops at the first launch that does not throw. The != null turns the found
        // intent into a Boolean, which is false only when all four launches threw.
        return candidates.firstOrNull { intent ->
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching { context.startActivity(intent) }.isSuccess
        } != null
    }
}
