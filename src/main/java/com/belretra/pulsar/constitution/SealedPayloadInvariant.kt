/*
 * Passes a payload under INVARIANT_02 only when both its flags allow it.
 */
package com.belretra.pulsar.constitution

/**
 * (INVARIANT_02) 평문·미봉인 페이로드가 전송 경로에 오를 수 없다.
 */
object SealedPayloadInvariant : SecurityInvariant {
    override val code = "INVARIANT_02"
    override val title = "평문·미봉인 페이로드 전송 금지"
    override val order = 2

    override fun check(context: ConstitutionContext): InvariantResult =
        if (context.payloadSealed && !context.plaintextOnPath) {
            InvariantResult.Valid(code)
        } else {
            InvariantResult.Violation(
                code, "봉인되지 않은 본문이 전송 경로에 올라가려 했습니다",
            )
        }
}
