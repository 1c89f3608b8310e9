package com.belretra.pulsar.hypermesh.relay

/**
 * Relay consent model. Separates "may this node use H-Pulsar broadly (my own
 * sessions)" from "may this node relay / store traffic for OTHER people's
 * sessions".
 *
 * Defaults are least-privilege: own-traffic only, third-party relay OFF,
 * ciphertext custody OFF. Every change made through [RelayConsentManager]
 * bumps [consentRevision].
 */
data class RelayConsent(
    /** Use this node for the user's own sessions. */
    val mayUseForOwnTraffic: Boolean = true,
    /** May forward OTHER peers' sessions when used as a mid-hop relay. */
    val mayRelayThirdPartyTraffic: Boolean = false,
    /** May hold third-party ciphertext for later forwarding (store-and-forward
     *  custody). */
    val mayStoreThirdPartyCiphertext: Boolean = false,
    /** Revision of this consent grant; increments on every change. */
    val consentRevision: Long = 0,
)
