/*
 * Decides which mesh link to use for one traffic class and payload size. Each link runs through an
 * ordered list of admission checks, and the first failing check becomes that link's rejection
 * reason. Links that pass every check are scored by the scoring engine and ranked. The top-ranked
 * link is returned as the selection inside a PathAssessment, together with the ranked list and the
 * per-link rejection map.
 */
package com.belretra.pulsar.hypermesh.routing

import com.belretra.pulsar.hypermesh.packet.MeshTrafficClass

/**
 * Admission-control-first path selection for the paranoid mesh.
 *
 * Rejection rationale is stored for every link, including disconnected, rejected,
 * untrusted, expired, probing-only, and low-confidence links.
 */
internal class MeshPathAssessmentEngine(
    private val maxMeasurementAgeMillis: Long = DEFAULT_MAX_AGE_MILLIS,
    private val scoring: RouteScoringEngine = RouteScoringEngine(),
) {
    fun assess(
        links: List<MeshLink>,
        traffic: MeshTrafficClass,
        payloadBytes: Int,
        nowElapsedMillis: Long,
    ): PathAssessment {
        // A linked map keeps rejections in input order; if two links share a linkId, the later
        // rejection replaces the earlier one.
        val rejected = linkedMapOf<String, RejectionReason>()
        val eligible = links.mapNotNull { link ->
            val rejection = rejectionReason(link, traffic, payloadBytes, nowElapsedMillis)
            if (rejection != null) {
                rejected[link.linkId] = rejection
                null
            } else {
                // rejectionReason already rejects links with null metrics, so this only restates
                // that non-null guarantee for the compiler.
                val metrics = requireNotNull(link.metrics)
                EligibleLink(
                    link = link,
                    score = scoring.score(metrics, traffic),
                    confidence = metrics.confidence,
                )
            }
        }.sortedWith(
            compareByDescending<EligibleLink> { it.score }
                .thenBy { it.link.metrics?.rttP95Millis ?: Long.MAX_VALUE }
                .thenBy { it.link.linkId },
        )
        // Ranking puts the highest score first, then the lower p95 RTT, then linkId, so the order
        // is deterministic. For example, two links scoring 0.8 with RTT 40 and 60 rank as 40
        // first.
        return PathAssessment(
            traffic = traffic,
            selected = eligible.firstOrNull(),
            eligible = eligible,
            rejected = rejected,
            evaluatedAtElapsedMillis = nowElapsedMillis,
        )
    }

    /**
     * Checks run top to bottom and only the first match is reported. A disconnected link with no
     * metrics therefore reports NotConnected, not StaleMeasurement.
     */
    private fun rejectionReason(
        link: MeshLink,
        traffic: MeshTrafficClass,
        payloadBytes: Int,
        now: Long,
    ): RejectionReason? = when {
        link.state != LinkState.CONNECTED -> RejectionReason.NotConnected
        !link.security.peerAuthenticated -> RejectionReason.PeerNotAuthenticated
        !link.security.e2eeSessionBound -> RejectionReason.E2eeSessionMissing
        !link.security.replayProtectionActive -> RejectionReason.ReplayProtectionMissing
        !link.security.ghostPolicyAllowed -> RejectionReason.GhostPolicyDenied
        !link.security.protocolVersionAccepted -> RejectionReason.ProtocolRejected
        !link.consent.mayUseForOwnTraffic -> RejectionReason.UserConsentDenied
        // A negative payload size is also reported as PayloadTooLarge.
        payloadBytes < 0 || payloadBytes > link.maxPayloadBytes -> RejectionReason.PayloadTooLarge
        link.metrics == null -> RejectionReason.StaleMeasurement
        link.metrics.source == MeasurementSource.UNKNOWN -> RejectionReason.StaleMeasurement
        // Age must fall in 0..max inclusive, so a timestamp later than now is rejected. For
        // example, with now 20_000 and measured at 4_000, the age is 16_000, which exceeds 15_000,
        // so the link is stale.
        now - link.metrics.measuredAtElapsedMillis !in 0..maxMeasurementAgeMillis ->
            RejectionReason.StaleMeasurement
        !link.metrics.valid() -> RejectionReason.InvalidMetrics
        // Realtime traffic accepts only directly measured metrics, never other sources.
        traffic.realtime && link.metrics.source != MeasurementSource.MEASURED ->
            RejectionReason.UnmeasuredForRealtime
        link.metrics.confidence < MIN_CONFIDENCE -> RejectionReason.LowConfidence
        else -> null
    }

    companion object {
        const val DEFAULT_MAX_AGE_MILLIS = 15_000L

        /**
         * The comparison is strict, so a confidence of exactly 0.05 still passes.
         */
        const val MIN_CONFIDENCE = 0.05
    }
}
