/*
 * Immutable snapshot of a peer public-key check: confirmed versus current fingerprint, a changed
 * flag, counters, held text, warning and log.
 */
package com.belretra.pulsar.core

data class KeyChangeState(
    val confirmedFingerprint: String = "", val currentFingerprint: String = "",
    val changed: Boolean = false, val changes: Int = 0, val blocks: Int = 0,
    val rechecks: Int = 0, val passes: Int = 0,
    val pendingText: String = "",
    val warning: String = "⚠️ 상대방 공개키가 변경되었습니다! 기기 교체 또는 중간자 공격 의심 — 여권(Passport)을 재확인하세요",
    val log: String = "상대 공개키 확인 전 · 첫 여권 확인을 기다립니다"
)
