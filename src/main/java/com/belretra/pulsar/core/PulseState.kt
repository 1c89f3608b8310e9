package com.belretra.pulsar.core

/**
 * 하트비트 상태 스냅샷.
 */
data class PulseState(
    val beating: Boolean = false,
    val lastBeatMillis: Long = 0L,         // 마지막 박동 시각(ms)
    val beatsSent: Int = 0,
    val beatsReceived: Int = 0,
    val peerEpoch: Long = 0L,
    val localEpoch: Long = 0L,
    val keyChanged: Boolean = false,       // 상대와 에포크가 다름 → 배지 "키 변경"
    val delayed: Boolean = false           // 박동 지연 → 배지 "지연 감지"
) {
    /** 배지에 노출하는 사람이 읽을 수 있는 짧은 상태 문구. */
    val status: String get() = when {
        // Order sets priority: a key change outranks a delay, which outranks normal beating.
        keyChanged -> "키 변경"
        delayed -> "지연 감지"
        beating -> "정상"
        else -> "대기"
    }

    /** 접두 포함 라벨 문구. */
    val label: String get() = "♥ 펄스 $status"

    /** 이 상태가 왜 그렇게 판단됐는지를 한 줄로 풀어 쓴 설명. */
    val reason: String get() = when {
        // Checks the same order as status, so the reason always matches the badge.
        keyChanged -> "상대와 에포크가 달랐습니다 · 새 에포크 토픽으로 전환해 다시 맞춥니다"
        delayed -> "20초 넘게 박동이 없습니다 · 상대 앱이 꺼졌거나 릴레이가 막혔을 수 있습니다"
        beating -> "양쪽 박동 정상 · 에포크 일치"
        else -> "아직 상대 박동을 받지 못했습니다"
    }
}
