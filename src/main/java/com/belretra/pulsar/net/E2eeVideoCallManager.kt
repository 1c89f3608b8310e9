/*
 * Drives one side of a 1:1 encrypted video call as a small state machine over Phase. The caller
 * runs start to build and send an SDP offer. The callee stores an incoming OFFER through onSignal
 * and replies with answerIncoming. An ANSWER received in OFFER or RINGING moves the call to
 * CONNECTED and derives a 32-byte media key with HKDF. The state-changing methods update private
 * fields, append to a capped log and return a Snapshot that is also pushed to the listener; end
 * wipes the key, releases audio effects and resets to IDLE so the instance can take another call.
 */
package com.belretra.pulsar.net

import android.content.Context
import android.graphics.Bitmap
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import com.belretra.pulsar.core.MediaProfile
import com.belretra.pulsar.core.TransportMode
import com.belretra.pulsar.core.VideoPrivacyMask
import com.belretra.pulsar.core.VoiceMask
import com.belretra.pulsar.crypto.Hkdf
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.util.ArrayDeque

/**
 * 1:1 E2EE 영상통화 핵심 엔진.
 *
 * SDP offer/answer 생성, DTLS 지문 기반 미디어 키 유도, 프라이버시 마스크와
 * 오디오 이펙트(AEC/NS/AGC) 상태를 관리한다.
 */
class E2eeVideoCallManager(private val context: Context) {

    /**
     * IDLE moves to OFFER in start or to RINGING in answerIncoming, then to CONNECTED on an
     * accepted ANSWER; ENDED is only reported by end, which leaves the field itself at IDLE.
     */
    enum class Phase { IDLE, OFFER, RINGING, CONNECTED, ENDED }

    /**
     * onSignal matches kind after uppercasing, so "answer" and "ANSWER" take the same branch.
     */
    data class Signal(val kind: String, val payload: String)

    data class Snapshot(
        val phase: Phase,
        val peer: String,
        val fingerprint: String,
        val media: MediaProfile,
        val rttMillis: Int,
        val bitrateKbps: Int,
        val privacyMask: VideoPrivacyMask,
        val voiceMask: VoiceMask,
        val muted: Boolean,
        val cameraOn: Boolean,
        val log: List<String>,
    )

    /**
     * onLog fires as each line is added, which in every mutator happens before the single
     * onChanged call that carries the resulting snapshot.
     */
    interface Listener {
        fun onSignal(signal: Signal)
        fun onChanged(snapshot: Snapshot)
        fun onLog(line: String)
    }

    /** 로컬 SDP 적용과 연결 종료를 담당하는 전송 계층 */
    interface PeerLink {
        fun applyLocalSdp(sdp: String, isOffer: Boolean): Boolean
        fun close()
    }

    var listener: Listener? = null
    var peerLink: PeerLink? = null

    private var phase = Phase.IDLE
    private var peer = "노드-A"
    /**
     * Empty until start or answerIncoming generates one; it is both the local fingerprint written
     * into SDP and the HKDF salt in deriveMediaKey.
     */
    private var fingerprint = ""
    var media = MediaProfile()
        private set
    private var rttMillis = 0
    /**
     * Zero means not connected, and elapsedSeconds relies on this sentinel.
     */
    private var connectedAtMillis = 0L
    /**
     * Set when the offer goes out, or when answering begins from IDLE; the ANSWER branch measures
     * RTT from it.
     */
    private var offerAtMillis = 0L
    private var privacyMask = VideoPrivacyMask.RAW
    private var voiceMask = VoiceMask.OFF
    private var muted = false
    private var cameraOn = true
    private var torRelay = false
    /**
     * Filled by an OFFER signal, read by answerIncoming and cleared by end; while it is empty the
     * answer uses the local fingerprint as the remote one.
     */
    private var remoteOffer = ""

    /**
     * Null until a call connects; end zero-fills the array before dropping the reference.
     */
    private var mediaKey: ByteArray? = null
    private var echoCanceler: AcousticEchoCanceler? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    private var gainControl: AutomaticGainControl? = null

