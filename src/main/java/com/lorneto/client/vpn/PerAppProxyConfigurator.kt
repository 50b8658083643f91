/*
 * Filters both lists and passes each surviving package to the allow or disallow lambda, so the
 * choice between lists is made here, away from the Builder.
 */
package com.lorneto.client.vpn

/**
 * Hands the per-app lists to a VpnService.Builder, which takes either allowed or disallowed
 * applications, never both. A non-empty include list of other apps wins and the app itself stays
 * out; otherwise every app but the excluded ones goes through the tunnel.
 */
internal object PerAppProxyConfigurator {
    fun apply(
        selfPackage: String,
        includePackages: List<String>,
        excludePackages: List<String>,
        allow: (String) -> Unit,
        disallow: (String) -> Unit,
    ) {
        // Blank names, duplicates and selfPackage are dropped. Example: with self "a", include ["
        // ", "a", "b", "b"] leaves ["b"].
        val included = includePackages.filter { it.isNotBlank() && it != selfPackage }.distinct()
        if (included.isNotEmpty()) {
            included.forEach(allow)
        } else {
            excludePackages.filter { it.isNotBlank() }.distinct().forEach(disallow)
        }
    }
}
