package com.belretra.pulsar.ptt

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log

/**
 * Plays a DECODED voice-note PCM buffer (16-bit, 8 kHz, mono) on a dedicated [AudioTrack].
 *
 *   - Runs on a private background thread (never main); the caller schedules UI updates on main.
 *   - Supports Pause and Resume (the playhead is an exact PCM byte offset).
 *   - Hard-bounded: it only ever plays the in-memory sample buffer and simply stops at end-of-buffer.
 *   - A generation counter ends the loop of a run that was stopped or replaced by a newer play().
 */
class VoiceNotePlayer {

    private var track: AudioTrack? = null
    private var worker: Thread? = null

    @Volatile private var playing = false
    @Volatile private var paused = false
    @Volatile private var generation = 0
    @Volatile private var positionBytes = 0

    val isPlaying: Boolean get() = playing && !paused
    val isPaused: Boolean get() = playing && paused

    /** Current playhead in milliseconds from the start of the note. */
    val positionMillis: Int
        get() = ((positionBytes.toLong() * 1000L) / PCM_BYTES_PER_SECOND).toInt()

    /**
     * Starts playing [pcm] from [fromMillis]. [onProgress] receives the current position (ms) on the
     * player thread; [onFinish] receives `true` after normal end-of-note, `false` after stop/error.
     * Any previous playback is stopped first. Returns false if the buffer is empty or the track could
     * not be created. The [AudioTrack] is always released by the player thread.
     */
    fun play(
        pcm: ByteArray,
        fromMillis: Int = 0,
        onProgress: (Int) -> Unit,
        onFinish: (completed: Boolean) -> Unit,
    ): Boolean {
        stop()
        if (pcm.isEmpty()) return false
        // At 16 bytes per millisecond, 1500 ms gives byte 24000; the offset is always even, so it
        // lands on a sample boundary.
        val startByte = (((fromMillis.coerceAtLeast(0)).toLong() * PCM_BYTES_PER_SECOND) / 1000L)
            .toInt().coerceIn(0, pcm.size)
        val newTrack = try {
            createTrack(pcm.size)
        } catch (t: Throwable) {
            Log.w(TAG, "\uc74c\uc131 \uba54\uc2dc\uc9c0 \ud2b8\ub799 \uc0dd\uc131 \uc2e4\ud328", t)
            return false
        }
        // Each run captures its own generation; stop() or a newer play() bumps the counter, which
        // ends this run's loop and stops it from clearing state that now belongs to the newer run.
        val gen = ++generation
        track = newTrack
        positionBytes = startByte
        paused = false
        playing = true
        val t = Thread({
            var completed = false
            try {
                newTrack.play()
                var offset = startByte
                while (gen == generation && offset < pcm.size) {
                    // Poll instead of writing, so the offset stays exactly at the pause point.
                    if (paused) {
                        try { Thread.sleep(15) } catch (_: Throwable) {}
                        continue
                    }
                    val toWrite = minOf(CHUNK_BYTES, pcm.size - offset)
                    val written = newTrack.write(pcm, offset, toWrite)
                    // Zero or a negative error code from write() ends the run instead of retrying
                    // forever.
                    if (written <= 0) break
                    offset += written
                    positionBytes = offset
                    try { onProgress(positionMillis) } catch (_: Throwable) {}
                }
                // Completion means reaching end-of-buffer without being superseded; a break on a
                // failed write or a stop() reports false.
                completed = gen == generation && offset >= pcm.size
            } catch (t: Throwable) {
                Log.w(TAG, "\uc74c\uc131 \uba54\uc2dc\uc9c0 \uc7ac\uc0dd \uc2e4\ud328", t)
            }
            try { newTrack.stop() } catch (_: Throwable) {}
            try { newTrack.release() } catch (_: Throwable) {}
            // Only the current run may reset shared state; a superseded run would otherwise null
            // out the newer run's track and flags.
            if (gen == generation) { track = null; playing = false; paused = false }
            try { onFinish(completed) } catch (_: Throwable) {}
        }, "pulsar-voice-note-play")
        t.isDaemon = true
        t.priority = Thread.NORM_PRIORITY
        t.start()
        worker = t
        return true
    }

    /** Pauses at the current position; resume continues from here. */
    fun pause(): Boolean {
        if (!playing || paused) return false
        paused = true
        try { track?.pause() } catch (_: Throwable) {}
        return true
    }

    /** Resumes from the paused position. */
    fun resume(): Boolean {
        if (!playing || !paused) return false
        paused = false
        try { track?.play() } catch (_: Throwable) {}
        return true
    }

    /** Stops playback immediately and, if it was playing, resets the playhead to the beginning. Idempotent. */
    fun stop() {
        generation++
        val wasActive = playing
        playing = false
        paused = false
        val t = track
        track = null
        // Pausing and flushing first drops the queued audio, so playback halts now instead of
        // draining the stream buffer on stop().
        try { t?.pause() } catch (_: Throwable) {}
        try { t?.flush() } catch (_: Throwable) {}
        try { t?.stop() } catch (_: Throwable) {}
        try { t?.release() } catch (_: Throwable) {}
        worker = null
        // After a natural finish, the playhead stays at the end.
        if (wasActive) positionBytes = 0
    }

    private fun createTrack(pcmBytes: Int): AudioTrack {
        val minBuf = AudioTrack.getMinBufferSize(
            SAMPLE_RATE, CHANNEL, ENCODING,
        )
        // A non-positive result is an error code; fall back to at most 16 KiB.
        val bufSize = if (minBuf > 0) minBuf * 2 else pcmBytes.coerceAtMost(16 * 1024)
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val format = AudioFormat.Builder()
            .setEncoding(ENCODING)
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(CHANNEL)
            .build()
        return AudioTrack.Builder()
            .setAudioAttributes(attrs)
            .setAudioFormat(format)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(bufSize)
            .build().apply { setVolume(1.0f) }
    }

    private companion object {
        const val TAG = "PulsarVoiceNote"
        const val SAMPLE_RATE: Int = 8000
        const val ENCODING: Int = AudioFormat.ENCODING_PCM_16BIT
        const val CHANNEL: Int = AudioFormat.CHANNEL_OUT_MONO
        /**
         * 8000 samples/s × 2 bytes × 1 channel.
         */
        const val PCM_BYTES_PER_SECOND: Int = 16000
        /**
         * 1280 bytes / 16 bytes per ms = 80 ms.
         */
        const val CHUNK_BYTES: Int = 1280 // 80 ms
    }
}
