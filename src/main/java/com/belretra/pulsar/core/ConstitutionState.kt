package com.belretra.pulsar.core

/** 규칙 검사 요약 상태. */
data class ConstitutionState(
    val checks: Int = 0,
    val violations: Int = 0,
    val lastCode: String = "NOT_RUN",
    val lastSummary: String = "아직 검사 없음 · 8대 규칙 대기",
    val rows: List<ConstitutionRuleState> = emptyList(),
    val recent: List<String> = emptyList(),
    val wireInspections: Int = 0,
)
