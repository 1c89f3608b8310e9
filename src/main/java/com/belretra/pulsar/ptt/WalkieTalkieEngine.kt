package com.belretra.pulsar.ptt

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * 무전기(PTT) 오디오 엔진.
 *
 * - 송신: 누르고 있는 동안 마이크에서 8kHz / 16-bit / mono PCM 을 20ms(320바이트) 프레임으로 읽어
 *   [PcmGain] 으로 레벨을 맞춘 뒤 [Listener.onFrame] 으로 넘긴다. 블록 송신이면 프레임을
 *   [BLOCK_BYTES](640ms)씩 모아 [ImaAdpcm] 으로 압축한 음성 블록을 [Listener.onVoiceBlock] 으로
 *   넘긴다. 송신을 멈추면 남은 꼬리가 마지막(isFinal) 블록이 된다([PttBlockTail]).
 * - 수신: PCM 과 ADPCM 블록을 [PcmGain.receive] 로 키워 재생 스레드 하나의 [AudioTrack] 에 도착
 *   순서대로 쓴다. 안내음([PttBeepSynth], 16kHz)은 8kHz 로 내려 같은 재생 줄에 넣는다.
 * - 출력 라우트: 스피커/수화부 설정과 이어폰 연결을 [AudioRouteKeeper] 로 맞춘다.
 */
class WalkieTalkieEngine(context: Context) {

    /** 송신 콜백. 녹음 스레드에서 불린다. */
    interface Listener {
        fun onLog(line: String)

        /** 마지막 프레임의 피크 레벨(0..1). */
        fun onLevel(level: Float)

        /** 레벨을 맞춘 PCM 프레임(20ms)과 이번 송신 안의 순번(0부터). */
        fun onFrame(frame: ByteArray, sequence: Int)

        /** ADPCM 음성 블록과 순번(0부터). [isFinal] 은 이번 송신의 마지막 블록. */
        fun onVoiceBlock(block: ByteArray, sequence: Int, isFinal: Boolean)
    }

    private val app = context.applicationContext
    private val audio = app.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    @Volatile private var listener: Listener? = null
    @Volatile private var beepEnabled = true
    @Volatile private var speakerMode = true
    @Volatile private var route = AudioRouteKeeper.Route.SPEAKER
    /** 수화부 라우트를 위해 이 엔진이 통화 모드로 바꿨는지(되돌릴 때만 쓴다). */
    private var communicationModeSet = false

    @Volatile private var talking = false
    private var recorder: Thread? = null

    /** 지금 송신 중인 마이크의 오디오 세션(에코 제거·잡음 억제를 붙일 곳). */
    @Volatile var audioSessionId = 0
        private set

    private val playQueue = LinkedBlockingQueue<ByteArray>()
    @Volatile private var released = false
    private var player: Thread? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setBeepEnabled(enabled: Boolean) {
        beepEnabled = enabled
    }

    /** true = 스피커 / false = 수화부. 바뀌면 출력 라우트를 다시 맞춘다. */
    fun setSpeakerMode(speaker: Boolean) {
        if (speakerMode == speaker) return
        speakerMode = speaker
        ensureReceiveRoute()
    }

    fun isTalking(): Boolean = talking

    fun canRecord(): Boolean =
        ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * 현재 연결된 출력(블루투스 / 유선 헤드셋)과 스피커 설정으로 수신 라우트를 정한다.
     * 수화부면 통화 모드로 바꾸고, 다른 라우트로 가면 이 엔진이 바꾼 통화 모드만 되돌린다.
     */
    @Synchronized
    fun ensureReceiveRoute() {
        val decision = AudioRouteKeeper.onRouteChanged(route, detectRoute(), player != null, talking)
        if (decision.route != route) log("라우트 ${decision.reason}")
        route = decision.route
        runCatching {
            val manager = audio ?: return@runCatching
            if (route == AudioRouteKeeper.Route.EARPIECE && !communicationModeSet) {
                manager.mode = AudioManager.MODE_IN_COMMUNICATION
                communicationModeSet = true
            } else if (route != AudioRouteKeeper.Route.EARPIECE && communicationModeSet) {
                manager.mode = AudioManager.MODE_NORMAL
                communicationModeSet = false
            }
        }
    }

    /** 수신 진입 안내음. 신호음이 꺼져 있으면 울리지 않는다. */
    fun playReceiveCue() {
        if (beepEnabled) enqueue(toPlaybackRate(PttBeepSynth.receiveCue()))
    }

    /** 원시 PCM(16-bit LE, 8kHz)을 재생 줄에 넣는다. 넣었으면 true. */
    fun playIncoming(pcm: ByteArray): Boolean {
        if (pcm.size < 2) return false
        return enqueue(PcmGain.receive(pcm))
    }

