/*
 * Round-trips 200 ms of an 8 kHz 440 Hz tone through ImaAdpcm and VoiceNote. It checks the sizes,
 * the duration estimated from the payload size, and that the decoded samples stay close to the
 * original.
 */
package com.belretra.pulsar.core

import com.belretra.pulsar.ptt.ImaAdpcm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs
import kotlin.math.sin

class VoiceNoteAdpcmTest {
    @Test
    fun adpcmRoundTripKeepsLengthDurationAndShape() {
        // 200 ms of a 440 Hz tone at 8 kHz, PCM16LE
        val samples = 1600
        val pcm = ByteArray(samples * 2)
        for (i in 0 until samples) {
            val s = (sin(2 * Math.PI * 440 * i / 8000.0) * 12000).toInt()
            // The samples are little-endian, low byte first; s shr 8 keeps the sign in the high
            // byte.
            pcm[2 * i] = s.toByte(); pcm[2 * i + 1] = (s shr 8).toByte()
        }
        val note = VoiceNote(ImaAdpcm.encode(pcm), durationMillis = 200)
        assertEquals(3 + samples / 2, note.payloadBytes)          // 3-byte header, 2 samples a byte
        assertEquals(pcm.size, note.pcmBytes)
        // The 1600 samples give 803 payload bytes, and the estimate from that count must come back
        // to exactly 200 ms.
        assertEquals(200, VoiceNoteCodec.estimateDurationMillis(note.payloadBytes))
        val decoded = note.pcm()
        assertEquals(pcm.size, decoded.size)
        var err = 0L
        for (i in 0 until samples) {
            // The low byte is masked to 0..255 and the high byte keeps its sign, so a is the
            // signed 16-bit sample.
            val a = (pcm[2 * i].toInt() and 0xFF) or (pcm[2 * i + 1].toInt() shl 8)
            val b = (decoded[2 * i].toInt() and 0xFF) or (decoded[2 * i + 1].toInt() shl 8)
            err += abs(a - b)
        }
        // A mean absolute error under 600 against the tone's 12 000 peak is within 5 percent.
        assertTrue("mean error ${err / samples}", err / samples < 600)
    }
}
