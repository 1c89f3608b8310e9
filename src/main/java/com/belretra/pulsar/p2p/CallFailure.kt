package com.belretra.pulsar.p2p

/**
 * 통화 단계별 실패 분류. 하나의 "연결 실패"로 뭉뚱그리지 않고 원인을
 * 사용자에게 그대로 드러낸다.
 */
enum class CallFailure(
    val code: String,
    val label: String,
    /** 사용자가 할 수 있는 다음 행동 — 닫힌 구조와 방향을 함께 보여준다. */
    val hint: String,
) {
    ICE_TIMEOUT(
        "CALL_FAILED_ICE_TIMEOUT",
        "P2P 직통 실패 · 릴레이로 전환",
        "양쪽 공유기(NAT)가 막고 있습니다. 통화는 릴레이 경유로 이어집니다.",
    ),
    RELAY_QUOTA(
        "CALL_FAILED_RELAY_QUOTA",
        "공개 릴레이 한도 초과",
        "무료 중계가 잠시 쉬고 있습니다. 10초 뒤 다시 걸어 보세요.",
    ),
    NETWORK_LOST(
        "CALL_FAILED_NETWORK_LOST",
        "네트워크 끊김",
        "Wi-Fi/LTE 신호를 확인하세요. 회선이 돌아오면 자동으로 다시 붙습니다.",
    ),
    AUDIO_DEVICE(
        "CALL_FAILED_AUDIO_DEVICE",
        "마이크·오디오 장치 오류",
        "설정 ‣ 앱 ‣ PULSAR ‣ 마이크를 허용하면 음성이 살아납니다(영상은 계속).",
    ),
    ;

    companion object {
        /**
         * Returns null for an unknown code. Codes must stay unique because the first match wins.
         */
        fun fromCode(code: String): CallFailure? = entries.firstOrNull { it.code == code }
    }
}
