package com.belretra.pulsar.core

/**
 * 미끼 PIN에 따른 자폭 카운트다운 상태를 기기 안에서만 관리한다.
 *
 * 네트워크를 호출하지 않고 외부 알림을 보내지 않는다.
 * 시계와 라벨 공급자는 생성자로 주입된다.
 */
class DuressSelfDestruct(
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val labelProvider: () -> String = { "PULSAR" }
) {
    data class Status(
        val armed: Boolean,
        val remainingMillis: Long,
        val durationMillis: Long,
        val fires: Int,
        val notified: Int,
        val lastEvent: String,
        val lastNotice: String
    )

    var armed = false
        private set
    var dueAtMillis = 0L
        private set
    var durationMillis = DEFAULT_DURATION_MILLIS
        private set
    var fires = 0
        private set
    var notified = 0
        private set
    var lastEvent = "대기 · 미끼 PIN 입력 시 조용히 무장"
        private set
    var lastNotice = ""
        private set

    /** 자폭 카운트다운을 시작한다. 기간은 최소·최대 범위로 제한된다. */
    fun arm(durationMillis: Long = DEFAULT_DURATION_MILLIS): Status {
        // Out-of-range durations are clamped, e.g. 500 ms becomes 1 s and 40 min becomes 30 min.
        // Arming again while armed restarts the countdown and counts another notice.
        this.durationMillis = durationMillis.coerceIn(MIN_DURATION_MILLIS, MAX_DURATION_MILLIS)
        armed = true
        // Uses the clamped duration, not the argument.
        dueAtMillis = clock() + this.durationMillis
        lastEvent = "자폭 카운트다운 시작 · ${this.durationMillis / 1000}초 후 메모리·세션 소각"
        lastNotice = offlineNotice("강압 의심")
        notified += 1
        return status()
    }

    /** 자폭 카운트다운을 해제한다. */
    fun disarm(reason: String = "진짜 PIN"): Status {
        // Leaves notified and lastNotice untouched; only arm and fire produce notices.
        armed = false
        dueAtMillis = 0L
        lastEvent = "자폭 해제 · $reason"
        return status()
    }

    /** arm과 같은 경로로 짧은 카운트다운을 시작한다. */
    fun simulate(durationMillis: Long = 5_000L): Status = arm(durationMillis)

    /** 타이머를 진행한다. 카운트다운이 끝나면 발동하고 true를 반환한다. */
    fun tick(): Boolean {
        if (!armed) return false
        val remaining = dueAtMillis - clock()
        // Fires at exactly zero remaining as well as when overdue.
        if (remaining > 0L) return false
        fire(reason = "카운트다운 만료")
        return true
    }

    /**
     * 자폭 집행: 카운트다운을 해제하고 집행 횟수와 알림을 기록한다.
     */
    fun fire(reason: String = "수동 집행"): Status {
        // Runs whether or not armed, so each call adds a fire and a notice.
        armed = false
        dueAtMillis = 0L
        fires += 1
        lastEvent = "자폭 집행 · $reason · 세션 키·평문·대화 0 소각"
        lastNotice = offlineNotice("자폭 집행")
        notified += 1
        return status()
    }

    // Clamped at zero so an expired countdown not yet ticked reports 0, not a negative value.
    fun remainingMillis(): Long = if (armed) (dueAtMillis - clock()).coerceAtLeast(0L) else 0L

    // Truncates, so 1999 ms reads as 1 second.
    fun remainingSeconds(): Long = remainingMillis() / 1000L

    /** 외부 의존성이 없는 자가 발생 알림 — 바깥으로 내보내지 않음. */
    fun offlineNotice(kind: String): String =
        "오프라인($kind) · ${labelProvider()} · 평문 없음 · 응답 불필요"

    fun status(): Status = Status(
        armed = armed,
        remainingMillis = remainingMillis(),
        durationMillis = durationMillis,
        fires = fires,
        notified = notified,
        lastEvent = lastEvent,
        lastNotice = lastNotice
    )

    companion object {
        const val WIPE_REASON = "DURESS-SELFDESTRUCT"
        const val DEFAULT_DURATION_MILLIS = 5 * 60 * 1000L
        const val MIN_DURATION_MILLIS = 1_000L
        const val MAX_DURATION_MILLIS = 30 * 60 * 1000L
    }
}
