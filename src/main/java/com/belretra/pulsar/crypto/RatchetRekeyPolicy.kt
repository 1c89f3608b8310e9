package com.belretra.pulsar.crypto

/**
 * 장기 세션 위의 새 핸드셰이크(rekey) 정책.
 *
 * 세션이 없는 채널의 첫 핸드셰이크는 정책과 무관하게 받아들인다. 세션이 있으면
 * [enabled] 일 때만, 직전 시작/수락에서 [minIntervalMillis] 이상 지났을 때 새 핸드셰이크를
 * 시작·수락한다. [due] 는 세션이 [maxAgeMillis] 이상 묵었거나 [maxMessages] 개 이상
 * 오갔을 때 true.
 */
class RatchetRekeyPolicy(
    val enabled: Boolean,
    val minIntervalMillis: Long,
    val maxAgeMillis: Long,
    val maxMessages: Int,
) {
    /** 세션이 있는 채널에서 내가 새 핸드셰이크를 시작해도 되는가. */
    fun mayInitiate(lastInitAtMillis: Long, now: Long): Boolean =
        enabled && now - lastInitAtMillis >= minIntervalMillis

    /** 받은 핸드셰이크를 수락해도 되는가. 세션이 없으면 언제나 true. */
    fun mayAccept(lastAcceptedAtMillis: Long, hasSession: Boolean, now: Long): Boolean =
        !hasSession || (enabled && now - lastAcceptedAtMillis >= minIntervalMillis)

    /** 세션이 rekey 기준(나이 또는 메시지 수)에 도달했는가. */
    fun due(createdAtMillis: Long, messages: Int, now: Long): Boolean =
        enabled && (now - createdAtMillis >= maxAgeMillis || messages >= maxMessages)

    companion object {
        /** rekey 없음: 첫 핸드셰이크만 받아들이고 기존 세션 위로는 시작·수락하지 않는다. */
        fun disabled(): RatchetRekeyPolicy =
            RatchetRekeyPolicy(enabled = false, minIntervalMillis = Long.MAX_VALUE, maxAgeMillis = Long.MAX_VALUE, maxMessages = Int.MAX_VALUE)
    }
}
