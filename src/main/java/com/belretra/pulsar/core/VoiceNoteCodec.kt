/*
 * Wraps voice-note ADPCM in an 11-byte header and parses it back. It also picks a single-frame or
 * chunked transport from the body size and supplies the file names, MIME matching, duration labels
 * and waveform bars used around a note. decode checks the fields in the order encode writes them.
 * Size and duration estimates both go through pcmBytesOfAdpcm.
 */
package com.belretra.pulsar.core

import com.belretra.pulsar.ptt.ImaAdpcm
import kotlin.math.abs

/**
 * Voice-note payload + file helpers.
 */
object VoiceNoteCodec {
    const val TRANSPORT_FRAME = "PVNT"
    const val TRANSPORT_CHUNKED = "PFIL"
    /** Sample rate assumed by [estimateDurationMillis]. */
    private const val SAMPLE_RATE = 8_000

    const val BODY_MAGIC = "PVN1"
    const val BODY_VERSION = 1
    const val HEADER_BYTES = 11

    /** Largest frame that is sent in a single shot. */
    const val MAX_SINGLE_SHOT_BYTES = 4096
    const val FRAME_OVERHEAD_BYTES = 64

    fun payloadBytes(adpcmBytes: Int): Int = HEADER_BYTES + adpcmBytes

    /**
     * Example: 4021 ADPCM bytes give 11 + 4021 + 64 = 4096, which is still TRANSPORT_FRAME; 4022
     * bytes switch to TRANSPORT_CHUNKED.
     */
    fun transportFor(adpcmBytes: Int): String =
        if (payloadBytes(adpcmBytes) + FRAME_OVERHEAD_BYTES <= MAX_SINGLE_SHOT_BYTES) {
            TRANSPORT_FRAME
        } else {
            TRANSPORT_CHUNKED
        }

    fun fitsSingleShot(adpcmBytes: Int): Boolean =
        transportFor(adpcmBytes) == TRANSPORT_FRAME

    const val MIME = "audio/x-pulsar-voice"
    const val FILE_EXT = ".pvnt"
    const val FILE_PREFIX = "pulsar-voice-"

    const val WAVEFORM_BARS = 28
    const val MIN_BAR = 8
    const val MAX_BAR = 100
    const val MAX_DURATION_MS = 60_000

    /**
     * Wraps [adpcm] in the body header (magic, version, duration, mask id). Returns null when [adpcm] is empty.
     */
    fun encode(adpcm: ByteArray, durationMillis: Int, mask: VoiceMask): ByteArray? {
        if (adpcm.isEmpty()) return null
        // Clamped to 0..60000 before writing; for example, 1500 ms is stored at bytes 5..8 as DC
        // 05 00 00, low byte first.
        val durationMs = durationMillis.coerceIn(0, MAX_DURATION_MS)
        val out = ByteArray(HEADER_BYTES + adpcm.size)
        BODY_MAGIC.forEachIndexed { i, c -> out[i] = c.code.toByte() }
        out[4] = BODY_VERSION.toByte()
        for (i in 0 until 4) out[5 + i] = ((durationMs ushr (i * 8)) and 0xFF).toByte()
        // Stores the enum ordinal, so reordering the VoiceMask entries changes which mask existing
        // bodies decode to.
        out[9] = (mask.ordinal and 0xFF).toByte()
        out[10] = 0 // reserved
        System.arraycopy(adpcm, 0, out, HEADER_BYTES, adpcm.size)
        return out
    }

    /**
     * Parses a body written by [encode]. Returns null when the header or payload is invalid.
     */
    fun decode(bytes: ByteArray): Payload? {
        if (bytes.size <= HEADER_BYTES) return null
        val magic = runCatching { String(bytes, 0, 4, Charsets.US_ASCII) }.getOrDefault("")
        if (magic != BODY_MAGIC) return null
        val version = bytes[4].toInt() and 0xFF
        if (version != BODY_VERSION) return null
        var durationMs = 0
        // Reassembles the little-endian duration. A value with the top bit set comes out negative
        // and is clamped to 0 below.
        for (i in 0 until 4) durationMs = durationMs or ((bytes[5 + i].toInt() and 0xFF) shl (i * 8))
        val maskId = bytes[9].toInt() and 0xFF
        // Unknown ids fall back to OFF, while Payload.maskId keeps the raw byte.
        val mask = VoiceMask.entries.getOrNull(maskId) ?: VoiceMask.OFF
        // Byte 10 is reserved and ignored.
        val adpcm = bytes.copyOfRange(HEADER_BYTES, bytes.size)
        if (adpcm.isEmpty()) return null
        // A stored duration of zero is replaced by estimateDurationMillis, so a body encoded with
        // 0 ms still gets a duration based on its length.
        return Payload(adpcm, durationMs.coerceIn(0, MAX_DURATION_MS).takeIf { it > 0 } ?: estimateDurationMillis(adpcm.size), mask, maskId)
    }

