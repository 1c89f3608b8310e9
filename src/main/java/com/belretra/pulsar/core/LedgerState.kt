/*
 * Ledger snapshot: entries, head hash starting at GENESIS, append and verify counts, and display
 * strings.
 */
package com.belretra.pulsar.core

data class LedgerState(
    val entries: List<LedgerEntryState> = emptyList(), val head: String = "GENESIS",
    val appends: Int = 0, val verifies: Int = 0, val lastCheck: String = "미검증",
    val chain: String = "기록 없음 · GENESIS",
    val log: String = "대화 본문은 기록하지 않습니다."
)
