/*
 * Compresses a recording's PCM samples into IMA ADPCM bytes.
 */
package com.belretra.pulsar

import com.belretra.pulsar.ptt.ImaAdpcm
import com.belretra.pulsar.ptt.VoiceNoteRecorder

internal suspend fun encodeRecordedAdpcm(recorded: VoiceNoteRecorder.Recorded): ByteArray =
    ImaAdpcm.encode(recorded.pcm)