    /** ADPCM 블록을 풀어 재생 줄에 넣는다. 넣은 PCM 바이트 수(실패·빈 블록이면 0). */
    fun playIncomingBlock(adpcm: ByteArray): Int {
        val pcm = runCatching { ImaAdpcm.decode(adpcm) }.getOrNull() ?: return 0
        if (pcm.size < 2) return 0
        return if (enqueue(PcmGain.receive(pcm))) pcm.size else 0
    }

    /**
     * 송신을 시작한다. 이미 송신 중이면 true, 권한이 없거나 마이크를 열지 못하면 false.
     * @param voiceBlocks true 면 프레임을 모아 ADPCM 음성 블록으로도 넘긴다(릴레이 송신용).
     */
    @Synchronized
    fun startTalking(voiceBlocks: Boolean): Boolean {
        if (talking) return true
        if (released || !canRecord()) return false
        val minBuf = VoiceNoteRecorder.minRecordBuffer()
        if (minBuf <= 0) {
            log("마이크 버퍼 계산 실패")
            return false
        }
        val ar = runCatching { VoiceNoteRecorder.buildRecord(maxOf(minBuf * 2, FRAME_BYTES * 8)) }
            .onFailure { Log.w(TAG, "PTT AudioRecord 초기화 실패", it) }.getOrNull() ?: return false
        if (!VoiceNoteRecorder.startOrRelease(ar)) {
            log("마이크를 열 수 없음")
            return false
        }
        talking = true
        audioSessionId = ar.audioSessionId
        if (beepEnabled) enqueue(toPlaybackRate(PttBeepSynth.transmitStart()))
        recorder = Thread({ recordLoop(ar, voiceBlocks) }, "pulsar-ptt-rec").apply {
            isDaemon = true
            priority = Thread.MAX_PRIORITY
            start()
        }
        log("송신 시작")
        return true
    }

    /** 송신을 멈춘다. 남은 꼬리 블록을 넘긴 뒤 돌아온다(최대 600ms 대기). */
    fun stopTalking() {
        val t = synchronized(this) {
            val current = recorder
            recorder = null
            talking = false
            current
        } ?: return
        runCatching { t.join(600) }
        if (beepEnabled) enqueue(toPlaybackRate(PttBeepSynth.transmitEnd()))
        log("송신 종료")
    }

    /** 송신과 재생을 모두 멈추고 오디오 자원을 놓는다. 이후 호출은 아무것도 하지 않는다. */
    fun release() {
        stopTalking()
        released = true
        playQueue.clear()
        synchronized(this) {
            player?.interrupt()
            player = null
            if (communicationModeSet) {
                runCatching { audio?.mode = AudioManager.MODE_NORMAL }
                communicationModeSet = false
            }
        }
    }

    private fun recordLoop(ar: AudioRecord, voiceBlocks: Boolean) {
        val frame = ByteArray(FRAME_BYTES)
        val block = ByteArrayOutputStream(BLOCK_BYTES + FRAME_BYTES)
        var frameSequence = 0
        var blockSequence = 0
        var failures = 0
        while (talking) {
            val read = runCatching { ar.read(frame, 0, frame.size) }.getOrDefault(AudioRecord.ERROR)
            when {
                read > 0 -> {
                    failures = 0
                    val pcm = runCatching { PcmGain.transmit(frame.copyOf(read)) }.getOrDefault(frame.copyOf(read))
                    val l = listener
                    runCatching { l?.onLevel(levelOf(pcm)) }
                    runCatching { l?.onFrame(pcm, frameSequence++) }
                    if (voiceBlocks) {
                        // A full block goes out only when the next frame arrives, so the last block
                        // of a transmission always holds audio and carries the final flag.
                        if (block.size() >= BLOCK_BYTES) {
                            emitBlock(block.toByteArray(), blockSequence++, false)
                            block.reset()
                        }
                        block.write(pcm)
                    }
                }
                read == 0 -> runCatching { Thread.sleep(5) }
                else -> {
                    // 20 failed reads in a row end the transmission.
                    if (++failures >= 20) {
                        log("마이크 읽기 실패 · 송신 중단")
                        talking = false
                    } else {
                        runCatching { Thread.sleep(10) }
                    }
                }
            }
        }
        runCatching { ar.stop() }
        runCatching { ar.release() }
        if (voiceBlocks && PttBlockTail.shouldSend(block.size(), true)) {
            emitBlock(block.toByteArray(), blockSequence, true)
        }
    }

    private fun emitBlock(pcm: ByteArray, sequence: Int, isFinal: Boolean) {
        val adpcm = runCatching { ImaAdpcm.encode(pcm) }
            .onFailure { Log.w(TAG, "ADPCM 인코딩 실패", it) }
            .getOrNull() ?: return
        if (adpcm.isEmpty()) return
        runCatching { listener?.onVoiceBlock(adpcm, sequence, isFinal) }
            .onFailure { Log.w(TAG, "음성 블록 콜백 실패", it) }
    }

    private fun enqueue(pcm: ByteArray): Boolean {
        if (released || pcm.isEmpty()) return false
        playQueue.offer(pcm)
        synchronized(this) {
            if (released) return false
            if (player == null) {
                player = Thread({ playLoop() }, "pulsar-ptt-play").apply {
                    isDaemon = true
                    start()
                }
            }
        }
        return true
    }

