/*
 * Plain state snapshot whose defaults mirror GazeGuardBlur's initial fields, with reason as text.
 */
package com.belretra.pulsar.core

data class GazeState(
    val enabled: Boolean = false,
    val blurPercent: Int = 0,
    val reason: String = "정상",
    val frames: Int = 0,
    val triggers: Int = 0,
    val lastEvent: String = "대기 · 전면 카메라 판정 없음",
)
