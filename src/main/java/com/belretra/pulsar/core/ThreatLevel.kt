/*
 * Defines three security levels, each with a lookup key, a display label, an emoji and a summary,
 * plus a per-level list of module descriptions.
 */
package com.belretra.pulsar.core

/**
 * 상황별 보안 등급.
 */
enum class ThreatLevel(val key: String, val label: String, val emoji: String, val summary: String) {
    DAILY("daily", "일상", "🟢", "빠른 직통 · 원본 HD"),
    GUARD("guard", "경계", "🟡", "Tor + 지터 + 마스크"),
    SECRET("secret", "극비", "🔴", "Air-Gap + Sphinx + 변이");

    /**
     * The list is rebuilt on every access, because the getter calls listOf each time.
     */
    val modules: List<String>
        get() = when (this) {
            DAILY -> listOf("빠른 직통 (지터 OFF)", "스포트라이트 OFF", "영상 원본 HD", "Tor OFF")
            GUARD -> listOf("Tor 어니언", "랜덤 지터 0.5~4s", "아바타·배경 마스크", "메타데이터 0% 강제", "10분 ID 회전")
            SECRET -> listOf("Paranoid Air-Gap", "Sphinx 포아송 커버", "자가 변이 패킷", "스포트라이트 차단 뷰어", "메타데이터 0% 강제")
        }

    companion object {
        /**
         * Scans the constants in order and returns null for a null or unmatched key; matching is
         * exact and case-sensitive, so "Guard" finds nothing.
         */
        fun fromKey(key: String?): ThreatLevel? = values().firstOrNull { it.key == key }
    }
}