    /**
     * 재생 줄을 도착 순서대로 쓴다. [IDLE_MILLIS] 동안 쓸 것이 없으면 트랙을 닫고(버퍼는 이미 다
     * 재생됐다) 다음 조각이 오면 새로 연다. 라우트가 바뀌면 그 용도로 트랙을 새로 연다.
     */
    private fun playLoop() {
        var track: AudioTrack? = null
        var usage = -1
        try {
            while (!released) {
                val chunk = playQueue.poll(IDLE_MILLIS, TimeUnit.MILLISECONDS)
                if (chunk == null) {
                    track?.let { closeTrack(it) }
                    track = null
                    continue
                }
                val wanted = usageFor(route)
                if (track == null || usage != wanted) {
                    track?.let { closeTrack(it) }
                    track = openTrack(wanted)
                    usage = wanted
                }
                val t = track ?: continue
                var offset = 0
                while (offset < chunk.size && !released) {
                    val n = t.write(chunk, offset, chunk.size - offset)
                    if (n <= 0) break
                    offset += n
                }
            }
        } catch (_: InterruptedException) {
            // release() 가 깨운 것 — 트랙을 닫고 끝낸다.
        } catch (t: Throwable) {
            Log.w(TAG, "PTT 재생 실패", t)
        } finally {
            track?.let { closeTrack(it) }
        }
    }

    private fun openTrack(usage: Int): AudioTrack? = runCatching {
        val minBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_OUT, ENCODING)
        AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(ENCODING)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(CHANNEL_OUT)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(if (minBuf > 0) maxOf(minBuf * 2, FRAME_BYTES * 8) else 16 * 1024)
            .build()
            .also { it.play() }
    }.onFailure { Log.w(TAG, "PTT AudioTrack 생성 실패", it) }.getOrNull()

    private fun closeTrack(track: AudioTrack) {
        runCatching { track.stop() }
        runCatching { track.release() }
    }

    private fun usageFor(route: AudioRouteKeeper.Route): Int =
        if (route == AudioRouteKeeper.Route.EARPIECE) {
            AudioAttributes.USAGE_VOICE_COMMUNICATION
        } else {
            AudioAttributes.USAGE_MEDIA
        }

    /** 연결된 출력 장치로 본 라우트 — 이어폰이 없으면 스피커 설정을 따른다. */
    private fun detectRoute(): AudioRouteKeeper.Route {
        val types = runCatching { audio?.getDevices(AudioManager.GET_DEVICES_OUTPUTS) }.getOrNull()
            .orEmpty().map { it.type }
        val bluetooth = mutableListOf(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) bluetooth += AudioDeviceInfo.TYPE_BLE_HEADSET
        val wired = listOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET,
        )
        return when {
            types.any { it in bluetooth } -> AudioRouteKeeper.Route.BLUETOOTH
            types.any { it in wired } -> AudioRouteKeeper.Route.HEADSET
            speakerMode -> AudioRouteKeeper.Route.SPEAKER
            else -> AudioRouteKeeper.Route.EARPIECE
        }
    }

    private fun log(line: String) {
        Log.d(TAG, line)
        runCatching { listener?.onLog(line) }
    }

    private fun levelOf(pcm: ByteArray): Float = (PcmGain.peakOf(pcm) / 32768f).coerceIn(0f, 1f)

    /** 16kHz 안내음을 두 샘플씩 평균해 8kHz 로 내린다(안내음은 모두 2kHz 아래라 손실이 없다). */
    private fun toPlaybackRate(pcm16k: ByteArray): ByteArray {
        val out = ByteArray(pcm16k.size / 4 * 2)
        var o = 0
        var i = 0
        while (i + 3 < pcm16k.size) {
            val a = ((pcm16k[i].toInt() and 0xFF) or (pcm16k[i + 1].toInt() shl 8)).toShort().toInt()
            val b = ((pcm16k[i + 2].toInt() and 0xFF) or (pcm16k[i + 3].toInt() shl 8)).toShort().toInt()
            val v = (a + b) / 2
            out[o++] = (v and 0xFF).toByte()
            out[o++] = ((v shr 8) and 0xFF).toByte()
            i += 4
        }
        return out
    }

    private companion object {
        const val TAG = "PulsarPtt"
        const val SAMPLE_RATE = 8_000
        const val CHANNEL_OUT = AudioFormat.CHANNEL_OUT_MONO
        const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        /** 20ms = 160샘플 = 320바이트. */
        const val FRAME_BYTES = 320
        /**
         * 640ms = 32프레임. ADPCM 으로 2563바이트라 PeerWire 봉투를 씌워도 릴레이 한 번(3000바이트)에
         * 들어간다.
         */
        const val BLOCK_BYTES = FRAME_BYTES * 32
        const val IDLE_MILLIS = 1_500L
    }
}
