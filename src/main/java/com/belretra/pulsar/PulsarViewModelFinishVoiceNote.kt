/*
 * Ends a voice-note recording and decides whether to send it. The recorder is closed on the IO
 * dispatcher before any check. A cancel then only logs and calls hideVoiceNoteHintLater. Missing,
 * empty or too-short audio shows the too-short hint, and only the remaining recordings are sent.
 */
package com.belretra.pulsar

import android.util.Log
import com.belretra.pulsar.core.VoiceNoteGesture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 버튼을 뗐을 때: 녹음 종료 → 취소나 짧으면 미전송, 충분하면 전송. */
internal suspend fun PulsarViewModel.finishVoiceNoteBody(cancel: Boolean) {
    // A recorder exception becomes null here and is then handled like an empty recording.
    val recording = runCatching {
        // 녹음 종료 — 취소든 전송이든 여기서 닫는다.
        withContext(Dispatchers.IO) {
            if (cancel) {
                voiceRecorder.cancel()
                null
            } else {
                voiceRecorder.stop()
            }
        }
    }.getOrNull()

    if (cancel) {
        log("[VOICE-NOTE] 밀어서 취소 · 전송하지 않음")
        hideVoiceNoteHintLater()
        return
    }

    if (recording == null || recording.pcm.isEmpty()) {
        showVoiceNoteHint(VoiceNoteGesture.tooShortHint())
        return
    }

    if (!VoiceNoteGesture.shouldSend(recording.durationMillis, false)) {
        showVoiceNoteHint(VoiceNoteGesture.tooShortHint())
        log("[VOICE-NOTE] 너무 짧음 · ${recording.durationMillis}ms · 전송하지 않음")
        return
    }

    // Send failures are logged but not rethrown.
    val result = runCatching { sendRecordedVoiceNote(recording) }
    result.onFailure { e ->
        Log.e("PulsarViewModel", "음성 메시지 전송 실패", e)
        log("🎙 음성 메시지 전송 실패 · ${e.javaClass.simpleName}")
    }
}
