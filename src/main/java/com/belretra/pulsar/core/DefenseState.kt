/*
 * Holds blacklist, counter, honeypot, rekey and RASP status values, all with defaults, so
 * DefenseState() gives a starting state at rekey epoch 47.
 */
package com.belretra.pulsar.core

data class DefenseState(
    val blacklist: List<DefenseBlacklistEntry> = emptyList(),
    val warnings: Int = 0, val scans: Int = 0,
    val honeypotOpen: Boolean = false, val honeypotHits: Int = 0,
    val rekeyEpoch: Int = 47, val rekeys: Int = 0,
    val rasp: String = "OK", val raspDetail: String = "루팅·디버거·화면 녹화 없음",
    val lockdowns: Int = 0,
)
