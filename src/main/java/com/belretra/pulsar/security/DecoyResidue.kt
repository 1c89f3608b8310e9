package com.belretra.pulsar.security

/**
 * 위장 전환 시 이전 방송 잔존값을 '지운다'.
 * - 노출 가능 키(발신자)의 잔존값을 위장용으로 치환/제거
 * - 알림 취소 대상 ID 목록 제공
 */
object DecoyResidue {
    /** 발신자 잔존값을 대체하는 위장용 표시. */
    const val DECOY_LABEL = "수신 신호"

    // 알림 ID.
    const val NOTIFICATION_LISTEN = 4300
    const val NOTIFICATION_CALL = 4302
    const val NOTIFICATION_MESSAGE_BASE = 4310
    const val NOTIFICATION_MESSAGE_SLOTS = 16

    // 잔존값 키.
    const val PENDING_CALL_FROM = "pending_call_from"
    const val PENDING_CALL_CODE = "pending_call_code"
    const val PENDING_CALL_AT = "pending_call_at"
    const val PENDING_MESSAGES = "pending_messages"

    /** 취소할 알림 ID: 메시지 슬롯 전부와 통화 알림. */
    fun notificationsToCancel(): IntArray {
        // Sixteen message slots plus the call: ids 4310..4325, then 4302 last. The listen
        // notification 4300 is not cancelled.
        val ids = IntArray(NOTIFICATION_MESSAGE_SLOTS + 1)
        repeat(NOTIFICATION_MESSAGE_SLOTS) { ids[it] = NOTIFICATION_MESSAGE_BASE + it }
        ids[NOTIFICATION_MESSAGE_SLOTS] = NOTIFICATION_CALL
        return ids
    }

    /**
     * 노출 가능 잔존값 치환/제거. Map을 받아 결정값을 돌려준다. 발신자 값은 비어 있으면 null, 아니면 위장용 표시로
     * 바꾸고 나머지는 그대로 둔다.
     */
    fun sanitizedPending(values: Map<String, String?>): Map<String, String?> {
        // Preserves the input key order.
        val result = LinkedHashMap<String, String?>()
        for ((key, rawValue) in values) {
            result[key] = when (key) {
                // Only the sender is masked; call code, time and messages pass through unchanged,
                // and a key absent from the input stays absent.
                PENDING_CALL_FROM -> if (rawValue.isNullOrBlank()) null else DECOY_LABEL
                else -> rawValue
            }
        }
        return result
    }

    /** 노출 가능 키 목록. */
    fun keysToSanitize(): List<String> = listOf(PENDING_CALL_FROM)

    /** 수신 무전기 상태 문구 — 위장 아니면 실제 토픽 수, 위장이면 수를 드러내지 않음. */
    fun listenText(topicCount: Int, decoy: Boolean): String =
        if (decoy || topicCount <= 0) "Cosmic Noise · 수신 대기 중"
        else "Cosmic Noise · 수신 대기 중 (${topicCount}채널)"
}
