/*
 * Immutable snapshot of the arm flag, due time, remaining seconds and a threshold that defaults to
 * 3 percent.
 */
package com.belretra.pulsar.core

data class DeadManState(
    val armed: Boolean = false,
    val dueAtMillis: Long = 0L,
    val remainingSeconds: Long = 0L,
    val thresholdPercent: Int = 3,
    val lastPayload: String = ""
)
