package com.belretra.pulsar.constitution

/**
 * (INVARIANT_03) High Assurance 에서는 상대 공개키가 확인 후 바뀌었거나
 * 상대 지문이 확인되지 않았으면 송신을 금지한다.
 */
object HighAssuranceIdentityInvariant : SecurityInvariant {
    override val code = "INVARIANT_03"
    override val title = "High Assurance · 미검증/키 변경 상대 금지"
    override val order = 3

    override fun check(context: ConstitutionContext): InvariantResult = when {
        // Outside High Assurance this always passes, whatever the key or verification state.
        !context.highAssurance -> InvariantResult.Valid(code)
        // Checked before peerVerified, so a changed key is reported even for a peer still marked
        // verified.
        context.peerKeyChanged -> InvariantResult.Violation(
            code, "상대 공개키가 확인 후 바뀌었습니다 · 여권 재확인 없이는 보낼 수 없습니다",
        )
        !context.peerVerified -> InvariantResult.Violation(
            code, "상대 지문이 확인되지 않았습니다 · High Assurance 는 상호 확인 전 잠깁니다",
        )
        else -> InvariantResult.Valid(code)
    }
}
