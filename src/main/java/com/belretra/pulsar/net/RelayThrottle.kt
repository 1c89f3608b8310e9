package com.belretra.pulsar.net

/**
 * HTTP 429(전송 제한) 회복용 백오프 계단(5s→15s→30s).
 *
 * 스레드 안전: attempts 변경은 동기화된다.
 */
class RelayThrottle(
    private val stepsMillis: LongArray = STEPS_MILLIS,
) {

    /** 다음 실패 시 채택될 계단 값(= 지금 연속 실패 횟수에 해당하는 대기). */
    fun currentDelayMillis(): Long = stepsMillis[attempts.coerceIn(0, stepsMillis.lastIndex)]

    /**
     * 429를 받았다 보고하고 이번에 대기할 시간을 돌려준다.
     *
     * 서버가 준 대기 시간은 [MIN_RETRY_MILLIS]..[MAX_RETRY_MILLIS] 범위일 때만 채택하고,
     * 채택되더라도 계단값 아래로는 내리지 않는다(max).
     */
    @Synchronized
    fun onRateLimited(retryAfterMillis: Long? = null): Long {
        // The step is read before attempts is raised, so successive calls give 5s, 15s, 30s, 30s
        // and so on.
        val local = stepsMillis[attempts.coerceIn(0, stepsMillis.lastIndex)]
        val wall = retryAfterMillis?.takeIf { it in MIN_RETRY_MILLIS..MAX_RETRY_MILLIS }
        // 다음 계단으로 올리되 마지막 계단에서 멈춘다.
        attempts = (attempts + 1).coerceAtMost(stepsMillis.lastIndex)
        // At step 0 a 20s Retry-After returns 20s. At the last step, 2s returns 30s. A 600s value
        // is out of range and falls back to the step.
        return wall?.let { maxOf(it, local) } ?: local
    }

    /** 한 번이라도 전송이 성공하면 초기화 — 회복된 뒤 다음 창은 짧게 시작. */
    @Synchronized
    fun onSuccess() {
        attempts = 0
    }

    @Synchronized
    fun reset() {
        attempts = 0
    }

    /**
     * Always between 0 and stepsMillis.lastIndex after any call.
     */
    var attempts: Int = 0
        private set

    companion object {
        val STEPS_MILLIS = longArrayOf(5_000, 15_000, 30_000)

        const val MAX_RETRY_MILLIS = 300_000L
        const val MIN_RETRY_MILLIS = 1_000L
    }
}
