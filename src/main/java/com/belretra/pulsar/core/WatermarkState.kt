package com.belretra.pulsar.core

/** 고스트 워터마크 상태. */
data class WatermarkState(
    val embedded: Int = 0,
    val payload: String = "",
    val bits: Int = 0,
    val channel: String = "",
    val traceResult: String = "미검증",
    val traceOk: Boolean = false,
    val spacingPattern: List<Int> = emptyList(),
    val log: String = "메시지마다 기기 지문을 제로폭 문자와 미세 자간으로 심습니다.",
)