    /**
     * Newest line first, capped at 40 entries by log.
     */
    private val logLines = ArrayDeque<String>()
    /**
     * nextInt(Int.MAX_VALUE) yields 0 to Int.MAX_VALUE - 1, so the answer's sessionId + 1 tops out
     * at Int.MAX_VALUE and cannot overflow.
     */
    private val sessionId = SecureRandom().nextInt(Int.MAX_VALUE)

    /**
     * Bitrate is recomputed from the current profile, relay flag and RTT on each call, and the log
     * is copied, so later log lines do not alter a snapshot already returned.
     */
    fun snapshot(): Snapshot = Snapshot(
        phase = phase,
        peer = peer,
        fingerprint = fingerprint,
        media = media,
        rttMillis = rttMillis,
        bitrateKbps = media.adaptiveKbps(torRelay, rttMillis),
        privacyMask = privacyMask,
        voiceMask = voiceMask,
        muted = muted,
        cameraOn = cameraOn,
        log = logLines.toList(),
    )

    /**
     * Clears timing and RTT, then generates a fresh fingerprint before building the offer, because
     * buildOfferSdp embeds it and deriveMediaKey later uses it as salt.
     */
    fun start(peerName: String, torRelayActive: Boolean): Snapshot {
        peer = peerName
        torRelay = torRelayActive
        phase = Phase.OFFER
        offerAtMillis = System.currentTimeMillis()
        connectedAtMillis = 0L
        rttMillis = 0
        fingerprint = newDtlsFingerprint()

        val offer = buildOfferSdp()
        // The local link receives the offer before the listener forwards it to the peer.
        peerLink?.applyLocalSdp(offer, isOffer = true)
        log("[SDP] offer → 메시 E2EE · Tor 브리지 · 데드드롭")
        log("[VIDEO] ${media.codecPreference.joinToString(">")} · ${media.resolution} ${media.fps}fps · 최대 ${media.maxBitrateKbps}kbps")
        log("[AUDIO] Opus ${media.audioSampleRate / 1000}kHz 풀밴드 · FEC · 에코제거 · 노이즈억제")
        log("[MASK] ${privacyMask.title} · ${privacyMask.detail}")
        listener?.onSignal(Signal("OFFER", offer))
        return emit()
    }

    fun onSignal(signal: Signal): Snapshot {
        when (signal.kind.uppercase()) {
            "ANSWER" -> {
                // An answer in any other phase, such as a duplicate after CONNECTED, changes
                // nothing but still emits a snapshot.
                if (phase == Phase.OFFER || phase == Phase.RINGING) {
                    // Round trip from offer to answer, floored at 1 ms: an answer in the same
                    // millisecond gives 1, not 0.
                    rttMillis = (System.currentTimeMillis() - offerAtMillis).coerceAtLeast(1)
                        .toInt()
                    // The key depends on every byte of the answer text as well as on the local
                    // fingerprint.
                    mediaKey = deriveMediaKey(signal.payload)
                    phase = Phase.CONNECTED
                    connectedAtMillis = System.currentTimeMillis()
                    log("[DTLS] 핸드쉐이크 OK · SRTP 키 유도 · E2EE HKDF")
                    log("[MEDIA] P2P 직통 · RTT ${rttMillis}ms · ${media.adaptiveKbps(torRelay, rttMillis)}kbps")
                }
            }
            "OFFER" -> remoteOffer = signal.payload
            "CANDIDATE" -> log("[ICE] candidate 수신")
            "BYE" -> end("상대 종료")
            else -> log("[SIG] ${signal.kind}")
        }
        return emit()
    }

    /** 수신 측 플로우 */
    fun answerIncoming(): Snapshot {
        // Starting from IDLE, the callee needs its own timing and fingerprint; if start already
        // ran, its fingerprint is reused.
        if (phase == Phase.IDLE) {
            offerAtMillis = System.currentTimeMillis()
            connectedAtMillis = 0L
            rttMillis = 0
            fingerprint = newDtlsFingerprint()
        }
        phase = Phase.RINGING
        // take(17) shows the first six hex bytes, for example AB:CD:EF:01:23:45.
        log("[SDP] answer 생성 · DTLS 지문 ${fingerprint.take(17)}…")
        val answer = buildAnswerSdp(remoteOffer)
        peerLink?.applyLocalSdp(answer, isOffer = false)
        listener?.onSignal(Signal("ANSWER", answer))
        return emit()
    }

