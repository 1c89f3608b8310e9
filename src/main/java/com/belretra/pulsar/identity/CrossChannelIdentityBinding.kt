package com.belretra.pulsar.identity

/**
 * 세션 기반 Cross-Channel Identity Binding — 메시지·음성·영상·무전을
 * 하나의 sessionId로 묶고 인증 신원·정책 해시·키 에포크를 공유한다
 *
 *  - 1차 기준은 바인딩된 컨텍스트의 검증된 신원(verifiedIdentity)
 *  - 모든 채널 검증은 동일 sessionId를 전제하며, 신원·정책·에포크가
 *    기준과 일치하면 하나의 신원으로 귀속
 *
 * 이 클래스는 실제 채널/연결에 결합되지 않는 순수 검증기이며,
 * 외부가 채널에서 추출한 후보 컨텍스트를 verify()로 넘기면 된다.
 */
class CrossChannelIdentityBinding(
    private val clock: () -> Long = { System.currentTimeMillis() }
) {

    enum class Channel(val label: String) {
        MESSAGE("메시지"), VOICE("음성"), VIDEO("영상"), PTT("무전")
    }

    data class ChannelState(
        val channel: Channel,
        val bound: Boolean,
        val code: String,
        val atMillis: Long
    )

    sealed class Result {
        abstract val ok: Boolean
        abstract val statusCode: String
        data class Bound(
            val channel: Channel,
            val context: SessionContext,
            val atMillis: Long
        ) : Result() {
            override val ok get() = true
            override val statusCode get() = "BINDING_OK"
        }
        data class Mismatch(
            val channel: Channel,
            val code: String,
            val detail: String
        ) : Result() {
            override val ok get() = false
            override val statusCode get() = code
        }
    }

    var bound: SessionContext? = null
        private set
    private val channelStates = LinkedHashMap<Channel, ChannelState>()

    var checks = 0
        private set
    var matches = 0
        private set
    var mismatches = 0
        private set

    /** 기준 컨텍스트 바인딩 — 채널 상태는 초기화된다 */
    @Synchronized
    fun bind(context: SessionContext): SessionContext {
        // A createdAtMillis of zero or below is replaced with the current clock value.
        val normalized = context.copy(
            verifiedIdentity = context.verifiedIdentity.trim(),
            createdAtMillis = if (context.createdAtMillis > 0) context.createdAtMillis else clock()
        )
        bound = normalized
        // Rebinding drops earlier channel results so they never count toward the new context. The
        // counters are not reset.
        channelStates.clear()
        return normalized
    }

    @Synchronized
    fun clear() {
        bound = null
        channelStates.clear()
    }

    /**
     * 채널 측정 맥락 검증
     * - 바인딩되지 않으면 SESSION_MISSING (맥락 없는 채널 사용 불가)
     * - 검증된 신원이 있으면 반드시 일치해야 한다 (IDENTITY_MISMATCH)
     * - 정책 해시·키 에포크·세션ID 불일치는 각각 별도 코드
     * - 기준 신원이 비어 있으면 신원 비교는 건너뛴다
     */
    @Synchronized
    fun verify(
        channel: Channel,
        verifiedIdentity: String,
        sessionId: String,
        policyHash: String,
        keyEpoch: Long
    ): Result {
        // Every call is counted, including SESSION_MISSING, so checks always equals matches plus
        // mismatches.
        checks++
        val base = bound
        // Checks run in a fixed order, so a candidate that differs in several fields reports only
        // the first failing code.
        if (base == null) {
            return mismatch(channel, "SESSION_MISSING", "결속된 방 세션이 없습니다")
        }
        val channelIdentity = verifiedIdentity.trim()
        // Both sides are trimmed and compared ignoring case. A blank bound identity skips this
        // check, so any channel identity passes.
        if (base.verifiedIdentity.isNotEmpty()
            && !base.verifiedIdentity.equals(channelIdentity, ignoreCase = true)
        ) {
            return mismatch(channel, "IDENTITY_MISMATCH",
                "기준 신원 ${base.verifiedIdentity} ≠ 채널 신원 ${channelIdentity.ifEmpty { "미확인" }}")
        }
        // Session ids are compared exactly, case included, unlike identity and policy hash. A
        // blank bound session id skips the check.
        if (base.sessionId.isNotEmpty() && base.sessionId != sessionId) {
            return mismatch(channel, "SESSION_MISMATCH",
                "세션 ${base.sessionShort} ≠ ${sessionId.take(8)}")
        }
        if (base.policyHash.isNotEmpty()
            && !base.policyHash.equals(policyHash, ignoreCase = true)
        ) {
            return mismatch(channel, "POLICY_MISMATCH",
                "정책 해시가 세션 결속과 다릅니다 · 재결속 필요")
        }
        // The key epoch is always compared, with no blank-value exemption.
        if (base.keyEpoch != keyEpoch) {
            return mismatch(channel, "EPOCH_MISMATCH",
                "키 에포크 ${base.keyEpoch} ≠ $keyEpoch")
        }
        matches++
        val now = clock()
        // Only the latest result per channel is kept, and a later mismatch overwrites an earlier
        // success.
        channelStates[channel] = ChannelState(channel, true, "BINDING_OK", now)
        return Result.Bound(channel, base, now)
    }

    fun verify(channel: Channel, candidate: SessionContext): Result =
        verify(channel, candidate.verifiedIdentity, candidate.sessionId,
            candidate.policyHash, candidate.keyEpoch)

    @Synchronized
    fun channelStates(): List<ChannelState> = Channel.entries.map { channel ->
        channelStates[channel] ?: ChannelState(channel, false, "NOT_CHECKED", 0L)
    }

    @Synchronized
    fun summary(): String {
        val context = bound ?: return "세션 없음 · 채널 결속 대기"
        // This counts channels whose latest check succeeded. For example, two of four gives "채널
        // 2/4".
        val bound = channelStates.values.count { it.bound }
        return "세션 ${context.sessionShort} · 신원 ${context.identityLabel} · 에포크 ${context.keyEpoch} · 채널 $bound/${Channel.entries.size} 확인"
    }

    /** 불일치 기록 — 채널 상태를 실패 코드로 갱신한다 */
    private fun mismatch(channel: Channel, code: String, detail: String): Result {
        mismatches++
        channelStates[channel] = ChannelState(channel, false, code, clock())
        return Result.Mismatch(channel, code, detail)
    }
}
