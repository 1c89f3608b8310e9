/*
 * Reports a Violation under INVARIANT_07 when the context's crypto or integrity flag is false, and
 * Valid otherwise.
 */
package com.belretra.pulsar.constitution

/** (INVARIANT_07) 암호 연산 실패·무결성 실패 시 즉시 중단, 평문 대체 금지. */
object FailClosedInvariant : SecurityInvariant {
    override val code = "INVARIANT_07"
    override val title = "암호·무결성 실패 시 즉시 중단"
    override val order = 7

    override fun check(context: ConstitutionContext): InvariantResult = when {
        // Crypto is tested before integrity, so when both fail only the crypto message is
        // reported.
        !context.cryptoOk -> InvariantResult.Violation(
            code, "암호 연산이 실패했습니다 · 평문으로 대체하지 않고 중단합니다",
        )
        !context.integrityOk -> InvariantResult.Violation(
            code, "무결성 검증이 실패했습니다 · 변조 의심 · 즉시 중단",
        )
        else -> InvariantResult.Valid(code)
    }
}
