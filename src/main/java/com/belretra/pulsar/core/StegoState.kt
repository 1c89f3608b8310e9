/*
 * Immutable verification result; the defaults mean nothing is verified yet and both sizes are
 * zero.
 */
package com.belretra.pulsar.core

data class StegoState(
    val verified: Boolean = false,
    val capacityBytes: Int = 0,
    val payloadBytes: Int = 0,
    val lastMessage: String = "아직 검증하지 않음",
)
