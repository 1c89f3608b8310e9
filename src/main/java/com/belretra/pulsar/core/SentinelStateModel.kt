package com.belretra.pulsar.core

data class SentinelStateModel(
    val state: String = "HEALTHY",
    val sessions: List<SentinelSessionState> = emptyList(),
    val incidents: Int = 0,
    val quarantined: Int = 0,
    val warnings: Int = 0,
    val faults: Int = 0,
    val lastReason: String = "",
    val policyDenials: Int = 0,
    val recent: List<String> = emptyList(),
) {
    val headline: String
        get() = when {
            faults > 0 && quarantined == 0 -> "감시 저하 · 암호 계층은 정상"
            quarantined > 0 -> "격리 $quarantined 세션"
            warnings > 0 -> "경고 $warnings 세션"
            else -> "정상 감시 중"
        }
}
