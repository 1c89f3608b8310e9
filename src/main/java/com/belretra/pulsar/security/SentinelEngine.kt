package com.belretra.pulsar.security

import java.util.ArrayDeque

/**
 * Sentinel — 세션 단위로 보안 사건을 감시하고 격리하는 온디바이스 보안 감시 엔진입니다.
 *
 * 설계 원칙:
 *  - 로컬 전용. 계정/서버/중앙 제어 없음. 어떤 감사·상태도 기기 밖으로 나가지 않음.
 *  - 세션(대화 상대) 단위로 신뢰 점수를 누적하고, 임계를 넘으면 **해당 세션만**
 *    격리(Quarantine). 전역 봉쇄도, 전역 차단도 하지 않음.
 *  - 격리는 사용자의 명시적 재인증(ReauthMethod) 없이는 해제되지 않음.
 *  - 공개 메서드는 내부 예외를 삼키고 보수적 기본값으로 동작하여, 감시
 *    계층의 오류가 핵심 메시지·통신을 장애로 전파하지 않음(Fail-safe).
 *
 * 상태 전이:
 *   HEALTHY → WARNING(누적 점수 ≥ warningAt) → QUARANTINED(≥ quarantineAt 또는
 *   단일 치명 이벤트). 재인증으로만 HEALTHY 복귀.
 */
