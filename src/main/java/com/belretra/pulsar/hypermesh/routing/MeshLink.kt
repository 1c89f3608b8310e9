package com.belretra.pulsar.hypermesh.routing

/**
 * Pure model of a mesh link as seen by routing logic (Android-free).
 *
 * [MeshLink] bündelt die topologische/messbare Sicht auf einen Link (Peer, Transport,
 * Größe, Metriken). Die Policy (Security, Consent) kommt bereits gekapselt als
 * [LinkSecurity] / [LinkConsent] rein.
 */
data class MeshLink(
    val linkId: String,
    val peerId: String,
    val medium: LinkMedium,
    val state: LinkState,
    /** Per-frame payload budget. */
    val maxPayloadBytes: Int,
    /** Latest measured (or estimated) figures; null if nothing is known yet. */
    val metrics: LinkMetrics?,
    /** Security eligibility. */
    val security: LinkSecurity,
    /** Consent for this medium. */
    val consent: LinkConsent,
) {
    /** Whether this link is connected, security-eligible and consented for our own traffic. */
    fun usableForOwnTraffic(): Boolean =
        state == LinkState.CONNECTED && security.eligible && consent.mayUseForOwnTraffic
}
