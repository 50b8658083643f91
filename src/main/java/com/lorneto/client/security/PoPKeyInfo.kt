package com.lorneto.client.security

/**
 * Public part of a proof-of-possession key.
 */
data class PoPKeyInfo(
    /** Base64-encoded public key. */
    val publicKeyB64: String,
    /** Key algorithm tag. */
    val keyType: String = "ecdsa_p256",
    /** True if the key is backed by StrongBox. */
    val strongBoxBacked: Boolean,
)