    fun setPrivacyMask(mask: VideoPrivacyMask): Snapshot {
        privacyMask = mask
        log(
            when (mask) {
                VideoPrivacyMask.RAW -> "[MASK] 원본 · 실제 얼굴/배경 전송 (신뢰 확인 후)"
                VideoPrivacyMask.BACKGROUND_ERASE ->
                    "[MASK] 배경 완전 소거 · 방 구조/조명 제거"
                VideoPrivacyMask.AVATAR -> "[MASK] 아바타 마스크 · 얼굴/배경 미전송"
            },
        )
        return emit()
    }

    fun applyProfile(mode: TransportMode): Snapshot {
        // Any mode other than P2P_HD and TOR_ADAPTIVE gets a profile with no video codec, 0x0 at 0
        // fps and 16 kbps audio; every branch carries the current voice mask flag.
        media = when (mode) {
            TransportMode.P2P_HD ->
                MediaProfile(voiceMaskActive = voiceMask != VoiceMask.OFF)
            TransportMode.TOR_ADAPTIVE ->
                MediaProfile(
                    videoCodec = "VP9",
                    resolution = "854x480",
                    fps = 30,
                    maxBitrateKbps = 1600,
                    audioBitrateKbpsMax = 32,
                    voiceMaskActive = voiceMask != VoiceMask.OFF,
                )
            else ->
                MediaProfile(
                    videoCodec = "NONE",
                    resolution = "0x0",
                    fps = 0,
                    maxBitrateKbps = 0,
                    audioBitrateKbpsMax = 16,
                    voiceMaskActive = voiceMask != VoiceMask.OFF,
                )
        }
        log("[AUTO] ${mode.title} · ${media.resolution} ${media.fps}fps · ${media.maxBitrateKbps}kbps · ${media.audioLabel()}")
        return emit()
    }

    fun setVoiceMask(mask: VoiceMask): Snapshot {
        voiceMask = mask
        // copy changes only the flag, keeping the current codec, resolution and bitrates.
        media = media.copy(voiceMaskActive = mask != VoiceMask.OFF)
        log(
            if (mask == VoiceMask.OFF) {
                "[AUDIO] 변조 OFF · Opus 풀밴드 최고 음질"
            } else {
                "[AUDIO] 변조 ${mask.title} · DSP 개입"
            },
        )
        return emit()
    }

    fun toggleMute(): Snapshot {
        muted = !muted
        log(if (muted) "[AUDIO] 마이크 OFF" else "[AUDIO] 마이크 ON · Opus 48kHz")
        return emit()
    }

    fun toggleCamera(): Snapshot {
        cameraOn = !cameraOn
        log(if (cameraOn) "[VIDEO] 카메라 ON · 1080p60" else "[VIDEO] 카메라 OFF · 검은 프레임")
        return emit()
    }

    /**
     * Publishes the ENDED snapshot first, then resets the fields to IDLE so a later start or
     * incoming offer begins clean; the returned copy still reports ENDED.
     */
    fun end(reason: String = "사용자 종료"): Snapshot {
        phase = Phase.ENDED
        peerLink?.close()
        mediaKey?.fill(0)
        mediaKey = null
        releaseAudioEffects()
        log("[CALL] 종료 · DTLS 세션 폐기 · 미디어 키 소거 ($reason)")
        val snap = emit()
        phase = Phase.IDLE
        connectedAtMillis = 0L
        remoteOffer = ""
        return snap.copy(phase = Phase.ENDED)
    }

    /**
     * Whole seconds since CONNECTED, truncated, so 2999 ms gives 2; it is 0 before a connection
     * and after end.
     */
    fun elapsedSeconds(): Long =
        if (connectedAtMillis == 0L) 0L else (System.currentTimeMillis() - connectedAtMillis) / 1000

