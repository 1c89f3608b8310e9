package com.belretra.pulsar.advanced

/**
 * 진입 게이트 하위 상태기계 — 앱 시작~열림을 닫힌 전이 그래프로 제어한다.
 *
 * 상태:
 *  CHECK_DEADMAN → (미점유) CALCULATOR(위장ON)/PIN_TIER(위장OFF)
 *                → (점유)   WIPE
 *  CALCULATOR → (비밀 수식) PIN_TIER / (계산기 종료) PIN_TIER
 *  CORRUPT_ERROR → (title hold) CORRUPT_RECOVERY → (진짜 PIN) OPEN_REAL
 *  PIN_TIER → real pin OPEN_REAL / decoy OPEN_DECOY / burn WIPE
 *  OPEN_* → (백그라운드) CHECK_DEADMAN → …
 *
 * 무한 리스타트 방지: 한 번의 진입 시도(열림까지) 안에서 전이가 [MAX_TRANSITIONS]를 넘으면
 * 상태를 [State.LOCKED](잠김)로 보내 더는 열지 않는다. 가드는 [resetTransitions]로만 풀린다
 * (간극이 아니라 누적 전이 수 기준 → CHECK_DEADMAN 재검사 루프만 반복한다고 풀리지 않도록 한다).
 *
 * 외부 판정기(데드맨·손상)는 생성자로 주입하므로 JVM에서 결정적으로 테스트한다.
 */
