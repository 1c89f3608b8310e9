package com.belretra.pulsar.constitution

/**
 * (INVARIANT_08) 초대 코드는 전선 프레임에 평문으로 없어야 한다.
 * 전선이 조사되지 않았으면 통과한다.
 */
object NoPlaintextCodeInvariant : SecurityInvariant {
    override val code = "INVARIANT_08"
    override val title = "초대 코드 평문 부재(관측)"
    override val order = 8

    override fun check(context: ConstitutionContext): InvariantResult = when {
        // An uninspected wire passes even when codeInClear is true, so this catches only what
        // inspection observed.
        !context.wireInspected -> InvariantResult.Valid(code)
        context.codeInClear -> InvariantResult.Violation(
            code, "초대 코드가 전선 프레임에 평문으로 남아 있습니다 · 전송 중단",
        )
        else -> InvariantResult.Valid(code)
    }
}
