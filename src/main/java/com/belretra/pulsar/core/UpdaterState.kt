/*
 * Immutable updater snapshot with version labels, rule and peer counts, signature status, applied
 * and rejected tallies, and last result.
 */
package com.belretra.pulsar.core

data class UpdaterState(
    val version: String = "2026.12.07-r3",
    val rules: Int = 42,
    val codebookVersion: String = "v3",
    val peers: Int = 3,
    val verified: Boolean = false,
    val applied: Int = 0,
    val rejected: Int = 0,
    val signatureLabel: String = "",
    val lastResult: String = "서명 검증 대기"
)
