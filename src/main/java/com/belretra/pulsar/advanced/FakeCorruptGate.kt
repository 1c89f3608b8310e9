/*
 * Counts wrong PINs and, once they reach the threshold, switches to a decoy error state that
 * ignores further failures until a long enough title hold opens recovery. Every transition
 * replaces an immutable State under the instance lock, so callers always get a consistent
 * snapshot; a verified real PIN clears everything except the two running counters.
 */
package com.belretra.pulsar.advanced

/**
 * State for the decoy "corrupted storage" screen shown after repeated wrong PINs.
 * It does not depend on Android APIs.
 */
class FakeCorruptGate(
    private val threshold: Int = 5,
    private val holdMillisRequired: Long = 5_000L,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    data class State(
        val failures: Int = 0,
        val corruptVisible: Boolean = false,
        val recoveryVisible: Boolean = false,
        val shownAtMillis: Long = 0L,
        val fakeErrorsShown: Int = 0,
        val recoveryOpens: Int = 0,
        val holdMillisSeen: Long = 0L,
    ) {
        val acceptsPin: Boolean get() = recoveryVisible
    }

    private var state = State()

    @Synchronized fun snapshot(): State = state

    @Synchronized
    fun onWrongPin(): State {
        // Once the decoy is shown, further wrong PINs leave the failure count and timestamp
        // unchanged.
        if (state.corruptVisible) return state
        val next = state.failures + 1
        // With the default threshold of 5, the fifth wrong PIN (next = 5) shows the decoy; the
        // first four only count.
        state = if (next >= threshold) {
            state.copy(
                failures = next,
                corruptVisible = true,
                recoveryVisible = false,
                shownAtMillis = clock(),
                fakeErrorsShown = state.fakeErrorsShown + 1,
            )
        } else state.copy(failures = next)
        return state
    }

    /** Records the hold duration; recovery opens only while the decoy is shown and the hold is long enough. */
    @Synchronized
    fun onTitleHold(holdMillis: Long): Boolean {
        state = state.copy(holdMillisSeen = holdMillis)
        if (!state.corruptVisible) return false
        // With the default requirement, a 4,999 ms hold is rejected and exactly 5,000 ms opens
        // recovery.
        if (holdMillis < holdMillisRequired) return false
        state = state.copy(recoveryVisible = true, recoveryOpens = state.recoveryOpens + 1)
        return true
    }

    @Synchronized
    fun onRealPinVerified(): State {
        state = State(fakeErrorsShown = state.fakeErrorsShown, recoveryOpens = state.recoveryOpens)
        return state
    }

    /** Titles/codes are stable literals. */
    data class Surface(val title: String, val code: String, val detail: String, val action: String)

    fun surface(): Surface = Surface(
        title = "로컬 저장소 손상",
        code = "0x8007000D",
        detail = "PULSAR 데이터를 읽을 수 없습니다. 저장 영역이 손상되었거나 암호화 헤더가 일치하지 않습니다.",
        action = "앱 데이터를 초기화하면 복구할 수 있습니다. 초기화하면 이 기기의 대화 기록은 복원되지 않습니다.",
    )

    @Synchronized
    fun reset() {
        /**
         * Unlike onRealPinVerified, this also zeroes the running counters.
         */
        state = State()
    }
}
