/*
 * Defines the call session stages; active flags those that make begin refuse a new call, and label
 * supplies display text.
 */
package com.belretra.pulsar.p2p

enum class CallPhase {
    IDLE,
    PREPARING,
    SIGNALING,
    ICE_CHECK,
    DIRECT,
    RELAY,
    RECOVERING,
    ENDED,
    FAILED;

    /** 종료/실패가 아닌 "살아 움직이는" 단계. 새 통화 시도를 막는 기준. */
    val active: Boolean
        get() = this == PREPARING || this == SIGNALING || this == ICE_CHECK ||
            this == DIRECT || this == RELAY || this == RECOVERING

    /**
     * The when covers all nine constants as an expression, so adding a phase won't compile until
     * it gets a label.
     */
    val label: String
        get() = when (this) {
            IDLE -> "대기"
            PREPARING -> "준비 중"
            SIGNALING -> "호 연결 중"
            ICE_CHECK -> "직통 경로 확인 중"
            DIRECT -> "P2P 직통"
            RELAY -> "릴레이 경유"
            RECOVERING -> "회선 복구 중"
            ENDED -> "종료"
            FAILED -> "실패"
        }
}
