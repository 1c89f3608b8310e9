/*
 * One peer's status, trust flag, current and verified fingerprints, verification time and device
 * count.
 */
package com.belretra.pulsar.core

data class TrustPeerState(
    val code: String,
    val status: String,
    val trusted: Boolean,
    val fingerprint: String,
    val verifiedFingerprint: String,
    val verifiedAtMillis: Long,
    val deviceCount: Int,
)
