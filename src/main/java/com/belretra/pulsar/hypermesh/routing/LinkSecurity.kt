/*
 * Security checks on a link; eligible requires all five flags true.
 */
package com.belretra.pulsar.hypermesh.routing

data class LinkSecurity(
    val peerAuthenticated: Boolean = false,
    val e2eeSessionBound: Boolean = false,
    val replayProtectionActive: Boolean = false,
    val ghostPolicyAllowed: Boolean = true,
    val protocolVersionAccepted: Boolean = true,
) {
    /**
     * Defaults yield false, because the first three flags start false.
     */
    val eligible: Boolean
        get() = peerAuthenticated && e2eeSessionBound && replayProtectionActive &&
            ghostPolicyAllowed && protocolVersionAccepted
}
