package com.belretra.pulsar.ghost

/**
 * 전송 모드: 메시지를 어떤 경로로 내보낼지 고른다. [rank] 가 클수록 인터넷을 덜 쓴다.
 */
enum class TransportMode(
    val rank: Int,
    val title: String,
    val detail: String,
) {
    INTERNET(
        rank = 0,
        title = "인터넷",
        detail = "릴레이·위성 포함 · 암호문만 나감",
    ),
    /**
     * Falls back to internet without a nearby peer, unlike OFFLINE_QUEUE, which waits.
     */
    AUTO(
        rank = 1,
        title = "자동",
        detail = "근거리 우선 · 상대 없으면 인터넷",
    ),
    DIRECT(
        rank = 2,
        title = "근거리 직통",
        detail = "BLE·Wi-Fi Direct 만 · 인터넷 차단",
    ),
    /**
     * Highest rank; the OFFLINE room preset uses it.
     */
    OFFLINE_QUEUE(
        rank = 3,
        title = "오프라인 큐",
        detail = "근거리만 · 상대 없으면 큐에서 대기",
    ),
}
