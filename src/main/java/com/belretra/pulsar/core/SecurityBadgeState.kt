/*
 * Carries a room's security flags as an immutable value and turns them into badge codes on demand;
 * the defaults describe an unencrypted, unverified state that yields only IDENTITY_UNVERIFIED.
 */
package com.belretra.pulsar.core

data class SecurityBadgeState(
    val roomId: String = "",
    val encryptionActive: Boolean = false,
    val identityVerified: Boolean = false,
    val identityLevel: String = "UNVERIFIED",
    val pqHandshakeActive: Boolean = false,
    val ratchetActive: Boolean = false,
    val privacyLimited: Boolean = false,
    val policyActive: Boolean = false,
    val sessionCompromised: Boolean = false,
    val layerLabel: String = "PSK + 메시지별 키 (핸드셰이크 대기)",
    val evidence: String = ""
) {
    val badges: List<String>
        get() = buildList {
            if (encryptionActive) add("ENCRYPTION_ACTIVE")
            // Exactly one identity badge is always added, and the out-of-band level wins over the
            // boolean, so identityLevel VERIFIED_OUT_OF_BAND with identityVerified false still
            // yields IDENTITY_VERIFIED.
            when {
                identityLevel == "VERIFIED_OUT_OF_BAND" -> add("IDENTITY_VERIFIED")
                identityVerified -> add("IDENTITY_TOFU_ACCEPTED")
                else -> add("IDENTITY_UNVERIFIED")
            }
            if (pqHandshakeActive) add("PQ_HANDSHAKE_ACTIVE")
            if (ratchetActive) add("RATCHET_ACTIVE")
            if (policyActive) add("POLICY_ACTIVE")
            if (privacyLimited) add("PRIVACY_LIMITED")
            if (sessionCompromised) add("SESSION_COMPROMISED")
        }
}
