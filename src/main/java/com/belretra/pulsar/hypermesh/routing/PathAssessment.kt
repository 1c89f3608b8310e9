/*
 * Holds the outcome of one assessment, with the selected link being the head of the ranked
 * eligible list. summary() shows the selected link's medium and score, or says no candidate
 * exists, or counts rejections per reason label.
 */
package com.belretra.pulsar.hypermesh.routing

import com.belretra.pulsar.hypermesh.packet.MeshTrafficClass

internal data class PathAssessment(
    val traffic: MeshTrafficClass,
    val selected: EligibleLink?,
    val eligible: List<EligibleLink>,
    val rejected: Map<String, RejectionReason>,
    val evaluatedAtElapsedMillis: Long,
) {
    val hasPath: Boolean get() = selected != null
    fun summary(): String = when {
        // The score is scaled to a percentage and truncated, so 0.876 displays as 87.
        selected != null -> "${selected.link.medium.label} · ${(selected.score * 100).toInt()}점"
        rejected.isEmpty() -> "후보 링크 없음"
        else -> "적격 경로 없음 · ${rejected.values.groupingBy { it.label }.eachCount().entries.joinToString(" · ") { "${it.key} ${it.value}" }}"
    }
}
