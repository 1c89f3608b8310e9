package com.belretra.pulsar.core

/**
 * Defaults describe a fresh session: zero score, no incidents, UNVERIFIED trust.
 */
data class SentinelSessionState(
    val sessionId: String,
    val state: String,
    val score: Int = 0,
    val incidents: Int = 0,
    val reason: String = "",
    val trust: String = "UNVERIFIED",
)
