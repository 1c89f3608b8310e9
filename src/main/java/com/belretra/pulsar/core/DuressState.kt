/*
 * Immutable copy of the fields in DuressSelfDestruct.Status; its defaults match that class's
 * starting, unarmed values, including its idle event text.
 */
package com.belretra.pulsar.core

data class DuressState(
    val armed: Boolean = false,
    val remainingMillis: Long = 0L,
    val durationMillis: Long = DuressSelfDestruct.DEFAULT_DURATION_MILLIS,
    val fires: Int = 0,
    val notified: Int = 0,
    val lastEvent: String = "대기 · 미끼 PIN 입력 시 조용히 무장",
    val lastNotice: String = ""
)