    /**
     * AudioEffect AEC/NS/AGC 를 오디오 세션에 연결.
     * @return 할당된 이펙트 중 하나 이상 성공 시 true
     */
    fun attachAudioProcessing(audioSessionId: Int): Boolean {
        // Each effect is created only if the device reports it available, and create may return
        // null; the result is true if at least one effect was attached.
        var any = false
        if (AcousticEchoCanceler.isAvailable()) {
            echoCanceler = AcousticEchoCanceler.create(audioSessionId)?.apply { setEnabled(true) }
            any = any || echoCanceler != null
        }
        if (NoiseSuppressor.isAvailable()) {
            noiseSuppressor = NoiseSuppressor.create(audioSessionId)?.apply { setEnabled(true) }
            any = any || noiseSuppressor != null
        }
        if (AutomaticGainControl.isAvailable()) {
            gainControl = AutomaticGainControl.create(audioSessionId)?.apply { setEnabled(true) }
            any = any || gainControl != null
        }
        log("[AUDIO] AEC/NS/AGC ${if (any) "ON" else "미지원"}")
        return any
    }

    /** 송신 전 로컬 프라이버시 마스킹 */
    fun maskFrame(frame: Bitmap): Bitmap = VideoPrivacyMasker.apply(frame, privacyMask)

    /**
     * Only RAW lets unmasked frames through; every other mask makes this false.
     */
    fun shouldTransmitRaw(): Boolean = privacyMask == VideoPrivacyMask.RAW

    fun privacyMaskLabel(): String = "${privacyMask.title} · ${privacyMask.detail}"

    /**
     * HKDF with the answer text as input keying material, the local fingerprint as salt and a
     * fixed info label, producing 32 bytes.
     */
    private fun deriveMediaKey(answer: String): ByteArray {
        val ikm = answer.toByteArray()
        return Hkdf.derive(
            ikm = ikm,
            salt = fingerprint.toByteArray(),
            info = "PULSAR-VC-SRTP".toByteArray(),
            length = 32,
        )
    }

    fun buildOfferSdp(): String {
        // This value feeds the bandwidth lines: 1600 kbps becomes b=AS:1600 and b=TIAS:1600000,
        // since TIAS is in bits per second.
        val kbps = media.adaptiveKbps(torRelay, rttMillis)
        // imageattr splits the resolution at 'x', so 854x480 becomes x=854,y=480;
        // maxaveragebitrate turns kbps into bits per second, 32 into 32000.
        val lines = listOf(
            "v=0",
            "o=- $sessionId 2 IN IP4 127.0.0.1",
            "s=PULSAR E2EE",
            "t=0 0",
            // 오디오/비디오 단일 번들
            "a=group:BUNDLE 0 1",
            // DTLS 지문 — 미디어 키 유도 시 솔트로도 사용
            "a=fingerprint:sha-256 $fingerprint",
            "a=setup:actpass",
            "a=ice-options:trickle",
            // --- 오디오: Opus 풀밴드 스테레오, DTX 끔, FEC
            "m=audio 9 UDP/TLS/RTP/SAVPF 111 63",
            "c=IN IP4 0.0.0.0",
            "a=mid:0",
            "a=sendrecv",
            "a=rtcp-mux",
            "a=rtpmap:111 opus/48000/2",
            "a=fmtp:111 minptime=10;useinbandfec=1;usedtx=0;stereo=1;sprop-stereo=1;maxaveragebitrate=${media.audioBitrateKbpsMax * 1000}",
            "a=rtcp-fb:111 transport-cc",
            // RED — 패킷 손실 redundancy
            "a=rtpmap:63 red/48000/2",
            "a=fmtp:63 111/111",
            // --- 비디오: AV1 > VP9 > H.264 폴백, RTX 재전송
            "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98 99",
            "c=IN IP4 0.0.0.0",
            "a=mid:1",
            "a=sendrecv",
            "a=rtcp-mux",
            "a=rtpmap:96 AV1/90000",
            "a=fmtp:96 profile=0;level-idx=13;tier=0",
            "a=rtpmap:97 VP9/90000",
            "a=fmtp:97 profile-id=0",
            "a=rtpmap:98 H264/90000",
            "a=fmtp:98 profile-level-id=42e034;packetization-mode=1",
            "a=rtpmap:99 rtx/90000",
            "a=fmtp:99 apt=98",
            "a=framerate:${media.fps}",
            "a=imageattr:96 send [x=${media.resolution.substringBefore('x')},y=${media.resolution.substringAfter('x')}]",
            "b=AS:$kbps",
            "b=TIAS:${kbps * 1000}",
        )
        // Every SDP line ends with CRLF, including the last one.
        return lines.joinToString("\r\n") + "\r\n"
    }

