/*
 * Holds an immutable snapshot of mesh status: counters, per-link states and ready-made Korean
 * display lines, with defaults describing a state with no links and no measurements.
 */
package com.belretra.pulsar.hypermesh

/**
 * As a data class, it gets equality and copy() over all these fields.
 */
data class HyperMeshState(
    val version: String = "7.1",
    val linkCount: Int = 0,
    val measuredCount: Int = 0,
    val activeMedium: String = "없음",
    val activeTraffic: String = "메시지",
    val activeScore: Int = 0,
    val activeRttMillis: Long? = null,
    val activeSource: String = "측정 없음",
    val mediaMedium: String = "없음",
    val mediaRttMillis: Long? = null,
    val generation: Long = 0,
    val confidence: Int = 0,
    val pathLine: String = "링크 대기",
    val mediaLine: String = "음성 실측 경로 없음",
    val sessionLine: String = "세션 유지",
    val relayLine: String = "타인 통신 중계 안 함",
    val resourceLine: String = "자원 정상",
    val guardLine: String = "루프 0 · 폭주 0 · 위조 0 · 중복 0",
    val queueLine: String = "P0 0 · P1 0 · P2 0 · P3 0",
    val thirdPartyRelay: Boolean = false,
    val thirdPartyCustody: Boolean = false,
    val ingressAccepted: Int = 0,
    val ingressDropped: Int = 0,
    val lastIngressNote: String = "",
    val sendAttempts: Int = 0,
    val sendConfirmed: Int = 0,
    val links: List<HyperMeshLinkState> = emptyList(),
) {
    /**
     * Branches are checked in order, so zero links wins even if measuredCount is nonzero. The RTT
     * suffix appears only when activeRttMillis is non-null, e.g. 3 links, 2 measured, 40 ms gives
     * "링크 3 · 실측 2 · 40ms".
     */
    fun qualityLine(): String = when {
        linkCount == 0 -> "연결된 링크 없음"
        measuredCount == 0 -> "링크 $linkCount · 실측 대기"
        else -> "링크 $linkCount · 실측 $measuredCount" + (activeRttMillis?.let { " · ${it}ms" }.orEmpty())
    }
}
