/*
 * Decides whether a hold-to-record gesture cancels or sends, based on drag distance and recorded
 * length, and supplies the Korean hint strings and the elapsed-time label shown during recording.
 */
package com.belretra.pulsar.core

/**
 * Pure helpers for the hold-to-record voice-note gesture.
 */
object VoiceNoteGesture {
    const val MIN_SEND_MILLIS = 400
    const val CANCEL_DRAG_DP = 72f

    /**
     * Cancel is armed only at a drag of -72 or below; positive drags never arm it.
     */
    fun cancelArmed(dragDp: Float): Boolean = dragDp <= -CANCEL_DRAG_DP

    /**
     * A 399 ms recording is dropped, while one of 400 ms is sent unless cancel is armed.
     */
    fun shouldSend(durationMillis: Int, cancelArmed: Boolean): Boolean =
        !cancelArmed && durationMillis >= MIN_SEND_MILLIS

    fun hint(): String =
        "꾹 누르고 말하면 음성 메시지가 전송됩니다"

    fun recordingHint(): String =
        "왼쪽으로 밀면 취소 · 손을 떼면 전송"

    fun cancelHint(): String =
        "손을 떼면 취소됩니다"

    fun tooShortHint(): String =
        "너무 짧습니다 · 꾹 누르고 말해 주세요"

    fun permissionHint(): String =
        "마이크 권한이 필요합니다 · 설정에서 허용해 주세요"

    fun elapsedLabel(elapsedMillis: Int): String {
        val totalSec = (elapsedMillis.coerceAtLeast(0) / 1000)
        val m = totalSec / 60
        val s = totalSec % 60
        return "%d:%02d".format(java.util.Locale.US, m, s)
    }
}
