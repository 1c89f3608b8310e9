/*
 * Per-link consent flags whose defaults permit own traffic only; revision starts at 0.
 */
package com.belretra.pulsar.hypermesh.routing

data class LinkConsent(
    val mayUseForOwnTraffic: Boolean = true,
    val mayRelayThirdPartyTraffic: Boolean = false,
    val mayStoreThirdPartyCiphertext: Boolean = false,
    val consentRevision: Long = 0,
)
