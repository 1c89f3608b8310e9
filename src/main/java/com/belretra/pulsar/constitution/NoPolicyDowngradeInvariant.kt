package com.belretra.pulsar.constitution

/**
 * (INVARIANT_04) 정책 등급이 낮아지면 로컬 승인이 없는 한 거부한다.
 * 이전·이후 등급 중 하나라도 없으면 통과한다.
 */
object NoPolicyDowngradeInvariant : SecurityInvariant {
    override val code = "INVARIANT_04"
    override val title = "정책 다운그레이드 차단"
    override val order = 4

    override fun check(context: ConstitutionContext): InvariantResult {
        // A missing rank on either side skips the check.
        val before = context.policyRankBefore ?: return InvariantResult.Valid(code)
        val after = context.policyRankAfter ?: return InvariantResult.Valid(code)
        // Only strictly lower ranks are refused. Equal ranks pass, and rank 3 → 2 fails unless
        // approved locally.
        return if (after < before && !context.downgradeApprovedLocally) {
            InvariantResult.Violation(
                code,
                "등급 $before → $after 다운그레이드를 거부했습니다 (원격 요청)",
            )
        } else InvariantResult.Valid(code)
    }
}