class SentinelEngine(
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val windowMillis: Long = 120_000L,  // 이 시간이 지나면 점수 반감
    private val warningAt: Int = 2,
    private val quarantineAt: Int = 4,
    private val maxSessions: Int = 64,
    private val faultMode: FaultMode = FaultMode.NONE  // 결함 주입(강건성 검증)
) {

    enum class SentinelState(val label: String) {
        HEALTHY("정상"),
        WARNING("경고"),
        QUARANTINED("격리")
    }

    enum class EventType(val label: String, val weight: Int, val critical: Boolean = false) {
        KEY_CHANGE_MISMATCH("키 변경 불일치", 8, critical = true),
        DOWNGRADE_ATTEMPT("다운그레이드 시도", 6, critical = true),
        GHOST_POLICY_VIOLATION("Ghost 정책 위반", 3),
        UNAUTHENTICATED_PACKET("미인증 패킷", 1),
        TAMPERED_PACKET("변조 패킷", 2),
        DECRYPT_FAILURE("복호 실패", 1),
        FILE_HASH_MISMATCH("파일 해시 불일치", 6, critical = true),
        RATCHET_DESYNC("레칫 어긋남", 2)
    }

    enum class ReauthMethod(val label: String) {
        PIN("PIN 재입력"),
        BIOMETRIC("지문/얼굴"),
        KEY_RECHECK("키 지문 재확인")
    }

    /**
     * 결함 주입: 공개 메서드 안에서 의도적으로 예외를 던져 Fail-safe 강건성을
     * 실증하기 위한 계측 장치. [NONE]이 기본입니다.
     * 해당 메서드는 예외를 삼키고 HEALTHY·허용 결과를 반환합니다.
     */
    enum class FaultMode { NONE, THROW_ON_OBSERVE, THROW_ON_GATE }

    data class Event(
        val sessionId: String,
        val type: EventType,
        val detail: String = ""
    )

    data class Decision(
        val sessionId: String,
        val state: SentinelState,
        val allowed: Boolean,
        val reason: String,
        val escalated: Boolean
    )

    data class Incident(
        val sessionId: String,
        val type: EventType,
        val detail: String,
        val atMillis: Long
    )

    /** 게이트 판정: 격리 세션은 차단 대상. degraded 는 감시 엔진 오류 시의 안전모드 표시. */
    data class Gate(
        val allowed: Boolean,
        val state: SentinelState,
        val reason: String,
        val degraded: Boolean = false
    )

    data class SessionView(
        val sessionId: String,
        val state: SentinelState,
        val score: Int,
        val incidents: Int,
        val reason: String,
        val quarantinedAtMillis: Long,
        val releasedCount: Int,
        /** 이 세션의 신원이 얼마나 검증되었는가. */
        val trust: TrustLevel
    )

    data class Snapshot(
        val sessions: List<SessionView>,
        val quarantined: Int,
        val warnings: Int,
        val incidents: Int,
        val faults: Int,
        val lastReason: String
    )

    private class Session(val id: String) {
        var state: SentinelState = SentinelState.HEALTHY
        var score: Int = 0
        var incidents: Int = 0
        var lastAt: Long = 0L
        var quarantinedAt: Long = 0L
        var released: Int = 0
        var reason: String = ""
        /** 세션의 현재 신뢰 등급. */
        var trust: TrustLevel = TrustLevel.UNVERIFIED
        val recent: ArrayDeque<Incident> = ArrayDeque()
    }

    // ───── Trust Anchor ─────
    /** 세션 신뢰 등급. */
    enum class TrustLevel(val label: String) {
        UNVERIFIED("미검증"),
        TOFU_ACCEPTED("TOFU 고정(대면 미확인)"),
        VERIFIED_OUT_OF_BAND("대면 지문 확인 완료")
    }

    /** 신뢰 등급이 어떤 경로로 현재 상태에 도달했는가. */
    enum class TrustMethod { TOFU, OUT_OF_BAND, IN_BAND }

    // ───── SC-036 · Sentinel Non-Authorized ─────
    /**
     * 누가 보안 정책을 바꾸려 하는가. **정책 권한은 USER 에게만 있고, SENTINEL 은 없다.**
     * Sentinel 은 세션을 격리하고 경고할 수 있지만, 정책은 바꿀 수 없다.
     */
    enum class PolicyAuthor { USER, SENTINEL }

    data class PolicyAuthority(val allowed: Boolean, val code: String, val reason: String)

    // A single lock guards every mutable field, including each Session.
    private val lock = Any()
    private val sessions = LinkedHashMap<String, Session>()
    private val log = ArrayDeque<Incident>()
    private var totalIncidents = 0
    private var faultCount = 0
    private var policyDenials = 0
    private var lastReason: String = ""

    /** 이벤트를 관찰하고 세션 상태 전이를 반환합니다. 내부 오류 시 보수적(미격리) 결정. */
    fun observe(event: Event): Decision {
        return try {
            if (faultMode == FaultMode.THROW_ON_OBSERVE) throw IllegalStateException("fault-injection")
            synchronized(lock) {
                val s = sessionOf(event.sessionId)
                val now = clock()
                // 시간 감쇠: 마지막 사건 이후 윈도우를 넘기면 점수 반감.
                if (s.lastAt > 0 && now - s.lastAt > windowMillis) {
                    s.score = s.score / 2
                    // Only WARNING can fall back by decay; a quarantined session keeps its state
                    // whatever the score.
                    if (s.state == SentinelState.WARNING && s.score < warningAt) {
                        s.state = SentinelState.HEALTHY
                        s.reason = "시간 경과 · 경고 해소"
                    }
                }
                val incident = Incident(event.sessionId, event.type, event.detail, now)
                s.incidents += 1
                s.lastAt = now
                totalIncidents += 1
                // Both queues hold the newest entry first and drop the oldest beyond their limit.
                s.recent.addFirst(incident); while (s.recent.size > RECENT_LIMIT) s.recent.removeLast()
                log.addFirst(incident); while (log.size > LOG_LIMIT) log.removeLast()
                // Only the first 24 characters of the session id go into the summary.
                lastReason = "${event.type.label} · ${event.sessionId.take(24)}"

                // Captured after decay, so a decay-only drop from WARNING to HEALTHY is not
                // reported as escalated.
                val before = s.state
                if (event.type.critical) {
                    // Critical events quarantine at once and never add their weight, so the weight
                    // of a critical type is never used for scoring.
                    quarantineLocked(s, "${event.type.label}" + if (event.detail.isBlank()) "" else " · ${event.detail}")
                } else {
                    s.score += event.type.weight
                    if (s.state == SentinelState.HEALTHY && s.score >= warningAt) {
                        s.state = SentinelState.WARNING
                        s.reason = "${event.type.label} 누적 ${s.score}점"
                    }
                    // This check runs right after the WARNING check, so one event can move HEALTHY
                    // to QUARANTINED. With the default thresholds, a HEALTHY session with score 1
                    // plus GHOST_POLICY_VIOLATION (3) reaches 4 and is quarantined in the same
                    // call. A quarantined session still accumulates score but neither branch
                    // fires.
                    if (s.state == SentinelState.WARNING && s.score >= quarantineAt) {
                        quarantineLocked(s, "${event.type.label} 반복 · ${s.score}점")
                    }
                }
                Decision(event.sessionId, s.state, s.state != SentinelState.QUARANTINED,
                    s.reason, escalated = (before != s.state))
            }
        } catch (t: Throwable) {
            // The returned state is fixed and is not read from the session, which keeps whatever
            // it had.
            fault(t)
            // 보수적: 오류 시 통신을 끊지 않고(허용) 상태는 건드리지 않음.
            Decision(event.sessionId, SentinelState.HEALTHY, true,
                "감시 엔진 오류 · 통신은 계속", escalated = false)
        }
    }

    /** 수신/송신 게이트. 격리 세션은 차단. 오류 시 degraded 로 안전모드를 표시. */
    fun gate(sessionId: String): Gate {
        return try {
            if (faultMode == FaultMode.THROW_ON_GATE) throw IllegalStateException("fault-injection")
            synchronized(lock) {
                // Unknown ids are allowed without creating a session, so gate never consumes
                // capacity or evicts.
                val s = sessions[sessionId]
                val reason = s?.reason ?: ""
                when (s?.state) {
                    SentinelState.QUARANTINED -> Gate(false, SentinelState.QUARANTINED,
                        reason.ifBlank { "세션 격리" })
                    SentinelState.WARNING -> Gate(true, SentinelState.WARNING, reason)
                    else -> Gate(true, SentinelState.HEALTHY, "")
                }
            }
        } catch (t: Throwable) {
            fault(t)
            // 가용성 우선: 오류로 메시지 흐름을 막지 않음. degraded 로 표시만.
            Gate(true, SentinelState.HEALTHY,
                "감시 엔진 오류 · 암호 계층은 그대로 동작", degraded = true)
        }
    }

    /** 외부 상황 반영용 명시 격리. */
    fun quarantine(sessionId: String, reason: String): Boolean {
        return try {
            // Creates the session if absent, which may evict another one.
            synchronized(lock) { quarantineLocked(sessionOf(sessionId), reason); true }
        } catch (t: Throwable) { fault(t); false }
    }

    /**
     * 사용자 명시 재인증으로만 해제. proofOk=true 인 경우에만 성공.
     * 자동·원격 해제 경로는 존재하지 않습니다.
     */
    fun release(sessionId: String, method: ReauthMethod, proofOk: Boolean, note: String = ""): Boolean {
        return try {
            synchronized(lock) {
                // Each refusal returns false before any field changes.
                val s = sessions[sessionId] ?: return false
                if (s.state != SentinelState.QUARANTINED) return false
                if (!proofOk) return false
                s.state = SentinelState.HEALTHY
                // Score and recent incidents are cleared, but the incident count, trust level and
                // global log are kept.
                s.score = 0
                s.reason = "${method.label} 재인증으로 해제" + if (note.isBlank()) "" else " · $note"
                s.quarantinedAt = 0L
                s.released += 1
                s.recent.clear()
                lastReason = s.reason
                true
            }
        } catch (t: Throwable) { fault(t); false }
    }

    fun stateOf(sessionId: String): SentinelState = try {
        synchronized(lock) { sessions[sessionId]?.state ?: SentinelState.HEALTHY }
    } catch (t: Throwable) { fault(t); SentinelState.HEALTHY }

    /**
     * 세션 신뢰 등급을 등록합니다. **승격만 기록**합니다: 등급은 현재 등급보다
     * 내려가지 않습니다.
     *
     * note — 비어 있지 않으면 [SessionView.reason]을 대체합니다.
     * OUT_OF_BAND 주장은 실제 대면 지문 확인이 인계한 경우([TrustMethod.OUT_OF_BAND])만
     * 승격을 허용 — 인밴드/TOFU 가 등급을 VERIFIED 로 끌어올리는 경로를 여기서 차단한다.
     *
     * @return 등록 후 세션의 실제 등급(승격 거부 시 기존 등급 그대로)
     */
    fun registerTrust(sessionId: String, level: TrustLevel, method: TrustMethod, note: String = ""): TrustLevel {
        return try {
            synchronized(lock) {
                val s = sessionOf(sessionId)
                // A VERIFIED claim by any method other than OUT_OF_BAND lifts an UNVERIFIED
                // session only to TOFU_ACCEPTED and leaves higher levels unchanged. No branch
                // lowers the current level.
                val promoted = when {
                    // VERIFIED 등급은 대면 지문 확인만 올릴 수 있다.
                    level == TrustLevel.VERIFIED_OUT_OF_BAND && method != TrustMethod.OUT_OF_BAND ->
                        if (s.trust == TrustLevel.UNVERIFIED) TrustLevel.TOFU_ACCEPTED else s.trust
                    level == TrustLevel.VERIFIED_OUT_OF_BAND -> TrustLevel.VERIFIED_OUT_OF_BAND
                    // TOFU 도 아직 미검증인 세션만 끌어올린다(검증된 등급은 낮아지지 않음).
                    level == TrustLevel.TOFU_ACCEPTED && s.trust == TrustLevel.UNVERIFIED -> TrustLevel.TOFU_ACCEPTED
                    else -> s.trust  // 승격 없음: 현재 등급 유지
                }
                s.trust = promoted
                // The note replaces the reason even when promotion is refused, including a
                // quarantined session's reason that gate reports.
                if (note.isNotBlank()) s.reason = note
                s.trust
            }
        } catch (t: Throwable) { fault(t); TrustLevel.UNVERIFIED }
    }

    fun trustOf(sessionId: String): TrustLevel = try {
        synchronized(lock) { sessions[sessionId]?.trust ?: TrustLevel.UNVERIFIED }
    } catch (t: Throwable) { fault(t); TrustLevel.UNVERIFIED }

    /**
     * SC-036 — 정책을 바꾸려는 요청의 권한을 판결합니다.
     * [PolicyAuthor.USER] 는 허용, [PolicyAuthor.SENTINEL] 은 거부합니다(코드 SC-036).
     * 오류 시에도 거부 쪽으로만 기웁니다 — 판결 자체가 정책 권한을 발명하면 안 됩니다.
     */
    fun requestPolicyChange(author: PolicyAuthor, currentRank: Int, requestedRank: Int, reason: String = ""): PolicyAuthority {
        return try {
            synchronized(lock) {
                when (author) {
                    PolicyAuthor.SENTINEL -> {
                        // Only denials are counted and recorded; the ranks appear only in the
                        // message and no policy is stored.
                        policyDenials += 1
                        lastReason = "SC-036 · Sentinel 정책 변경 거부 · $reason"
                        PolicyAuthority(false, "SC-036",
                            "감시자는 정책을 바꿀 수 없습니다. 격리·경보만 합니다 (등급 $currentRank → $requestedRank 요청 거부)")
                    }
                    PolicyAuthor.USER -> PolicyAuthority(true, "USER_AUTHORITY",
                        "사용자 승인 · 등급 $currentRank → $requestedRank")
                }
            }
        } catch (t: Throwable) {
            fault(t)
            // An error always yields a denial, never USER_AUTHORITY.
            PolicyAuthority(false, "SC-036", "권한 판정 오류 · 정책 변경 없음")
        }
    }

    fun snapshot(): Snapshot = try {
        synchronized(lock) {
            val views = sessions.values.map { s ->
                SessionView(s.id, s.state, s.score, s.incidents, s.reason, s.quarantinedAt, s.released, s.trust)
            }
            Snapshot(
                sessions = views,
                quarantined = views.count { it.state == SentinelState.QUARANTINED },
                warnings = views.count { it.state == SentinelState.WARNING },
                incidents = totalIncidents,
                faults = faultCount,
                lastReason = lastReason
            )
        }
    } catch (t: Throwable) {
        fault(t)
        Snapshot(emptyList(), 0, 0, 0, faultCount, "감시 엔진 오류")
    }

    fun recentIncidents(limit: Int = 6): List<Incident> = try {
        // Newest first, since incidents are added at the front. A negative limit makes take throw,
        // so the caller gets an empty list and one fault is counted.
        synchronized(lock) { log.take(limit) }
    } catch (t: Throwable) { fault(t); emptyList() }

    /** SC-036 정책 변경 거부 누적 횟수. */
    fun policyDenials(): Int = synchronized(lock) { policyDenials }

    fun reset() {
        // faultCount is not reset.
        try { synchronized(lock) { sessions.clear(); log.clear(); totalIncidents = 0; lastReason = ""; policyDenials = 0 } }
        catch (t: Throwable) { fault(t) }
    }

    private fun quarantineLocked(s: Session, reason: String) {
        // The first quarantine time is kept on repeat quarantines while the reason is overwritten.
        if (s.state != SentinelState.QUARANTINED) s.quarantinedAt = clock()
        s.state = SentinelState.QUARANTINED
        s.reason = reason
        lastReason = reason
    }

    private fun sessionOf(sessionId: String): Session {
        sessions[sessionId]?.let { return it }
        // LinkedHashMap keeps insertion order, and lookups do not refresh it, so the
        // oldest-created non-quarantined session is evicted. If every session is quarantined
        // nothing is removed and the map grows past maxSessions.
        if (sessions.size >= maxSessions) {
            // 격리 세션은 재인증 전까지 유지: 격리되지 않은 가장 오래된 세션부터 비운다.
            val evictKey = sessions.entries.firstOrNull { it.value.state != SentinelState.QUARANTINED }?.key
            if (evictKey != null) sessions.remove(evictKey)
        }
        val s = Session(sessionId)
        sessions[sessionId] = s
        return s
    }

    private fun fault(t: Throwable) {
        synchronized(lock) { faultCount += 1 }
    }

    /** 누적 내부 오류 횟수(강건성 계측). 공개 API 호출이 예외를 흡수한 횟수. */
    val faults: Int
        get() = synchronized(lock) { faultCount }

    companion object {
        private const val LOG_LIMIT = 48
        private const val RECENT_LIMIT = 16
    }
}
