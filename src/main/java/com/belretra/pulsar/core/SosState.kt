/*
 * Immutable SOS status: active flag, start time in milliseconds, hops delivered, log lines.
 */
package com.belretra.pulsar.core

data class SosState(
    val active: Boolean = false,
    val startedAtMillis: Long = 0L,
    val hopsDelivered: Int = 0,
    val log: List<String> = emptyList(),
)