class EntryGateMachine(
    private val deadMan: DeadManSwitchEngine,
    private val corrupt: FakeCorruptGate,
    private val tiers: CoercionTiers,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    enum class State(val label: String) {
        CHECK_DEADMAN("진입 점검"),
        WIPE("소각됨"),
        CORRUPT_ERROR("복구 실패 화면"),
        CORRUPT_RECOVERY("복구 PIN"),
        CALCULATOR("계산기"),
        PIN_TIER("PIN"),
        OPEN_REAL("열림 · 본방"),
        OPEN_DECOY("열림 · 위장"),
        LOCKED("잠김"),
    }

    data class Report(
        val state: State,
        val pinPadVisible: Boolean,
        val calculatorVisible: Boolean,
        val corruptVisible: Boolean,
        val transitions: Int,
        val guardTripped: Boolean,
        val note: String,
    )

    enum class PinKind { REAL, DECOY, BURN, WRONG }

    @Volatile
    var disguiseEnabled: Boolean = false
        private set
    @Volatile
    var secretFormula: String = "1982+0408"
        private set

    private var calculatorTyped: String = ""
    private var transitions: Int = 0
    private var guardTripped: Boolean = false
    @Volatile
    var state: State = State.CHECK_DEADMAN
        private set

    /** 최근 데드맨 스위치 판정. */
    var lastDeadManVerdict: DeadManSwitchEngine.Verdict? = null
        private set

    fun configureDisguise(enabled: Boolean, secretFormula: String = "1982+0408") {
        disguiseEnabled = enabled
        // The normalized form is what pressCalculator later hands to CalculatorDisguise.press.
        this.secretFormula = CalculatorDisguise.normalizeSecret(secretFormula)
    }

    /**
     * 앱 실행 진입. 상태에 따라 게이트를 판정한다 (멱등·전이 안전).
     */
    @Synchronized
    fun onLaunch(): Report {
        // Terminal states return before the dead-man check, so WIPE and LOCKED are never
        // re-evaluated or reopened here.
        if (state == State.WIPE || state == State.LOCKED) return report("종료 상태 · 다시 열지 않음")
        if (state == State.OPEN_REAL || state == State.OPEN_DECOY) return report("이미 열려 있음")

        // The dead-man check runs before the corrupt gate, so a firing verdict wipes even when the
        // damaged-storage screen would otherwise show.
        val verdict = deadMan.evaluate(clock())
        lastDeadManVerdict = verdict
        if (verdict.fire) {
            return move(State.WIPE, "데드맨 스위치 발동 · 전체 소각")
        }
        val gate = corrupt.snapshot()
        if (gate.corruptVisible) {
            val target = if (gate.recoveryVisible) State.CORRUPT_RECOVERY else State.CORRUPT_ERROR
            // Relaunching onto the same corrupt screen only reports, so repeated launches do not
            // spend the transition budget.
            return if (state == target) report("저장소 손상 화면") else move(target, "저장소 손상 화면")
        }
        // 다시 돌아온 launch: 이미 단계가 있으면 그 단계를 유지(루프 없음), 아니면 위장 ON→CALCULATOR / OFF→PIN_TIER
        if (state == State.CALCULATOR) return report("계산기 유지")
        if (state == State.PIN_TIER) return report("PIN 입력")
        return if (disguiseEnabled) move(State.CALCULATOR, "계산기 위장") else move(State.PIN_TIER, "PIN 입력")
    }

    /** 계산기 입력면에서 키 한 번을 누른다. */
    @Synchronized
    fun pressCalculator(key: String): Report {
        if (state != State.CALCULATOR) return report("계산기 상태 아님")
        if (guardTripped) return report("잠김")
        val step = CalculatorDisguise.press(calculatorTyped, key, secretFormula)
        calculatorTyped = step.expression
        return when (step.action) {
            CalculatorDisguise.Action.OPEN_PULSAR -> {
                calculatorTyped = ""
                move(State.PIN_TIER, "비밀 수식 확인 · PIN 단계")
            }
            // CLEAR only reports, so it keeps the state without adding a transition.
            CalculatorDisguise.Action.CLEAR -> report("지움") // 상태 유지
            else -> report("계산 · ${step.display}")
        }
    }

    /** 계산기를 떠나 PIN 단계로 보낸다. */
    @Synchronized
    fun leaveCalculator(): Report {
        if (state != State.CALCULATOR) return report("계산기 상태 아님")
        calculatorTyped = ""
        return move(State.PIN_TIER, "계산기 종료 · PIN 단계")
    }

    /** 오류 화면의 title을 길게 눌러 복구 진입창을 연다. */
    @Synchronized
    fun holdCorruptTitle(holdMillis: Long): Report {
        if (state != State.CORRUPT_ERROR) return report("오류 화면 아님")
        val opened = corrupt.onTitleHold(holdMillis)
        return if (opened) move(State.CORRUPT_RECOVERY, "복구 창 열림") else report("아직 짧음")
    }

    /** PIN(또는 복구 PIN)을 제출한다. */
    @Synchronized
    fun submitPin(kind: PinKind): Report {
        if (guardTripped) return report("잠김")
        // While the error screen takes no PIN, every submission, even REAL, is only counted as a
        // wrong PIN.
        if (state == State.CORRUPT_ERROR && !corrupt.snapshot().acceptsPin) {
            corrupt.onWrongPin()
            return report("오류 화면 · PIN 입력 없음")
        }
        if (state !in listOf(State.PIN_TIER, State.CORRUPT_RECOVERY)) {
            return report("PIN 단계 아님")
        }
        return when (kind) {
            PinKind.REAL -> {
                deadMan.recordPinAuth(true)
                corrupt.onRealPinVerified()
                tiers.engage(CoercionTiers.Tier.REAL)
                calculatorTyped = ""
                move(State.OPEN_REAL, "진짜 PIN · 본방")
            }
            PinKind.DECOY -> {
                deadMan.recordPinAuth(false)
                tiers.engage(CoercionTiers.Tier.DECOY)
                calculatorTyped = ""
                move(State.OPEN_DECOY, "위장 PIN · 가짜 대화 5줄")
            }
            PinKind.BURN -> {
                deadMan.recordPinAuth(false)
                // BURN passes empty lists and zero to tiers.burn and ends in WIPE, which onLaunch
                // and lock both refuse to leave.
                tiers.burn(emptyList(), emptyList(), 0)
                move(State.WIPE, "소각 PIN · 빈 앱 상태")
            }
            PinKind.WRONG -> {
                if (state == State.CORRUPT_RECOVERY) {
                    // 복구 창에서 틀린 PIN은 복구 창을 유지한다.
                    report("복구 PIN 틀림 · 다시 입력")
                } else {
                    corrupt.onWrongPin()
                    val s = corrupt.snapshot()
                    // A wrong PIN at PIN_TIER switches to CORRUPT_ERROR only once the gate shows
                    // corruption and has counted at least 5 failures.
                    if (s.corruptVisible && s.failures >= 5) {
                        move(State.CORRUPT_ERROR, "PIN ${s.failures}회 실패 · 손상 화면")
                    } else report("PIN 틀림 ${s.failures}회")
                }
            }
        }
    }

    /** 잠금 → PIN 단계로 되돌린다. */
    @Synchronized
    fun lock(): Report {
        if (state == State.WIPE) return report("소각 상태")
        calculatorTyped = ""
        // From LOCKED this still goes through move, so with the guard tripped it lands back in
        // LOCKED rather than PIN_TIER.
        return move(State.PIN_TIER, "잠금")
    }

    /** 앱이 백그라운드로 갔다가 돌아온 등 새 launch를 흉내낸다. */
    @Synchronized
    fun onForegroundRestart(): Report {
        if (state == State.OPEN_REAL || state == State.OPEN_DECOY) {
            // 백그라운드 → 다시 열림을 게이트에 되돌린다.
            calculatorTyped = ""
            // This is set directly, not through move, so only the following onLaunch move counts.
            // The unlock that opened the gate already started the count over, so normal unlocks
            // never add up to the cap.
            state = State.CHECK_DEADMAN
        }
        return onLaunch()
    }

    // Every call counts, even one that keeps the current state. With MAX_TRANSITIONS = 24 the 25th
    // call parks the machine in LOCKED instead of next, and later calls keep landing in LOCKED
    // until resetTransitions.
    private fun move(next: State, note: String): Report {
        transitions++
        if (transitions > MAX_TRANSITIONS) {
            guardTripped = true
            state = State.LOCKED
            return report("전환 한도 초과 · 잠김(열지 않음)")
        }
        state = next
        // 열림은 한 번의 진입 시도가 끝난 것 — 다음 시도는 0부터 센다(정상 해제는 한도에 쌓이지 않는다).
        if (next == State.OPEN_REAL || next == State.OPEN_DECOY) transitions = 0
        return report(note)
    }

    private fun report(note: String): Report {
        // pinPadVisible covers the same two states that submitPin accepts a PIN in.
        return Report(
            state = state,
            pinPadVisible = state == State.PIN_TIER || state == State.CORRUPT_RECOVERY,
            calculatorVisible = state == State.CALCULATOR,
            corruptVisible = state == State.CORRUPT_ERROR || state == State.CORRUPT_RECOVERY,
            transitions = transitions,
            guardTripped = guardTripped,
            note = note,
        )
    }

    @Synchronized
    fun transitionCount(): Int = transitions

    /** 운영자 리셋: 전이 카운터/가드/상태 초기화. */
    @Synchronized
    fun resetTransitions() {
        transitions = 0
        guardTripped = false
        // Restoring CHECK_DEADMAN makes the next onLaunch run the full gate again.
        state = State.CHECK_DEADMAN
    }

    companion object {
        const val MAX_TRANSITIONS = 24
    }
}
