package com.belretra.pulsar.constitution

/** (INVARIANT_01) E2EE 가 꺼진 정책으로는 어떤 채널도 열 수 없다. */
object E2eeAlwaysOnInvariant : SecurityInvariant {
    override val code = "INVARIANT_01"
    override val title = "모든 통신 정책은 E2EE 필수"
    override val order = 1

    /**
     * Only the e2ee flag is read, so no other context field can make this pass or fail.
     */
    override fun check(context: ConstitutionContext): InvariantResult =
        if (context.e2ee) InvariantResult.Valid(code)
        else InvariantResult.Violation(code, "종단간 암호가 꺼진 정책으로는 어떤 채널도 열 수 없습니다")
}
