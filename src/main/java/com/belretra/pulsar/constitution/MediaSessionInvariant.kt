/*
 * Checks a claimed CONNECTED media state against session, cipher and path flags. A context that
 * makes no such claim always passes.
 */
package com.belretra.pulsar.constitution

/**
 * (INVARIANT_05) 미디어 세션·암호·경로가 모두 검증되기 전엔
 * CONNECTED 를 표기할 수 없다.
 */
object MediaSessionInvariant : SecurityInvariant {
    override val code = "INVARIANT_05"
    override val title = "미디어 세션 검증 없는 CONNECTED 금지"
    override val order = 5

    override fun check(context: ConstitutionContext): InvariantResult =
        if (!context.mediaClaimedConnected) {
            InvariantResult.Valid(code)
        } else when {
            // The first false flag, in the order session, cipher, path, alone gives the message.
            // For example, a verified session with cipher and path both false reports only the
            // cipher message.
            !context.mediaSessionVerified -> InvariantResult.Violation(
                code, "암호·경로 검증 전에는 CONNECTED 로 표기할 수 없습니다",
            )
            !context.mediaCipherOk -> InvariantResult.Violation(
                code, "미디어 암호가 서지 않은 채 연결됨을 표기하려 했습니다",
            )
            !context.mediaPathOk -> InvariantResult.Violation(
                code, "미디어 경로(직통/릴레이)가 확정되지 않았습니다",
            )
            else -> InvariantResult.Valid(code)
        }
}