    data class Payload(
        val adpcm: ByteArray,
        val durationMillis: Int,
        val mask: VoiceMask,
        val maskId: Int,
    ) {
        val transport: String get() = transportFor(adpcm.size)
        // maskId is not part of equality.
        override fun equals(other: Any?): Boolean =
            other is Payload && durationMillis == other.durationMillis && mask == other.mask &&
                adpcm.contentEquals(other.adpcm)
        override fun hashCode(): Int = adpcm.contentHashCode() * 31 + durationMillis
    }

    /**
     * Example: 65000 ms formats as "1:05" and gives "pulsar-voice-1-05.pvnt".
     */
    fun fileName(durationMillis: Int): String =
        "$FILE_PREFIX${formatDuration(durationMillis).replace(':', '-')}$FILE_EXT"

    fun isVoicePayload(mimeType: String?, fileName: String?): Boolean {
        val mime = mimeType.orEmpty().trim().lowercase()
        if (mime == MIME) return true
        val name = fileName.orEmpty().trim().lowercase()
        return name.endsWith(FILE_EXT) && name.startsWith(FILE_PREFIX)
    }

    fun formatDuration(durationMillis: Int): String {
        // Rounds up to whole seconds: 1001 ms gives "0:02", and negative input gives "0:00".
        val totalSec = (durationMillis.coerceAtLeast(0) + 999) / 1000
        val m = totalSec / 60
        val s = totalSec % 60
        return "%d:%02d".format(java.util.Locale.US, m, s)
    }

    fun estimateDurationMillis(adpcmBytes: Int): Int {
        val pcmBytes = pcmBytesOfAdpcm(adpcmBytes)
        val samples = pcmBytes / 2
        if (samples <= 0) return 0
        // Example: 1003 ADPCM bytes give 4000 PCM bytes, which is 2000 samples, which is 250 ms at
        // 8000 Hz.
        return (samples * 1000 / SAMPLE_RATE)
    }

    fun pcmBytesOfAdpcm(adpcmBytes: Int): Int {
        // Each ADPCM byte after the first three counts as four PCM bytes, so an input of three
        // bytes or fewer gives 0.
        val nibbles = (adpcmBytes - 3).coerceAtLeast(0)
        return nibbles * 4
    }

    /** Peak bars from PCM16LE, scaled linearly to 8..100. */
    fun waveformFromPcm(pcm: ByteArray, bars: Int = WAVEFORM_BARS): IntArray {
        // The bar count is clamped to 1..64. Bar b covers samples from samples*b/n up to
        // samples*(b+1)/n, and the loop reads every second sample in that range.
        val n = bars.coerceIn(1, 64)
        val samples = pcm.size / 2
        if (samples <= 0) return IntArray(0)
        val peaks = IntArray(n)
        for (b in 0 until n) {
            val start = (samples.toLong() * b / n).toInt()
            val end = (samples.toLong() * (b + 1) / n).toInt().coerceAtMost(samples)
            var peak = 0
            var i = start
            while (i < end) {
                val s = sampleAt(pcm, i)
                val a = abs(s)
                if (a > peak) peak = a
                i += 2
            }
            peaks[b] = peak
        }
        val global = peaks.maxOrNull() ?: 0
        // Input that is entirely silent gives flat minimum bars instead of dividing by zero.
        if (global <= 0) return IntArray(n) { MIN_BAR }
        // Each peak is scaled against the loudest bar: the loudest becomes 100, and a bar at half
        // that level becomes 8 + 92 * 0.5 = 54.
        return IntArray(n) { idx ->
            val scaled = peaks[idx].toFloat() / global
            (MIN_BAR + (MAX_BAR - MIN_BAR) * scaled).toInt().coerceIn(MIN_BAR, MAX_BAR)
        }
    }

    /**
     * Any failure while decoding gives an empty array instead of throwing.
     */
    fun waveformFromAdpcm(adpcm: ByteArray, bars: Int = WAVEFORM_BARS): IntArray =
        runCatching { waveformFromPcm(ImaAdpcm.decode(adpcm), bars) }.getOrDefault(IntArray(0))

    private fun sampleAt(pcm: ByteArray, index: Int): Int {
        val i = index * 2
        if (i + 1 >= pcm.size) return 0
        // Joins the low and high bytes, and toShort restores the sign; an index past the end reads
        // as 0.
        return ((pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)).toShort().toInt()
    }
}
