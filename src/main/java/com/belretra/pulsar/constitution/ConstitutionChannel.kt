/*
 * These are the Constitution channels, each carrying a Korean display label.
 */
package com.belretra.pulsar.constitution

/** PULSAR Constitution 채널. */
enum class ConstitutionChannel(val label: String) {
    MESSAGE("메시지"),
    VOICE("음성"),
    VIDEO("영상"),
    PTT("무전"),
    SESSION("세션"),
    POLICY("정책"),
    MEDIA_SESSION("미디어 세션"),
}
