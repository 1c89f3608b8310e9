/*
 * Offers two buttons that call listen on the given MagneticInductionWhisper with a Radios value
 * and 16. Each one writes a result line and then copies it into the log.
 */
package com.belretra.pulsar.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.belretra.pulsar.location.MagneticInductionWhisper

@Composable
internal fun TenTechWhisperRow(
    whisper: MagneticInductionWhisper,
    whisperLine: MutableState<String>,
    log: MutableState<String>
) {
    val listenOff = remember(whisper) {
        {
            // All three Radios flags are false, and whatever listen returns goes to describe for
            // the text.
            val frame = whisper.listen(MagneticInductionWhisper.Radios(false, false, false), 16)
            whisperLine.value = whisper.describe(frame)
            // The log repeats the value just written, so both states show the same result.
            log.value = "🧲 ${whisperLine.value}"
        }
    }
    val listenOn = remember(whisper) {
        {
            val frame = whisper.listen(
                MagneticInductionWhisper.Radios(true, false, false),
                16
            )
            // Only the first Radios flag is true: a non-null frame shows the received label, and
            // null shows the refusal text.
            whisperLine.value = frame?.let { "수신" } ?: "거부 · 라디오 OFF 필요"
            log.value = "🧲 ${whisperLine.value}"
        }
    }
    SmallRow(
        *arrayOf(
            "라디오 OFF" to listenOff,
            "BT ON" to listenOn
        )
    )
}
