/*
 * Records a microphone voice note as 8 kHz, 16-bit mono PCM into memory, sending each frame
 * through gain leveling and the scrambler before it is stored. start opens an AudioRecord and
 * starts a worker thread that runs readLoop. The loop appends processed frames and updates the
 * level until running turns false. stop and cancel clear running, wait briefly for the worker and
 * release the recorder, then return or discard the buffer. The pcm buffer and the record reference
 * are guarded by lock, and the volatile fields carry state across threads.
 */
package com.belretra.pulsar.ptt

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import com.belretra.pulsar.core.VoiceMask
import java.io.ByteArrayOutputStream

/**
 * 음성 메시지 레코더.
 *
 * - 8kHz / 16-bit / mono PCM 을 한 프레임(320바이트 = 20ms)씩 AudioRecord 로 읽어
 *   [PcmGain] 레벨링과 [VoiceScrambler] 변조를 거친 뒤 메모리에 누적한다.
 * - 따라서 녹음 결과 자체가 선택된 [VoiceMask] 가 반영된 음성이다.
 * - 최대 60초까지 녹음한다.
 */
class VoiceNoteRecorder(private val context: Context) {
    private val scrambler = VoiceScrambler()
    private val lock = Any()
    private val pcm = ByteArrayOutputStream()
    private var record: AudioRecord? = null
    private var worker: Thread? = null

    @Volatile private var running = false
    @Volatile private var level = 0f
    @Volatile private var startedAtMillis = 0L
    @Volatile private var mask: VoiceMask = VoiceMask.OFF

    val isRecording: Boolean get() = running

    fun canRecord(): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * 녹음을 시작한다. 이미 녹음 중이면 true, 권한이 없거나 AudioRecord 초기화에 실패하면 false.
     * @param voiceMask 녹음에 적용할 변조 방식.
     */
    @Synchronized
    fun start(voiceMask: VoiceMask): Boolean {
        if (running) return true
        // Gives a previous worker, for example one that stopped itself at the 60-second cap, up to
        // 400 ms to exit before its recorder is released.
        runCatching { worker?.join(400) }
        worker = null
        release()
        if (!canRecord()) return false

        val minBuf = minRecordBuffer()
        // getMinBufferSize reports errors as negative codes, and minRecordBuffer maps exceptions
        // to 0, so any value of zero or less aborts here.
        if (minBuf <= 0) return false

        val ar = runCatching { buildRecord(minBuf * 2) }
            .onFailure { Log.w(TAG, "음성 메시지 AudioRecord 초기화 실패", it) }.getOrNull()
            ?: return false

        // On failure, startOrRelease has already released ar, so nothing is left to clean up.
        if (!startOrRelease(ar)) return false

        mask = voiceMask
        // Preset or reset failures are ignored, and recording goes on with whatever state the
        // scrambler holds.
        runCatching {
            scrambler.setPreset(voiceMask)
            scrambler.reset()
        }
        level = 0f
        synchronized(lock) {
            pcm.reset()
            record = ar
        }
        startedAtMillis = SystemClock.elapsedRealtime()
        // running is set only after all other state is ready, because readLoop exits as soon as it
        // sees false.
        running = true

        val t = Thread({ readLoop(ar) }, "pulsar-voice-note-rec").apply {
            isDaemon = true
            priority = Thread.MAX_PRIORITY
        }
        t.start()
        worker = t
        return true
    }

    @Synchronized
    fun updateMask(voiceMask: VoiceMask) {
        mask = voiceMask
        runCatching { scrambler.setPreset(voiceMask) }
    }

    /** 스냅샷: 경과 ms, 마지막 프레임 레벨(0..1). */
    fun snapshot(): Snapshot = Snapshot(elapsedMillis(), level)

    fun elapsedMillis(): Int {
        val bytes = synchronized(lock) { pcm.size() }
        // Time comes from the stored bytes, not the wall clock. For example, 48000 bytes / 16000
        // per second gives 3000 ms, and reads that return zero add nothing.
        return ((bytes * 1000L) / PCM_BYTES_PER_SECOND).toInt()
    }

    /** 녹음 종료 → 누적된 16-bit/8k/mono PCM 반환. 누적된 PCM 이 없으면 null. */
    @Synchronized
    fun stop(): Recorded? {
        // If the worker stopped on its own (cap or read failures), running is false but the buffer
        // still holds audio, so the code falls through and returns it.
        if (!running && synchronized(lock) { pcm.size() } <= 0) {
            release()
            return null
        }
        running = false
        runCatching { worker?.join(400) }
        worker = null
        release()
        val bytes = synchronized(lock) { pcm.toByteArray() }
        if (bytes.isEmpty()) return null
        // The cap of 960000 bytes equals 60000 ms, so the clamp bounds any overshoot from the
        // final frame.
        val durationMillis = ((bytes.size * 1000L) / PCM_BYTES_PER_SECOND).toInt().coerceIn(0, 60000)
        // Records the latest mask, including changes made by updateMask during recording.
        return Recorded(bytes, durationMillis, mask)
    }

