package com.belretra.pulsar.p2p

/**
 * 통화 세션 상태 머신 — "연결 중" 같은 모호한 한 단어 대신 단계별로
 * 추적한다. 전이 규칙이 테이블로 못 박혀 있어 허용 외 전이는 무시된다.
 *
 * 전이 규칙:
 * IDLE → PREPARING → SIGNALING → ICE_CHECK → DIRECT | RELAY;
 * DIRECT/RELAY → RECOVERING → DIRECT/RELAY(복구 완료)|FAILED;
 * DIRECT/RELAY → ENDED; RELAY → DIRECT; ICE_CHECK에서 직통 실패 → RELAY(폴백);
 * 진행 중인 단계 → FAILED. ENDED/FAILED → (begin) IDLE.
 *
 * 이 클래스는 Android 에 의존하지 않는다(clock 주입).
 */
class CallSessionManager(
    /** 테스트 주입용 시계(ms). 기본은 시스템 시계. */
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        /**
         * ENDED and FAILED have no outgoing edges here. Only begin() leaves them, through reset().
         * SIGNALING may skip ICE_CHECK. IDLE cannot reach FAILED.
         */
        fun allowed(from: CallPhase, to: CallPhase): Boolean = when (from) {
            CallPhase.IDLE -> to == CallPhase.PREPARING
            CallPhase.PREPARING -> to == CallPhase.SIGNALING || to == CallPhase.FAILED
            CallPhase.SIGNALING -> to == CallPhase.ICE_CHECK || to == CallPhase.DIRECT ||
                to == CallPhase.RELAY || to == CallPhase.FAILED
            CallPhase.ICE_CHECK -> to == CallPhase.DIRECT || to == CallPhase.RELAY ||
                to == CallPhase.FAILED
            CallPhase.DIRECT -> to == CallPhase.RECOVERING || to == CallPhase.ENDED ||
                to == CallPhase.FAILED
            CallPhase.RELAY -> to == CallPhase.RECOVERING || to == CallPhase.DIRECT ||
                to == CallPhase.ENDED || to == CallPhase.FAILED
            CallPhase.RECOVERING -> to == CallPhase.DIRECT || to == CallPhase.RELAY ||
                to == CallPhase.FAILED
            CallPhase.ENDED -> false
            CallPhase.FAILED -> false
        }
    }

    var phase: CallPhase = CallPhase.IDLE
        private set
    var path: CallPath = CallPath.NONE
        private set
    var failure: CallFailure? = null
        private set
    /** 가장 최근 직통 경로의 RTT(ms). 핑 표시용. */
    var rttMillis: Int = 0
        private set
    /** 직통 경로가 확립될 때의 RTT(ms). */
    var directRttMillis: Int = 0
        private set
    var localEndpoint: String = ""
        private set
    var remoteEndpoint: String = ""
        private set
    /** 이번 통화에서 회선 복구(RECOVERING) 진입 횟수 — 흔들림 계측. */
    var recoveryCount: Int = 0
        private set
    /** 사람이 읽는 현재 단계의 한 줄 설명. */
    var reason: String = ""
        private set

    private var startedAt: Long = 0L
    private var phaseSince: Long = 0L
    private val logLines = ArrayDeque<String>()

    /**
     * 통화 시작 시퀀스: IDLE → PREPARING → SIGNALING.
     * 이미 활성 세션이 있으면 무시(중복 시작 방지).
     */
    fun begin(source: String = "사용자"): Boolean {
        if (phase.active) return false
        // Clears the previous call's log, counters and failure before the new call starts.
        reset()
        // A clock reading of exactly 0 makes elapsedSeconds() report 0.
        startedAt = clock()
        reason = "시작 · $source"
        transition(CallPhase.PREPARING, "통화 준비")
        transition(CallPhase.SIGNALING, "울림 신호 전송")
        return true
    }

    /** STUN 수집 시작. SIGNALING → ICE_CHECK; RECOVERING 중이면 단계는 그대로 둔다. */
    fun iceCheck(local: String = "", remote: String = ""): Boolean {
        if (phase != CallPhase.RECOVERING && phase != CallPhase.ICE_CHECK && !allowed(phase, CallPhase.ICE_CHECK)) {
            return transition(CallPhase.ICE_CHECK, "STUN 후보 교환 · 홀펀칭 시작")
        }
        if (local.isNotBlank()) localEndpoint = local
        if (remote.isNotBlank()) remoteEndpoint = remote
        path = CallPath.CHECKING
        // The table does not allow RECOVERING → ICE_CHECK, so the phase stays put and only the
        // path shows CHECKING.
        if (phase == CallPhase.RECOVERING) return true // 복구 중 경로 재수집
        return transition(CallPhase.ICE_CHECK, "STUN 후보 교환 · 홀펀칭 시작")
    }

    /** 직통 경로 확보 → DIRECT. ICE_CHECK·RECOVERING·SIGNALING 에서만 허용. */
    fun direct(local: String, remote: String, rtt: Int): Boolean {
        // RELAY is not accepted here. A relayed call reaches DIRECT only through recovering() and
        // then recovered(true).
        if (phase != CallPhase.ICE_CHECK && phase != CallPhase.RECOVERING &&
            phase != CallPhase.SIGNALING
        ) {
            return false
        }
        if (local.isNotBlank()) localEndpoint = local
        if (remote.isNotBlank()) remoteEndpoint = remote
        // A negative RTT is clamped, so -5 is stored as 0.
        rttMillis = rtt.coerceAtLeast(0)
        directRttMillis = rttMillis
        path = CallPath.DIRECT
        // A failure left over from a relay fallback is dropped once a direct path succeeds.
        failure = null
        return transition(CallPhase.DIRECT, "P2P 직통 성립 · $remoteEndpoint · ${rttMillis}ms")
    }

    /** 직통 실패 → RELAY 폴백. */
    fun relayFallback(reason: CallFailure = CallFailure.ICE_TIMEOUT, detail: String = ""): Boolean {
        if (!phase.active || phase == CallPhase.RELAY) return false
        failure = reason
        path = CallPath.RELAY
        return transition(CallPhase.RELAY, "릴레이 폴백 · ${reason.code}" +
            if (detail.isBlank()) "" else " · $detail")
    }

    /** 회선/경로 전환 감지 → RECOVERING. */
    fun recovering(note: String = "네트워크 전환"): Boolean {
        if (phase != CallPhase.DIRECT && phase != CallPhase.RELAY) return false
        // DIRECT and RELAY may both enter RECOVERING, so each increment matches one accepted
        // entry.
        recoveryCount++
        path = CallPath.RECOVERING
        return transition(CallPhase.RECOVERING, "회선 복구 #$recoveryCount · $note")
    }

    /** 회선 복구 완료: 직통이면 DIRECT, 아니면 RELAY. */
    fun recovered(direct: Boolean, local: String = "", remote: String = "", rtt: Int = 0): Boolean {
        if (phase != CallPhase.RECOVERING) return false
        // The relay branch always records ICE_TIMEOUT, whatever failure led to the recovery.
        return if (direct) this.direct(local, remote, rtt)
        else relayFallback(CallFailure.ICE_TIMEOUT, "복구 후 릴레이")
    }

    /**
     * 실패 "사유"만 기록한다 — phase 는 건드리지 않는다(실패 확정은 fail()).
     */
    fun noteFailure(reason: CallFailure) {
        // Accepted in any phase, including IDLE. The next begin() clears it.
        failure = reason
        push("사유 기록 · ${reason.code}")
    }

    /** 최종 실패 → FAILED. */
    fun fail(reason: CallFailure, detail: String = ""): Boolean {
        failure = reason
        path = CallPath.NONE
        val ok = transition(CallPhase.FAILED, "실패 · ${reason.code}" +
            if (detail.isBlank()) "" else " · $detail")
        // When the transition is rejected, for example from ENDED or FAILED, the failure code
        // still becomes the visible reason.
        if (!ok) this.reason = "실패 · ${reason.code}"
        return ok
    }

    /** 정상 종료 → ENDED. */
    fun end(note: String = "사용자 종료"): Boolean {
        // The table lets only DIRECT and RELAY reach ENDED. Earlier phases end through fail().
        if (phase == CallPhase.ENDED) return false
        if (!allowed(phase, CallPhase.ENDED)) return transition(CallPhase.ENDED, "종료 · $note")
        path = CallPath.NONE
        return transition(CallPhase.ENDED, "종료 · $note")
    }

    /** 통화 시작 후 경과 시간(초). */
    fun elapsedSeconds(): Long = if (startedAt != 0L) (clock() - startedAt) / 1000 else 0L

    /** 현재 단계에 머문 시간(ms). */
    fun millisInPhase(): Long = if (phaseSince != 0L) clock() - phaseSince else 0L

    /** 현재 상태 스냅샷. */
    fun snapshot(): CallSessionSnapshot = CallSessionSnapshot(
        phase,
        path,
        failure,
        rttMillis,
        directRttMillis,
        localEndpoint,
        remoteEndpoint,
        recoveryCount,
        reason,
        logLines.toList(),
    )

    /** 단계 로그(최신이 위, 최대 40줄). */
    fun log(): List<String> = logLines.toList()

    private fun reset() {
        // Sets IDLE directly, bypassing allowed(), because ENDED and FAILED have no edge back.
        phase = CallPhase.IDLE
        path = CallPath.NONE
        failure = null
        rttMillis = 0
        directRttMillis = 0
        localEndpoint = ""
        remoteEndpoint = ""
        recoveryCount = 0
        reason = ""
        logLines.clear()
        startedAt = 0L
        phaseSince = 0L
    }

    private fun transition(next: CallPhase, note: String): Boolean {
        if (!allowed(phase, next)) {
            // 허용되지 않는 전이는 무시하고 로그만 남긴다(예외로 통화를 깨트리지 않음).
            push("무시 · ${phase.name} → ${next.name} 불가")
            return false
        }
        phase = next
        // Only accepted transitions restart the millisInPhase() timer.
        phaseSince = clock()
        reason = note
        push("${next.name} · $note")
        return true
    }

    private fun push(line: String) {
        logLines.addFirst(line)
        // Rejected transitions also take log lines. Past 40 lines the oldest entry is dropped.
        while (logLines.size > 40) logLines.removeLast()
    }
}
