package com.lorneto.client.system

/**
 * Private DNS status.
 *
 * In [toMap], a [mode] of "strict" is reported as "hostname".
 */
data class PrivateDnsStatus(
    val isActive: Boolean,
    val mode: String,
    val serverName: String?,
    val hasConflict: Boolean
) {
    fun toMap(): Map<String, Any?> = buildMap {
        put("active", isActive)
        // Duplicates "active" under a second key.
        put("isActive", isActive)
        put("mode", if (mode == "strict") "hostname" else mode)
        // A null server name becomes an empty serverHost, while serverName still carries null.
        put("serverHost", serverName ?: "")
        put("serverName", serverName)
        put("hasConflict", hasConflict)
    }
}
