/*
 * Sends a room code as ultrasonic audio through the speaker, and records the microphone for a
 * fixed window to decode one back. Encoding and decoding are left to UltrasonicKeyExchange; this
 * object only moves 16-bit mono PCM at 44.1 kHz through AudioTrack and AudioRecord. Two atomic
 * flags allow one playback and one capture at a time, and an overlapping call gets a failure
 * result instead of waiting. Both functions block the calling thread for the length of the audio
 * and report errors in the detail string rather than throwing.
 */
package com.belretra.pulsar.advanced

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

object UltrasonicAudioIo {

    /**
     * Set by compareAndSet on entry and cleared in finally, so a concurrent second call is refused
     * instead of opening another track or recorder.
     */
    private val playing = AtomicBoolean(false)
    private val listening = AtomicBoolean(false)

    data class PlayResult(val ok: Boolean, val detail: String)
    /**
     * payload is passed through from decode even when no room code can be parsed from it; only
     * detail tells whether a code was found.
     */
    data class ReceiveResult(val payload: ByteArray?, val detail: String)

    fun hasMicPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    fun playRoomCode(context: Context, code: String, speakerVolume: Float = 1f): PlayResult {
        // This return sits before the try, so finally does not clear a flag that this call never
        // set.
        if (!playing.compareAndSet(false, true)) return PlayResult(false, "이미 재생 중")
        var track: AudioTrack? = null
        return try {
            val pcm = UltrasonicKeyExchange.encodeRoomCode(code)
            val sr = 44100
            val minBuf = AudioTrack.getMinBufferSize(
                sr, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
            )
            // A return inside the try still runs finally, which clears the playing flag.
            if (minBuf <= 0) return PlayResult(false, "AudioTrack 버퍼 계산 실패")
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            val format = AudioFormat.Builder()
                .setSampleRate(sr)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build()
            val t = AudioTrack(
                attrs, format,
                maxOf(minBuf, pcm.size * 2),
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE,
            )
            track = t
            t.setVolume(speakerVolume.coerceIn(0f, 1f))
            t.play()
            // STREAM 모드: 재생 중에 남은 샘플을 모두 써 넣음
            var written = 0
            while (written < pcm.size) {
                val n = t.write(pcm, written, pcm.size - written)
                // A zero or negative result (an error code) stops writing, and written then counts
                // only the samples that were accepted.
                if (n <= 0) break
                written += n
            }
            // release() in finally cuts off whatever has not played yet, so wait (bounded by the
            // code's length plus 1 s) until the playhead has passed every written sample.
            val deadline = System.currentTimeMillis() + written * 1000L / sr + 1_000L
            while (t.playbackHeadPosition < written && System.currentTimeMillis() < deadline) {
                Thread.sleep(10)
            }
            runCatching { t.stop() }
            PlayResult(
                true,
                "초음파 송신 완료 · ${pcm.size} 샘플 (${pcm.size * 1000 / sr}ms)",
            )
        } catch (e: Throwable) {
            PlayResult(false, "송신 실패 · ${e.javaClass.simpleName}")
        } finally {
            runCatching { track?.release() }
            playing.set(false)
        }
    }

    /**
     * 마이크로 N초 녹음 후 방 코드를 디코딩.
     * @param seconds 수신 윈도우(2~15초로 제한)
     * @param onLevel 녹음 피크 레벨 콜백(0..1)
     */
    fun listenForRoomCode(
        context: Context,
        seconds: Int = 6,
        onLevel: (Double) -> Unit = {},
    ): ReceiveResult {
        // Checked before taking the flag, so a missing permission never blocks or clears another
        // caller's capture.
        if (!hasMicPermission(context)) {
            return ReceiveResult(null, "마이크 권한 없음 · RECORD_AUDIO 필요")
        }
        if (!listening.compareAndSet(false, true)) return ReceiveResult(null, "이미 수신 중")
        var ar: AudioRecord? = null
        val sr = 44100
        return try {
            val minBuf = AudioRecord.getMinBufferSize(
                sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            )
            if (minBuf <= 0) return ReceiveResult(null, "AudioRecord 버퍼 계산 실패")
            val rec = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                sr,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf, sr / 2),
            )
            ar = rec
            // This return still runs finally, which releases the recorder that failed to
            // initialize.
            if (rec.state != AudioRecord.STATE_INITIALIZED) {
                return ReceiveResult(null, "마이크를 열 수 없음(다른 앱이 사용 중일 수 있음)")
            }
            // The window is clamped, so the default 6 s gives 264600 samples and a request for 20
            // s is cut to 15 s.
            val totalSamples = sr * seconds.coerceIn(2, 15)
            val buf = ShortArray(totalSamples)
            rec.startRecording()
            var read = 0
            while (read < totalSamples) {
                // Chunks of at most 4096 samples make onLevel fire about every 93 ms at 44.1 kHz.
                val n = rec.read(buf, read, minOf(4096, totalSamples - read))
                if (n <= 0) break
                read += n
                // 진행 피크 레벨 콜백
                var peak = 0
                for (i in read - n until read) {
                    val v = abs(buf[i].toInt())
                    if (v > peak) peak = v
                }
                // Dividing by 32768 maps full scale to 1.0; a sample of -32768 gives exactly 1.0.
                onLevel(peak / 32768.0)
            }
            runCatching { rec.stop() }
            // If reading stopped early, the unread tail of buf stays zero and is decoded with the
            // rest. The preamble is searched across everything read, not only its first 60 ms.
            val payload = UltrasonicKeyExchange.decode(buf, read)
            val code = UltrasonicKeyExchange.decodeRoomCode(payload)
            ReceiveResult(
                payload,
                if (code != null) "방 코드 수신 · $code" else "신호 없음(18~19.5kHz 대역 미검출)",
            )
        } catch (e: Throwable) {
            ReceiveResult(null, "수신 실패 · ${e.javaClass.simpleName}")
        } finally {
            runCatching { ar?.release() }
            listening.set(false)
        }
    }
}
