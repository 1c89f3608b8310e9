package com.belretra.pulsar.net

import java.security.SecureRandom

/**
 * 릴레이 커버(더미) 트래픽의 다음 송신 시각을 정한다.
 *
 * - 슬롯 간격은 [BASE_MIN_MILLIS]~[BASE_MAX_MILLIS] 사이 무작위, 전송 제한(429)을 겪을수록 두 배씩(최대 8배) 늘어난다.
 * - 실제 중요 패킷이 나가면 그 패킷이 슬롯을 대신하므로 다음 슬롯을 지금부터 다시 잡는다([preempt]).
 * - [reset] 뒤에는 [schedule] 전까지 어떤 슬롯도 오지 않는다.
 */
class CoverSlotPlanner(private val random: SecureRandom) {

    /** 다음 슬롯 시각(elapsedRealtime). null 이면 예약 없음. */
    private var nextAt: Long? = null
    /** 429 압박 배수: 1, 2, 4, 8. */
    private var pressure = 1

    @Volatile var sent: Int = 0
        private set
    @Volatile var skipped: Int = 0
        private set
    @Volatile var preempts: Int = 0
        private set

    @Synchronized
    fun schedule(now: Long) {
        nextAt = now + interval()
    }

    @Synchronized
    fun reset() {
        nextAt = null
        pressure = 1
    }

    /** 실제 패킷이 슬롯을 차지했다 — 예약이 있으면 지금부터 다시 잡는다. */
    @Synchronized
    fun preempt(now: Long) {
        if (nextAt == null) return
        preempts++
        nextAt = now + interval()
    }

    @Synchronized
    fun due(now: Long): Boolean = nextAt?.let { now >= it } ?: false

    @Synchronized
    fun onCoverSent(now: Long) {
        sent++
        if (nextAt != null) nextAt = now + interval()
    }

    /** 토큰이 없어 슬롯을 건너뛰었다. */
    @Synchronized
    fun onCoverSkipped(now: Long) {
        skipped++
        if (nextAt != null) nextAt = now + interval()
    }

    /** 전송이 성공했다 — 압박 배수를 한 단계 낮춘다. */
    @Synchronized
    fun noteCalm() {
        pressure = (pressure / 2).coerceAtLeast(1)
    }

    /** 전송 제한(429)을 받았다 — 압박 배수를 한 단계 올린다(다음 슬롯부터 적용). */
    @Synchronized
    fun notePressure() {
        pressure = (pressure * 2).coerceAtMost(MAX_PRESSURE)
    }

    private fun interval(): Long =
        (BASE_MIN_MILLIS + random.nextInt((BASE_MAX_MILLIS - BASE_MIN_MILLIS).toInt())) * pressure

    companion object {
        const val BASE_MIN_MILLIS = 12_000L
        const val BASE_MAX_MILLIS = 30_000L
        private const val MAX_PRESSURE = 8
    }
}
