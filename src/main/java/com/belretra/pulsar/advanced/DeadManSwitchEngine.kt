package com.belretra.pulsar.advanced

/**
 * DEAD MAN'S SWITCH / 디지털 유언.
 *
 * 24/48/72시간 단위의 인터벌로 "정상 PIN 인증"을 하지 않으면 발동 판정을 내린다.
 *
 * 설계: engine은 **순수 시간 계산**만 담당하고, 부수효과는 verdict를 받은 쪽에서
 * 실행한다. 시간은 clock으로 주입할 수 있다.
 *
 * 정상 PIN 인증만 카운터를 리셋한다.
 */
class DeadManSwitchEngine(
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    enum class Interval(val hours: Int, val label: String) {
        H24(24, "24시간"),
        H48(48, "48시간"),
        H72(72, "72시간"),
    }

    data class Snapshot(
        val armed: Boolean = false,
        val armedAtMillis: Long = 0L,
        val lastRealPinAtMillis: Long = 0L,
        val intervalHours: Int = 0,
        val emergencyCode: String = "",
        val contactRoomId: String = "",
        val fired: Boolean = false,
        val fires: Int = 0,
    ) {
        /**
         * An armed snapshot with zero interval hours is treated as unarmed and never fires.
         */
        val configured: Boolean get() = armed && intervalHours > 0
        val dueAtMillis: Long
            get() = if (!configured) 0L
                    else lastRealPinAtMillis + intervalHours * 3_600_000L
    }

    data class Verdict(
        val fire: Boolean,
        val dueAtMillis: Long,
        val overdueMillis: Long,
        val reason: String,
        val emergencyCode: String,
        val contactRoomId: String,
    )

    @Volatile private var snapshot: Snapshot = Snapshot()

    fun getState(): Snapshot = synchronized(this) { snapshot }

    /** 스위치 활성화 (인터벌 + 비상 암호 + 접촉방). */
    @Synchronized
    fun arm(interval: Interval, emergencyCode: String, contactRoomId: String): Snapshot {
        val now = clock()
        // A stored PIN time of zero (never recorded) or later than now is replaced by now, so the
        // first interval never starts in the past-unset or future.
        snapshot = snapshot.copy(
            armed = true,
            armedAtMillis = now,
            // 활성화 시점이 사실상 첫 인터벌 시작점. 직전 정상 PIN 인증 이력이
            // 없으면 now로 시작.
            lastRealPinAtMillis = snapshot.lastRealPinAtMillis.takeIf { !snapshot.fired && it in 1..now } ?: now,
            intervalHours = interval.hours,
            emergencyCode = emergencyCode,
            contactRoomId = contactRoomId,
            fired = false,
        )
        return snapshot
    }

    @Synchronized
    fun disarm(): Snapshot {
        snapshot = snapshot.copy(armed = false, fired = false)
        return snapshot
    }

    /**
     * 정상 PIN 인증 시 카운터 리셋.
     * OFF 상태이면 시각만 갱신.
     *
     * returns true if the timestamp was reset successfully.
     */
    @Synchronized
    fun recordPinAuth(realPin: Boolean, atMillis: Long = clock()): Boolean {
        if (!realPin) return false
        // While disarmed the time is still kept, so a later arm counts from this PIN.
        if (!snapshot.armed) {
            snapshot = snapshot.copy(lastRealPinAtMillis = atMillis)
            return true
        }
        // A fired switch stays fired even for a real PIN; only arm, disarm or reset clears it.
        if (snapshot.fired) return false // 이미 발동되면 자동 재무장 금지 (불가역)
        snapshot = snapshot.copy(lastRealPinAtMillis = atMillis)
        return true
    }

    /**
     * fire 판단. 이미 발동된 snapshot은 또다시 fire를 일으키지 않는다.
     */
    @Synchronized
    fun evaluate(nowMillis: Long = clock()): Verdict {
        val s = snapshot
        if (!s.configured) {
            return Verdict(
                fire = false,
                dueAtMillis = 0L,
                overdueMillis = 0L,
                reason = "무장 안 됨",
                emergencyCode = "",
                contactRoomId = "",
            )
        }
        val due = s.dueAtMillis
        if (s.fired) {
            // 이미 발동됨 — 다시 fire 하지 않음 (불가역).
            return Verdict(
                fire = false,
                dueAtMillis = due,
                overdueMillis = (nowMillis - due).coerceAtLeast(0L),
                reason = "이미 발동됨",
                emergencyCode = s.emergencyCode,
                contactRoomId = s.contactRoomId,
            )
        }
        // Fires when now equals due. The fired flag is stored before returning, so later calls
        // report already fired until arm, disarm or reset.
        if (nowMillis < due) {
            // Hours left are truncated, e.g. 90 minutes remaining shows as 1시간.
            return Verdict(
                fire = false,
                dueAtMillis = due,
                overdueMillis = 0L,
                reason = "정상 · ${(due - nowMillis) / 3_600_000L}시간 남음",
                emergencyCode = s.emergencyCode,
                contactRoomId = s.contactRoomId,
            )
        }
        // ── FIRST FIRE ──
        snapshot = s.copy(fired = true, fires = s.fires + 1)
        val over = (nowMillis - due)
        return Verdict(
            fire = true,
            dueAtMillis = due,
            overdueMillis = over,
            reason = "마지막 인증 후 ${s.intervalHours}시간 경과 (${over/60_000L}분 초과)",
            emergencyCode = s.emergencyCode,
            contactRoomId = s.contactRoomId,
        )
    }

    /** 다음 fire까지 남은 ms. 음수가 발생하지 않도록 보정. */
    fun remainingMillis(nowMillis: Long = clock()): Long {
        // The volatile snapshot is read once without locking, so configured and due come from the
        // same state.
        val s = snapshot
        if (!s.configured) return 0L
        return (s.dueAtMillis - nowMillis).coerceAtLeast(0L)
    }

    /** 비상 알림용 고정 문구. */
    fun emergencyNotice(verdict: Verdict): String {
        return "PULSAR DEAD MAN · ${verdict.reason} · 비상 암호 ${verdict.emergencyCode} · 전체 소각 실행"
    }

    /** 상태 직접 복원. */
    @Synchronized
    fun restore(saved: Snapshot): Snapshot {
        snapshot = saved; return snapshot
    }

    /** 강제 reset. */
    @Synchronized
    fun reset() { snapshot = Snapshot() }
}
