package com.belretra.pulsar.ghost

/**
 * 보관 모드 — 메시지가 언제까지 남는가. 정책 협상에서는 [rank]로 강약을 비교한다.
 */
enum class RetentionMode(
    val rank: Int,          // 낮을수록 기록이 오래 남음
    val title: String,
    val detail: String,
    /** 이 모드를 고를 때의 권장 기본 소각 시간(초). 0 = 자동 만료 없음. */
    val defaultBurnSeconds: Int,
) {
    /**
     * A higher rank keeps less history. stricterOf takes the higher rank, so entry ranks must stay
     * ordered.
     */
    NORMAL(0, "유지", "직접 지울 때까지 남습니다", 0),
    EXPIRE_AFTER_TIME(1, "시간 만료", "정한 시간이 지나면 자동 소각", 10),
    EXPIRE_ON_SESSION_END(2, "세션 종료 시", "방을 나가는 순간 RAM 에서 소거", 10),
}
