package com.belretra.pulsar.hypermesh.relay

/**
 * Thread-safe owner of the current consent grant. Relay/custody admission
 * decisions ask this manager. Changing any flag bumps
 * [RelayConsent.consentRevision], so grants captured at an older revision
 * are no longer valid.
 */
class RelayConsentManager(initial: RelayConsent = RelayConsent()) {

    @Volatile
    private var current: RelayConsent = initial

    fun snapshot(): RelayConsent = current

    fun revision(): Long = current.consentRevision

    /** Toggle own-traffic use. Defaults on. */
    fun setOwnTrafficAllowed(enabled: Boolean): RelayConsent =
        mutate { it.copy(mayUseForOwnTraffic = enabled) }

    fun setThirdPartyRelayAllowed(enabled: Boolean): RelayConsent =
        mutate { it.copy(mayRelayThirdPartyTraffic = enabled) }

    fun setThirdPartyCustodyAllowed(enabled: Boolean): RelayConsent =
        mutate { it.copy(mayStoreThirdPartyCiphertext = enabled) }

    /** Master kill-switch: drop all third-party obligations at once. */
    fun revokeThirdParty(): RelayConsent =
        mutate {
            // Both flags change in one mutation, costing a single revision bump.
            it.copy(
                mayRelayThirdPartyTraffic = false,
                mayStoreThirdPartyCiphertext = false,
            )
        }

    // ── Admission gates ─────────────────────────────────────────────────

    sealed interface Admission {
        val allowed: Boolean get() = this is Allowed
        data class Allowed(val revision: Long) : Admission
        data class Denied(val reason: DenyReason) : Admission
    }

    enum class DenyReason(val label: String) {
        OWN_TRAFFIC_DISABLED("내 통신 차단"),
        THIRD_PARTY_RELAY_DISABLED("타인 중계 동의 없음"),
        THIRD_PARTY_CUSTODY_DISABLED("타인 보관 동의 없음"),
        EMPTY_PAYLOAD("빈 패킷"),
    }

    /** Admit traffic belonging to the caller themselves; not bound to a revision. */
    fun admitOwnTraffic(): Admission =
        if (current.mayUseForOwnTraffic) Admission.Allowed(0)
        else Admission.Denied(DenyReason.OWN_TRAFFIC_DISABLED)

    /**
     * Admit relaying another peer's ciphertext. Returns [Admission.Allowed]
     * carrying the consent revision so the caller can bind the resulting job
     * to this exact grant.
     */
    fun admitThirdPartyRelay(ciphertextBytes: Int): Admission =
        current.let { c -> when {
            // Consent is checked before size, so an empty payload with relay off reports relay
            // disabled, not an empty packet.
            !c.mayRelayThirdPartyTraffic ->
                Admission.Denied(DenyReason.THIRD_PARTY_RELAY_DISABLED)
            ciphertextBytes <= 0 -> Admission.Denied(DenyReason.EMPTY_PAYLOAD)
            else -> Admission.Allowed(c.consentRevision)
        } }

    /**
     * Admit holding third-party ciphertext in custody. Requires BOTH relay
     * consent and explicit custody consent; custody without relay consent is
     * denied.
     */
    fun admitCustody(ciphertextBytes: Int): Admission =
        current.let { c -> when {
            // Custody is checked before relay, so with both flags off the reported reason is
            // custody disabled.
            !c.mayStoreThirdPartyCiphertext ->
                Admission.Denied(DenyReason.THIRD_PARTY_CUSTODY_DISABLED)
            !c.mayRelayThirdPartyTraffic ->
                Admission.Denied(DenyReason.THIRD_PARTY_RELAY_DISABLED)
            ciphertextBytes <= 0 -> Admission.Denied(DenyReason.EMPTY_PAYLOAD)
            else -> Admission.Allowed(c.consentRevision)
        } }

    /** True if a grant captured at [revisionAtAdmission] is still the live consent. */
    fun stillValid(revisionAtAdmission: Long): Boolean =
        revisionAtAdmission == current.consentRevision

    /** Human-readable summary of what this node may do. */
    fun summary(): String = when {
        // Custody granted without relay falls through to the last branch.
        current.mayRelayThirdPartyTraffic && current.mayStoreThirdPartyCiphertext ->
            "중계·보관 허용"
        current.mayRelayThirdPartyTraffic -> "중계만 허용 · 보관 안 함"
        else -> "타인 통신 중계 안 함"
    }

    /**
     * Synchronized so concurrent mutations each start from the latest grant and no bump is lost;
     * readers use the volatile field without locking.
     */
    @Synchronized
    private fun mutate(block: (RelayConsent) -> RelayConsent): RelayConsent {
        // Every mutation bumps the revision by exactly one, even when the flag already had the
        // requested value, so any call invalidates earlier grants. Example: revision 4 becomes 5
        // after turning off an already-off relay flag.
        val next = block(current).copy(consentRevision = current.consentRevision + 1)
        current = next
        return next
    }
}