    /** 녹음을 버린다. */
    @Synchronized
    fun cancel() {
        running = false
        runCatching { worker?.join(400) }
        worker = null
        release()
        synchronized(lock) { pcm.reset() }
        level = 0f
    }

    private fun readLoop(ar: AudioRecord) {
        val frame = ByteArray(FRAME_BYTES)
        var consecutiveFailures = 0
        while (running) {
            val read = runCatching {
                ar.read(frame, 0, frame.size)
            }.getOrDefault(AudioRecord.ERROR)
            when {
                read > 0 -> {
                    consecutiveFailures = 0
                    // 프레임 단위 처리(레벨링+스크램블)를 하나의 보호 블록으로 묶는다.
                    // 각 단계가 실패하면 그 단계의 입력을 그대로 쓴다.
                    runCatching {
                        // frame is reused by the next read, so processing works on a copy trimmed
                        // to the bytes actually read.
                        val chunk = frame.copyOf(read)
                        val gained = runCatching { PcmGain.transmit(chunk) }.getOrDefault(chunk)
                        val processed = runCatching { scrambler.process(gained) }.getOrDefault(gained)
                        synchronized(lock) { pcm.write(processed) }
                        level = levelOf(processed)
                        // 60000 ms is 960000 bytes, which is 3000 full 320-byte frames.
                        if (elapsedMillis() >= 60_000) {
                            running = false
                        }
                    }.onFailure { Log.w(TAG, "음성 메시지 프레임 처리 실패(계속)", it) }
                }

                // A zero-length read means no data yet, so the loop naps 5 ms instead of spinning.
                read >= 0 -> runCatching { Thread.sleep(5) }
                else -> {
                    // Negative results are error codes. Any successful read resets the count, so
                    // only 20 failures in a row (about 200 ms of 10 ms waits) end the recording.
                    consecutiveFailures += 1
                    if (consecutiveFailures < 20) {
                        runCatching { Thread.sleep(10) }
                    } else {
                        Log.w(TAG, "음성 메시지 마이크 읽기 실패 · 녹음 중단")
                        running = false
                        break
                    }
                }
            }
        }
    }

    private fun release() {
        // The reference is swapped out under lock, so only one caller obtains the recorder to stop
        // and release it.
        val ar = synchronized(lock) {
            val current = record
            record = null
            current
        }
        runCatching { ar?.stop() }
        runCatching { ar?.release() }
        level = 0f
    }

    private fun levelOf(pcm16: ByteArray): Float {
        if (pcm16.size < 2) return 0f
        var peak = 0
        var i = 0
        while (i + 1 < pcm16.size) {
            // Little-endian: the low byte is masked and the high byte keeps its sign. Bytes 0x00,
            // 0x80 give -32768, so abs is 32768 and the level is 1.0. A trailing odd byte is
            // skipped.
            val sample =
                ((pcm16[i].toInt() and 0xFF) or (pcm16[i + 1].toInt() shl 8)).toShort().toInt()
            val abs = kotlin.math.abs(sample)
            if (abs > peak) peak = abs
            i += 2
        }
        // A peak of 16384 gives 0.5.
        return (peak / 32768f).coerceIn(0f, 1f)
    }

    data class Snapshot(val elapsedMillis: Int, val level: Float)

    data class Recorded(
        val pcm: ByteArray,
        val durationMillis: Int,
        val mask: VoiceMask,
    )

    // Also opens the microphone for WalkieTalkieEngine, which records the same format.
    internal companion object {
        const val TAG = "PulsarVoiceNote"
        const val SAMPLE_RATE = 8_000
        const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        const val FRAME_BYTES = 320
        const val PCM_BYTES_PER_SECOND = SAMPLE_RATE * 2

        /** 8kHz / 16-bit / mono AudioRecord 의 최소 버퍼 크기. 구하지 못하면 0. */
        fun minRecordBuffer(): Int = runCatching { AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING) }.getOrDefault(0)

        /** 음성 통화용 8kHz / 16-bit / mono AudioRecord 를 [bufferBytes] 버퍼로 만든다. 실패하면 던진다. */
        fun buildRecord(bufferBytes: Int): AudioRecord = AudioRecord.Builder()
            .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(ENCODING)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(CHANNEL)
                    .build(),
            )
            .setBufferSizeInBytes(bufferBytes)
            .build()

        /**
         * The caller owns ar only when this returns true; otherwise it has been released here.
         */
        fun startOrRelease(ar: AudioRecord): Boolean {
            val started = runCatching {
                ar.startRecording()
                ar.recordingState == AudioRecord.RECORDSTATE_RECORDING
            }.getOrDefault(false)
            if (!started) runCatching { ar.release() }
            return started
        }
    }
}
