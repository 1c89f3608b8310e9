/*
 * Snapshot of a staged media pipeline: stages, frame and passing counts, and last failure details.
 */
package com.belretra.pulsar.core

data class MediaPipelineState(
    val stages: List<MediaStageState> = emptyList(),
    val frames: Long = 0L,
    val passing: Int = 0,
    val lastFailureStage: String = "",
    val lastFailureCode: String = "",
    val lastFailureAtMillis: Long = 0L,
    val summary: String = "미디어 없음 · 9단계 대기",
)
