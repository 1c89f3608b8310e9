/*
 * Streams endless softened noise: start builds a 44.1 kHz 16-bit mono streaming AudioTrack and
 * launches a background loop that fills a 2048-sample buffer and writes it repeatedly, while stop
 * cancels that loop and releases the track. Both calls share the job and track fields, and
 * isPlaying looks only at the job.
 */
package com.belretra.pulsar.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 연속 화이트 노이즈 재생기.
 *
 * 순수 노이즈에 1차 IIR 로 고주파를 눌러 부드러운 톤으로 만든 뒤
 * 16비트 모노 PCM 을 AudioTrack 스트림으로 계속 써 넣는다(토글 → start/stop).
 */
class WhiteNoisePlayer {

    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var job: Job? = null
    private var track: AudioTrack? = null

    val isPlaying: Boolean get() = job?.isActive == true

    fun start() {
        if (isPlaying) return
        val sampleRate = 44100
        val minBuf = AudioTrack.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // The buffer is the platform minimum for this format, but never less than 4096 bytes.
        val t = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(minBuf.coerceAtLeast(4096))
            .build()
        track = t
        t.play()

        job = scope.launch {
            val silence = ShortArray(2048)
            var lp = 0.0          // 1차 로패스 상태값(부드럽게)
            val alpha = 0.03      // 작을수록 더 둥근(저역) 화이트노이즈
            while (isActive) {
                for (i in silence.indices) {
                    val raw = Random.nextDouble(-1.0, 1.0)
                    // This one-pole low-pass has a DC gain of 1, so lp stays within ±1 and samples
                    // stay within ±9000; for example, lp = 0 and raw = 0.5 give lp ≈ 0.0146, which
                    // becomes sample 131.
                    lp = (alpha * raw + lp) / 1.03
                    silence[i] = (lp * 9000.0).toInt().toShort()
                }
                // In stream mode this write blocks until the track takes the data, which paces the
                // loop to playback.
                t.write(silence, 0, silence.size)
            }
        }
    }

    fun stop() {
        // The loop stops at its next isActive check, after the current write returns.
        job?.cancel()
        job = null
        // Each teardown step is wrapped on its own, so a failure in one does not skip the rest.
        runCatching { track?.pause() }
        runCatching { track?.flush() }
        runCatching { track?.release() }
        track = null
    }

    fun release() = stop()
}
