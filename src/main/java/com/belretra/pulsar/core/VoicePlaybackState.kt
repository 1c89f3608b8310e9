/*
 * Holds playback position for the single voice message whose id is messageId; any other id reads
 * as progress zero.
 */
package com.belretra.pulsar.core

/**
 * 음성 재생 상태 — 현재 재생 메시지 하나를 추적한다.
 */
data class VoicePlaybackState(
    val messageId: String = "",
    val playing: Boolean = false,
    val positionMillis: Int = 0,
    val durationMillis: Int = 0,
) {
    fun isThis(id: String) = messageId == id
    /**
     * For example, position 3000 of duration 12000 gives 0.25; a zero duration or a different id
     * gives 0.
     */
    fun progressFor(id: String): Float =
        if (messageId == id && durationMillis > 0) {
            (positionMillis.toFloat() / durationMillis).coerceIn(0f, 1f)
        } else 0f
}
