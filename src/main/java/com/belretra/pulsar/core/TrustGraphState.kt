/*
 * Immutable snapshot of peer trust entries, their tallies and a status log message.
 */
package com.belretra.pulsar.core

data class TrustGraphState(
    val peers: List<TrustPeerState> = emptyList(),
    val verified: Int = 0,
    val changed: Int = 0,
    val revoked: Int = 0,
    val observations: Int = 0,
    val log: String = "아직 상대 지문을 본 적이 없습니다",
)
