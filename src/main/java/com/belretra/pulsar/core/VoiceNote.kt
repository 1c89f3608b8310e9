/*
 * Holds one finished voice note (its ADPCM bytes, duration, mask, waveform bars and transport
 * tag), with labels and sizes worked out by VoiceNoteCodec and PCM decoding done by ImaAdpcm.
 */
package com.belretra.pulsar.core

import com.belretra.pulsar.ptt.ImaAdpcm

/** A recorded voice note ready to send. [adpcm] is IMA ADPCM; [pcm] decodes it to 8 kHz PCM16LE. */
class VoiceNote(
    val adpcm: ByteArray,
    val durationMillis: Int,
    val mask: VoiceMask = VoiceMask.OFF,
    val waveform: IntArray = IntArray(0),
    val transport: String = VoiceNoteCodec.TRANSPORT_FRAME,
) {
    val durationLabel: String get() = VoiceNoteCodec.formatDuration(durationMillis)
    val maskTag: String get() = if (mask == VoiceMask.OFF) "" else mask.title
    val tagged: Boolean get() = mask != VoiceMask.OFF
    val payloadBytes: Int get() = adpcm.size
    /**
     * Worked out from the ADPCM length alone, without decoding.
     */
    val pcmBytes: Int get() = VoiceNoteCodec.pcmBytesOfAdpcm(adpcm.size)
    val bars: List<Int> get() = waveform.toList()

    fun pcm(): ByteArray = ImaAdpcm.decode(adpcm)

    /**
     * Arrays are compared by content, so two notes built from copies of the same bytes are equal,
     * and hashCode mixes the same five fields so it agrees with this.
     */
    override fun equals(other: Any?): Boolean = other is VoiceNote &&
        durationMillis == other.durationMillis && mask == other.mask && transport == other.transport &&
        adpcm.contentEquals(other.adpcm) && waveform.contentEquals(other.waveform)

    override fun hashCode(): Int =
        (((adpcm.contentHashCode() * 31 + durationMillis) * 31 + mask.hashCode()) * 31 +
            waveform.contentHashCode()) * 31 + transport.hashCode()

    override fun toString(): String = "VoiceNote($durationLabel · ${mask.logLabel} · ${adpcm.size}B · $transport)"
}
