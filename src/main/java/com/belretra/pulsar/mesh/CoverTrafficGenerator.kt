package com.belretra.pulsar.mesh

import com.belretra.pulsar.core.PowerMode
import java.security.SecureRandom

/**
 * 실제 트래픽 패턴을 가리기 위한 무작위 위장 트래픽의 지연과 페이로드를 만든다.
 * 세션 통계만 추적하고 실제 전송 자체는 하지 않는다.
 */
class CoverTrafficGenerator {
    private val random = SecureRandom()

    var sent: Int = 0
        private set

    fun reset() { sent = 0 }

    /** 현재 전력 모드에 대한 무작위 지연(ms). Ultra의 지연이 가장 길다. */
    fun nextDelayMillis(mode: PowerMode): Long = when (mode) {
        // Ranges: ULTRA 6,000–11,999 ms, STANDARD 3,000–6,999 ms, PERFORMANCE 1,200–3,199 ms.
        PowerMode.ULTRA -> 6_000L + random.nextInt(6_000)
        PowerMode.STANDARD -> 3_000L + random.nextInt(4_000)
        PowerMode.PERFORMANCE -> 1_200L + random.nextInt(2_000)
    }

    /** 암호학적으로 무작위인 64~256바이트 위장 페이로드를 반환하고 전송 횟수를 늘린다. */
    fun nextPayload(): ByteArray =
        ByteArray(64 + random.nextInt(193)).also {
            // Size is 64 plus 0–192, so 64–256 bytes; sent counts generated payloads, not
            // transmissions.
            random.nextBytes(it)
            sent++
        }

    /** 모드별 위장 트래픽 전력 추정치(mW). */
    fun estimatedMilliwatts(mode: PowerMode): Double = when (mode) {
        PowerMode.ULTRA -> 0.1
        PowerMode.STANDARD -> 0.4
        PowerMode.PERFORMANCE -> 0.9
    }
}
