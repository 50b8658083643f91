/*
 * Holds device maker and ROM details and flattens them into a string-keyed map, deriving per-ROM
 * flags by exact, case-sensitive comparison of romName and asking OemRomHelper which ROMs need
 * setup guidance.
 */
package com.lorneto.client.system

/**
 * OEM/ROM information.
 */
data class OemRomInfo(
    val manufacturer: String,
    val brand: String,
    val isHyperOsOrMiui: Boolean,
    val romName: String,
    val romVersion: String
) {
    fun toMap(): Map<String, Any> = buildMap {
        put("manufacturer", manufacturer)
        put("brand", brand)
        // These flags come from romName alone, so they can disagree with the isHyperOsOrMiui field
        // written below.
        put("isHyperOs", romName == "HyperOS")
        put("isMiui", romName == "MIUI")
        put("isHarmonyOrEmui", romName == "EMUI/HarmonyOS" || romName == "MagicOS")
        put("isColorOs", romName == "ColorOS" || romName == "RealmeUI")
        put("isOriginOs", romName == "OriginOS/Funtouch")
        put("isFlyme", romName == "Flyme")
        put("isNubiaOrZte", romName == "MyOS/Nubia")
        put("isOneUi", romName == "OneUI")
        put("needsBatteryWhitelistGuide", OemRomHelper.isAggressiveBackgroundRom(romName))
        // True when either the field or the helper says so, so it is never false where
        // needsBatteryWhitelistGuide is true.
        put("needsVpnGuide", isHyperOsOrMiui || OemRomHelper.isAggressiveBackgroundRom(romName))
        put("isHyperOsOrMiui", isHyperOsOrMiui)
        put("romName", romName)
        put("romVersion", romVersion)
    }
}