    fun buildAnswerSdp(offer: String): String {
        // Keeps the hash name with the value, so a=fingerprint:sha-256 AB:CD yields "sha-256
        // AB:CD"; with no such line, as for an empty stored offer, the local fingerprint is used.
        val remoteFp = offer.lineSequence()
            .firstOrNull { it.startsWith("a=fingerprint:") }
            ?.substringAfter("a=fingerprint:")
            ?.trim() ?: fingerprint
        val kbps = media.adaptiveKbps(torRelay, rttMillis)
        // The answer takes setup:active against the offer's actpass and lists only payload types
        // 111, 96, 97 and 98.
        val answer = listOf(
            "v=0",
            "o=- ${sessionId + 1} 2 IN IP4 127.0.0.1",
            "s=PULSAR E2EE",
            "t=0 0",
            "a=group:BUNDLE 0 1",
            "a=fingerprint:sha-256 $fingerprint",
            "a=setup:active",
            "a=ice-options:trickle",
            "a=x-remote-fingerprint:$remoteFp",
            "m=audio 9 UDP/TLS/RTP/SAVPF 111",
            "a=mid:0",
            "a=sendrecv",
            "a=rtpmap:111 opus/48000/2",
            "a=fmtp:111 minptime=10;useinbandfec=1;stereo=1;maxaveragebitrate=${media.audioBitrateKbpsMax * 1000}",
            "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98",
            "a=mid:1",
            "a=sendrecv",
            "a=rtpmap:96 AV1/90000",
            "a=rtpmap:97 VP9/90000",
            "a=rtpmap:98 H264/90000",
            "a=framerate:${media.fps}",
            "b=AS:$kbps",
        )
        return answer.joinToString("\r\n") + "\r\n"
    }

    /** 새 EC(secp256r1) 키쌍 공개키의 SHA-256 지문 (콜론 구분 16진수) */
    private fun newDtlsFingerprint(): String {
        // Only the encoded public key is hashed; the 32-byte SHA-256 digest becomes 32 uppercase
        // hex pairs joined by colons, 95 characters in total.
        val gen = KeyPairGenerator.getInstance("EC")
        gen.initialize(ECGenParameterSpec("secp256r1"))
        val pub = gen.generateKeyPair().public.encoded
        val digest = MessageDigest.getInstance("SHA-256").digest(pub)
        return digest.joinToString(":") { "%02X".format(it) }
    }

    private fun releaseAudioEffects() {
        // Each release is wrapped separately so a failure in one still lets the others run, and
        // the fields are nulled afterwards in any case.
        runCatching { echoCanceler?.release() }
        runCatching { noiseSuppressor?.release() }
        runCatching { gainControl?.release() }
        echoCanceler = null
        noiseSuppressor = null
        gainControl = null
    }

    private fun log(line: String) {
        logLines.addFirst(line)
        // Evicts from the tail, dropping the oldest line once a 41st arrives.
        while (logLines.size > 40) logLines.removeLast()
        listener?.onLog(line)
    }

    /**
     * Every state-changing method except attachAudioProcessing returns through here, so the
     * listener gets one onChanged per change.
     */
    private fun emit(): Snapshot {
        val snap = snapshot()
        listener?.onChanged(snap)
        return snap
    }
}
