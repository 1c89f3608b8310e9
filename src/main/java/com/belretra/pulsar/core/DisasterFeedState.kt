/*
 * Immutable snapshot of the disaster alert feed; its defaults mean disabled, no alerts or banner,
 * and never synced.
 */
package com.belretra.pulsar.core

data class DisasterFeedState(
    val enabled: Boolean = false,
    val alerts: List<DisasterAlertState> = emptyList(),
    val banner: DisasterAlertState? = null,
    val lastSyncMillis: Long = 0,
    val lastResult: String = "대기 · 공식 공개 피드",
    val needsKey: Boolean = false
)
