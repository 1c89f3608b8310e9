/*
 * Immutable snapshot of a code, signal strength in dBm, and age in seconds.
 */
package com.belretra.pulsar.core

data class GhostNodeState(
    val code: String = "—",
    val rssiDbm: Int = -70,
    val ageSeconds: Long = 0,
)
