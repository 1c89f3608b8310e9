/*
 * Rejects a destroyed or expired session key under INVARIANT_06, and returns Valid otherwise.
 */
package com.belretra.pulsar.constitution

/** (INVARIANT_06) 만료·소각된 세션 키는 다시 쓸 수 없다. */
object NoStaleKeyInvariant : SecurityInvariant {
    override val code = "INVARIANT_06"
    override val title = "만료·소각 키 재사용 금지"
    override val order = 6

    override fun check(context: ConstitutionContext): InvariantResult = when {
        // Destruction is checked before expiry, so a key that is both gets only the destroyed-key
        // message.
        context.keyDestroyed ->
            InvariantResult.Violation(code, "소각된 세션 키로는 다시 암호화할 수 없습니다")
        context.keyExpired ->
            InvariantResult.Violation(code, "에포크가 지난 세션 키입니다 · 새 핸드셰이크가 필요합니다")
        else -> InvariantResult.Valid(code)
    }
}
