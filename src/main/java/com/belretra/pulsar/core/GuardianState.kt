/*
 * Immutable snapshot of the guard's status: counters for scans, threats, blocked and ignored
 * items, rule count, timing, flag state, recent codes and blocked links.
 */
package com.belretra.pulsar.core

data class GuardianState(
    val enabled: Boolean = true,
    val scans: Int = 0,
    val threats: Int = 0,
    val blocked: Int = 0,
    val ignored: Int = 0,
    val ruleCount: Int = 0,
    val elapsedMillis: Long = 0L,
    val flagged: Boolean = false,
    val summary: String = "검사 없음",
    val lastCodes: List<String> = emptyList(),
    val blockedLinks: List<String> = emptyList(),
    val lastBlockedUrl: String = "",
    val log: String = "외부 서버 호출 0% · 기기 안 규칙 엔진이 수신·입력 메시지를 1패스로 검사합니다.",
)
