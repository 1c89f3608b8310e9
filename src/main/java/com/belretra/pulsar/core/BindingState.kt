/*
 * Immutable snapshot of a binding session, its per-channel states and its check counters.
 */
package com.belretra.pulsar.core

/**
 * The defaults describe an inactive session with blank strings, zero counts and no channels.
 */
data class BindingState(
    val active: Boolean = false,
    val identity: String = "",
    val sessionShort: String = "",
    val policyHash: String = "",
    val keyEpoch: Long = 0L,
    val channels: List<BindingChannelState> = emptyList(),
    val checks: Int = 0,
    val matches: Int = 0,
    val mismatches: Int = 0,
    val lastResult: String = "세션 없음 · 채널 결속 대기"
)
