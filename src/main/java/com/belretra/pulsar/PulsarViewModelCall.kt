/*
 * Runs a one-to-one video call addressed by a room's invite code. Starting or answering a call
 * goes through beginCall, which resets the per-call fields and builds the direct UDP channel, the
 * audio engine and the network watcher. Signalling frames leave through sendCall and come back
 * through ingestCall, which switches on the frame kind. After an answer, each side gathers and
 * sends its candidates, and punchWhenReady tries one hole punch; watchCallPath then checks the
 * direct path every second. Media goes direct while the session phase is DIRECT, otherwise sealed
 * over the relay; syncCall copies engine, session and pipeline snapshots into videoCall, and
 * endCall tears everything down.
 */
package com.belretra.pulsar

import android.content.Context
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import com.belretra.pulsar.core.MediaPipelineState
import com.belretra.pulsar.core.MediaStageState
import com.belretra.pulsar.core.VerifiableMediaPipeline.Stage
import com.belretra.pulsar.crypto.Hkdf
import com.belretra.pulsar.mesh.PeerWire
import com.belretra.pulsar.net.E2eeVideoCallManager
import com.belretra.pulsar.p2p.CallFailure
import com.belretra.pulsar.p2p.CallPhase
import com.belretra.pulsar.p2p.IcePathManager
import com.belretra.pulsar.p2p.NetworkRecovery
import com.belretra.pulsar.p2p.UdpDirectMediaChannel
import com.belretra.pulsar.p2p.UdpMediaCodec
import com.belretra.pulsar.ptt.AdaptiveVideo
import com.belretra.pulsar.ptt.ImaAdpcm
import com.belretra.pulsar.ptt.RelayMediaCipher
import com.belretra.pulsar.ptt.VoiceScrambler
import com.belretra.pulsar.ptt.WalkieTalkieEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
 * 통화: 방의 코드로 PeerWire 통화 프레임(R 울림, O/A 제안·응답 SDP, C 후보, D 거절, H 종료, V 릴레이 영상,
 * U 릴레이 음성)을 메시와 릴레이로 주고받는다. E2eeVideoCallManager 가 SDP·열쇠를, CallSessionManager 가 단계를
 * 맡고, IcePathManager 가 STUN 후보를 모아 UdpDirectMediaChannel 로 직통을 뚫는다. 직통이 없으면 영상과 음성은
 * RelayMediaCipher 로 봉해 릴레이로 간다. 음성은 WalkieTalkieEngine 의 20ms 마이크 프레임을 통화의 음성 변조
 * (VoiceScrambler)와 ImaAdpcm 으로 줄여 보내고, 받은 프레임은 같은 엔진의 AudioTrack 으로 튼다.
 */

private val callDecoder: (ByteArray, String) -> PeerWire.Call? = PeerWireDecodeCallWithSender(PeerWire)

/** 직통에서 이만큼 상대 패킷이 없으면 막힌 것으로 보고 릴레이로 넘긴다. */
private const val DIRECT_STALE_MS = 3_000L

/**
 * If no room has this id, the target id and code become empty strings and the label falls back to
 * "내 코드".
 */
internal fun PulsarViewModel.setVideoCallTargetBody(roomId: String) {
    val room = rooms.firstOrNull { it.id == roomId }
    update {
        it.copy(videoCall = it.videoCall.copy(
            targetRoomId = room?.id.orEmpty(), targetLabel = room?.name ?: "내 코드", targetCode = room?.inviteCode.orEmpty(),
        ))
    }
}

/** 대상 방(없으면 열린 방)으로 울림과 제안을 보낸다. */
internal fun PulsarViewModel.startVideoCallBody() {
    // A second start during a call is ignored, so it cannot reset the running call's fields.
    if (_state.value.videoCall.active) return
    val s = _state.value
    // Uses the chosen target, then the open room; with neither, or with a room that has no invite
    // code, nothing happens.
    val room = rooms.firstOrNull { it.id == s.videoCall.targetRoomId } ?: s.activeRoom ?: return
    val code = room.inviteCode ?: return
    // Must run before sendCall, because sendCall addresses frames with callCode, which beginCall
    // sets; otherwise the ring would go to the previous call's code.
    beginCall(code, room.name, "발신")
    update { it.copy(videoCall = it.videoCall.copy(targetRoomId = room.id, targetLabel = room.name, targetCode = code)) }
    // The ring body is this device's callsign; the receiver shows it as incomingFrom.
    sendCall('R', transport.identity.current().callsign.toByteArray())
    callEngine.start(room.name, torRelayActive = false)
}

internal fun PulsarViewModel.answerVideoCallBody() {
    val call = _state.value.videoCall
    if (!call.incoming) return
    // beginCall clears peerAnswered, so the true value has to be written after it, and
    // syncCallAudio and gathering read it, so they must come later still.
    beginCall(call.targetCode, call.peer, "수신")
    update { it.copy(videoCall = it.videoCall.copy(peerAnswered = true)) }
    callEngine.answerIncoming()
    syncCallAudio()
    gatherCallCandidates()
}

internal fun PulsarViewModel.declineVideoCallBody() {
    val call = _state.value.videoCall
    if (!call.incoming) return
    // Only callCode is set, so sendCall can address the caller's room; no channel or audio engine
    // is built for a declined call.
    callCode = call.targetCode
    sendCall('D', "수신 거절".toByteArray())
    callEngine.end("수신 거절")
    syncCall()
    update { it.copy(videoCall = it.videoCall.copy(incoming = false, incomingFrom = "")) }
}

private fun PulsarViewModel.beginCall(code: String, peer: String, source: String) {
    callCode = code
    callRemote = emptyList()
    callLocalGathered = false
    callLocal = ""
    callPunching = false
    callAudioRetried = false
    // Each call starts its media checks from zero, so earlier failures do not show in the new
    // call's summary.
    callPipeline.reset()
    callSession.begin(source)
    icePath.applyProSettings(relay.proSettings())
    // The listener is installed once and kept across calls; it only turns OFFER and ANSWER signals
    // into O and A frames, and other kinds are dropped.
    if (callEngine.listener == null) callEngine.listener = object : E2eeVideoCallManager.Listener {
        override fun onSignal(signal: E2eeVideoCallManager.Signal) {
            when (signal.kind) {
                "OFFER" -> sendCall('O', signal.payload.toByteArray())
                "ANSWER" -> sendCall('A', signal.payload.toByteArray())
            }
        }
        override fun onChanged(snapshot: E2eeVideoCallManager.Snapshot) = syncCall()
        override fun onLog(line: String) = Unit
    }
    // A new channel is opened per call and keyed by the code; received media is posted through
    // onMain before reaching the handlers.
    callChannel = UdpDirectMediaChannel(code, { kind, body ->
        onMain { if (kind == UdpMediaCodec.Kind.VIDEO) onCallVideo(body, direct = true) else onCallAudio(body, direct = true) }
    }).also { it.open() }
    callAudio = WalkieTalkieEngine(app).apply {
        setBeepEnabled(false)
        // The engine starts in the speaker mode the state already holds, so the toggle survives
        // across calls.
        setSpeakerMode(_state.value.videoCall.speakerOn)
    }
    callRecovery = NetworkRecovery(app) { change ->
        onMain {
            // LOST marks the session as recovering; any other change counts as recovered, direct
            // only if directAlive still holds.
            when (change) {
                NetworkRecovery.Change.LOST -> callSession.recovering("네트워크 끊김")
                else -> callSession.recovered(direct = directAlive())
            }
            syncCall()
        }
    }.also { it.start() }
    // Counters and the remote frame are zeroed for the new call, and micBlocked reflects the
    // permission at start.
    update {
        it.copy(videoCall = it.videoCall.copy(
            active = true, peer = peer, incoming = false, incomingFrom = "", peerAnswered = false,
            startedAtMillis = System.currentTimeMillis(), framesSent = 0, framesReceived = 0, remoteFrame = null,
            audioSent = 0, audioReceived = 0, directVideoFrames = 0, directAudioFrames = 0, micBlocked = !micGranted(),
        ))
    }
    syncCall()
    // watchCallPath cancels any earlier watcher first, so only one loop runs.
    watchCallPath()
}

/** 상대가 받았거나 내가 받았을 때: 내 후보(사설 + STUN 공인)를 모아 상대에게 보낸다. */
private fun PulsarViewModel.gatherCallCandidates() {
    // Without an open channel there is nothing to gather on.
    val channel = callChannel ?: return
    callSession.iceCheck()
    syncCall()
    viewModelScope.launch {
        val gathered = withContext(Dispatchers.IO) { icePath.gather(channel) }
        // The gather ran on the IO dispatcher; if the call ended or a new call replaced the
        // channel meanwhile, the result is dropped.
        if (callChannel !== channel) return@launch
        // The STUN public address is preferred over the private one; with neither, the local
        // endpoint stays empty.
        callLocal = (gathered.reflexive ?: gathered.local)?.key.orEmpty()
        callSession.iceCheck(local = callLocal)
        sendCall('C', gathered.encoded.toByteArray())
        callLocalGathered = true
        syncCall()
        // The remote candidates may not be here yet; the C handler in ingestCall calls
        // punchWhenReady again when they arrive.
        punchWhenReady()
    }
}

/** 양쪽 후보가 다 있으면 홀펀칭: 되면 직통, 안 되면 릴레이 폴백. */
private fun PulsarViewModel.punchWhenReady() {
    val channel = callChannel ?: return
    // Both triggers, own gathering and the peer's C frame, reach here; callPunching lets only the
    // first of them punch, and only beginCall clears it, so each call gets at most one punch.
    if (!callLocalGathered || callRemote.isEmpty() || callPunching) return
    callPunching = true
    // Copied before launching, so a later C frame replacing callRemote does not change the list
    // being punched.
    val remote = callRemote
    viewModelScope.launch {
        val ok = withContext(Dispatchers.IO) { icePath.punch(channel, remote) }
        if (callChannel !== channel) return@launch
        if (ok) {
            val rtt = withContext(Dispatchers.IO) { channel.ping() }
            // The round trip is measured once, right after the punch succeeds, and recorded with
            // both endpoints.
            callSession.direct(callLocal, "${channel.peerHost}:${channel.peerPort}", rtt)
        } else {
            callSession.relayFallback(CallFailure.ICE_TIMEOUT)
        }
        syncCall()
    }
}

private fun PulsarViewModel.directAlive(): Boolean {
    val channel = callChannel ?: return false
    // Example: connected with the last peer packet 2,500 ms ago gives true; 3,200 ms ago gives
    // false.
    return channel.connected && channel.lastPeerPacketAgeMs() < DIRECT_STALE_MS
}

/** 통화 중 매초: 직통 왕복을 재고, 직통이 막혔으면 회선 복구를 거쳐 릴레이로 넘긴다. */
private fun PulsarViewModel.watchCallPath() {
    callWatch?.cancel()
    callWatch = viewModelScope.launch {
        // The loop also stops when the channel is gone (the break below) or the coroutine is
        // cancelled.
        while (isActive && _state.value.videoCall.active) {
            delay(1_000L)
            val channel = callChannel ?: break
            // Relay or other phases skip the check; only a DIRECT session is watched.
            if (callSession.phase != CallPhase.DIRECT) continue
            withContext(Dispatchers.IO) { channel.ping() }
            // A stale direct path is recorded as a recovery that came back without direct, which
            // takes the session through recovery handling with direct set to false.
            if (!directAlive()) {
                callSession.recovering("직통 끊김")
                callSession.recovered(direct = false)
            }
            update { it.copy(videoCall = it.videoCall.copy(directRttMillis = channel.directRttMillis)) }
            syncCall()
        }
    }
}

/** 내 카메라 한 장(JPEG): 직통이면 UDP 로, 아니면 봉해서 릴레이로. */
internal fun PulsarViewModel.sendCallFrameBody(frame: ByteArray) {
    val call = _state.value.videoCall
    // Frames are dropped until the peer has answered, so nothing is sent during ringing.
    if (!call.active || !call.peerAnswered) return
    // The frame arrives already as JPEG, so capture and encode are counted as done here.
    callPipeline.success(Stage.CAPTURE)
    callPipeline.success(Stage.ENCODE)
    val sent = sendCallMedia(UdpMediaCodec.Kind.VIDEO, frame)
    // The three outcomes: null (sealing failed) marks both ENCRYPT and TRANSMIT as failed, false
    // (UDP wrote nothing) marks only TRANSMIT, and true marks both as successes.
    if (sent == null) callPipeline.failure(Stage.ENCRYPT, "RELAY_SEAL")
    if (sent == true) {
        callPipeline.success(Stage.ENCRYPT)
        callPipeline.success(Stage.TRANSMIT)
    } else callPipeline.failure(Stage.TRANSMIT, "NOT_SENT")
    update { it.copy(videoCall = it.videoCall.copy(framesSent = it.videoCall.framesSent + if (sent == true) 1 else 0)) }
    syncCall()
}

/** 미디어 한 덩이: 직통이면 UDP 로, 아니면 통화 열쇠로 봉해(V 영상, U 음성) 릴레이로. 봉하지 못하면 null. */
private fun PulsarViewModel.sendCallMedia(kind: UdpMediaCodec.Kind, body: ByteArray): Boolean? {
    val channel = callChannel
    // Direct needs both a DIRECT phase and a connected channel; success means sendMedia reported
    // more than zero bytes.
    if (callSession.phase == CallPhase.DIRECT && channel != null && channel.connected) return channel.sendMedia(kind, body) > 0
    val wireKind = if (kind == UdpMediaCodec.Kind.VIDEO) 'V' else 'U'
    // The wire kind is passed to the cipher too, and the receiver opens with the same kind, V for
    // video and U for audio.
    val sealed = RelayMediaCipher.seal(callRelayKey(callCode), body, wireKind) ?: return null
    sendCall(wireKind, sealed)
    // True means the frame was handed to sendCall, which can still stop without sending when the
    // room or plan is missing.
    return true
}

/**
 * 연결된 통화에서 음소거가 아니고 마이크 권한이 있으면 마이크를 연다: 20ms 프레임마다 통화의 음성 변조를 거쳐
 * ADPCM 으로 줄여 보낸다. 아니면 마이크를 닫는다.
 */
internal fun PulsarViewModel.syncCallAudio() {
    val audio = callAudio ?: return
    val call = _state.value.videoCall
    // Any one of these closes the mic, so muting or losing permission stops capture on the next
    // sync.
    if (!call.active || !call.peerAnswered || call.muted || !micGranted()) {
        audio.stopTalking()
        return
    }
    // An engine already talking keeps its listener, so repeated syncs do not stack listeners.
    if (audio.isTalking()) return
    // One scrambler serves every frame of this capture; its preset is reread per frame, so
    // changing voiceMask applies mid-call.
    val scrambler = VoiceScrambler()
    audio.setListener(object : WalkieTalkieEngine.Listener {
        override fun onLog(line: String) = Unit
        override fun onLevel(level: Float) = Unit
        override fun onFrame(frame: ByteArray, sequence: Int) {
            scrambler.setPreset(_state.value.videoCall.voiceMask)
            val adpcm = ImaAdpcm.encode(scrambler.process(frame))
            onMain { sendCallAudio(adpcm) }
        }
        override fun onVoiceBlock(block: ByteArray, sequence: Int, isFinal: Boolean) = Unit
    })
    // Audio processing is attached only when capture actually started.
    if (audio.startTalking(false)) callEngine.attachAudioProcessing(audio.audioSessionId)
}

private fun PulsarViewModel.sendCallAudio(adpcm: ByteArray) {
    val call = _state.value.videoCall
    // Mute is checked again because it may have changed between capture and send; audioSent counts
    // only frames that went out.
    if (!call.active || call.muted || sendCallMedia(UdpMediaCodec.Kind.AUDIO, adpcm) != true) return
    update { it.copy(videoCall = it.videoCall.copy(audioSent = it.videoCall.audioSent + 1)) }
}

/** 들어온 음성 한 프레임: 복호(릴레이)해 ADPCM 을 풀어 통화 스피커(또는 수화부)로. */
private fun PulsarViewModel.onCallAudio(body: ByteArray, direct: Boolean) {
    val audio = callAudio ?: return
    if (!_state.value.videoCall.active) return
    // Relay audio that fails to open is dropped silently; audio has no pipeline stages.
    val adpcm = (if (direct) body else RelayMediaCipher.open(callRelayKey(callCode), body, 'U')) ?: return
    audio.playIncomingBlock(adpcm)
    update {
        val c = it.videoCall
        it.copy(videoCall = c.copy(audioReceived = c.audioReceived + 1, directAudioFrames = c.directAudioFrames + if (direct) 1 else 0))
    }
}

/** 들어온 영상 한 장: 복호(릴레이)·디코딩해 상대 화면으로. */
private fun PulsarViewModel.onCallVideo(body: ByteArray, direct: Boolean) {
    if (!_state.value.videoCall.active) return
    // RECEIVE is counted before authentication, so failed opens still show as received attempts.
    callPipeline.success(Stage.RECEIVE)
    val jpeg = if (direct) body else RelayMediaCipher.open(callRelayKey(callCode), body, 'V')
    if (jpeg == null) {
        callPipeline.failure(Stage.AUTHENTICATE, "RELAY_OPEN")
        syncCall()
        return
    }
    // Direct frames skip the relay cipher but are still counted as authenticated and decrypted.
    callPipeline.success(Stage.AUTHENTICATE)
    callPipeline.success(Stage.DECRYPT)
    // Decoder exceptions and null results both end up as a null bitmap.
    val bitmap = runCatching { BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) }.getOrNull()
    if (bitmap == null) callPipeline.failure(Stage.DECODE, "JPEG") else {
        callPipeline.success(Stage.DECODE)
        callPipeline.success(Stage.PLAYBACK)
    }
    update {
        val c = it.videoCall
        it.copy(videoCall = c.copy(
            framesReceived = c.framesReceived + 1, remoteFrame = bitmap ?: c.remoteFrame,
            remoteFrameAtMillis = System.currentTimeMillis(), directVideoFrames = c.directVideoFrames + if (direct) 1 else 0,
        ))
    }
    syncCall()
}

/** 통화 열쇠로 릴레이 영상을 봉하는 32바이트 세션 키(같은 코드의 두 기기가 같게 얻는다). */
private fun callRelayKey(code: String): ByteArray =
    Hkdf.derive(ikm = PeerWire.normalizeCode(code).toByteArray(), salt = ByteArray(0), info = "PULSAR-VC-RELAY".toByteArray(), length = 32)

/** 마이크 권한을 다시 보고 음성 경로 상태를 맞춘다. */
internal fun PulsarViewModel.retryCallAudioBody() {
    val blocked = !micGranted()
    // A missing permission is recorded as an audio device failure in the session.
    if (blocked) callSession.noteFailure(CallFailure.AUDIO_DEVICE)
    update { it.copy(videoCall = it.videoCall.copy(micBlocked = blocked)) }
    syncCall()
    // If permission is now granted, this opens the mic for a call that is connected.
    syncCallAudio()
}

internal fun PulsarViewModel.audioRetryAfterMicGrantOnceBody() {
    // Runs once per call, because beginCall clears callAudioRetried.
    if (callAudioRetried) return
    callAudioRetried = true
    retryCallAudioBody()
}

private fun PulsarViewModel.micGranted(): Boolean =
    ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

internal fun PulsarViewModel.toggleCallSpeakerBody() {
    val on = !_state.value.videoCall.speakerOn
    // The system speakerphone switch may fail; that failure is ignored and the engine's mode and
    // the state are still set.
    runCatching { (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn = on }
    callAudio?.setSpeakerMode(on)
    update { it.copy(videoCall = it.videoCall.copy(speakerOn = on)) }
}

/** 통화를 끝내고 그 방을 열어 둔다: 무전 탭이 같은 방으로 말한다. */
internal fun PulsarViewModel.switchCallToPttBody() {
    // Read before endCall, so the room to open is known after the call state is cleared.
    val roomId = _state.value.videoCall.targetRoomId
    endCall("무전 전환", notify = true)
    if (rooms.any { it.id == roomId }) selectRoom(roomId)
}

/** 통화를 끝낸다: [notify]면 상대에게 종료 프레임, 열쇠·소켓·관찰을 거두고 사유를 남긴다. */
internal fun PulsarViewModel.endCall(reason: String, notify: Boolean) {
    // Already idle means no-op, so a second hang-up sends no second H frame.
    if (!_state.value.videoCall.active) return
    // sendCall uses callCode, which teardown leaves in place, so the H frame still reaches the
    // right room.
    if (notify) sendCall('H', reason.toByteArray())
    callWatch?.cancel()
    callWatch = null
    callRecovery?.stop()
    callRecovery = null
    callChannel?.close()
    callChannel = null
    callAudio?.release()
    callAudio = null
    // An end the session does not accept is recorded as a NETWORK_LOST failure carrying the
    // reason.
    if (!callSession.end(reason)) callSession.fail(CallFailure.NETWORK_LOST, reason)
    callEngine.end(reason)
    update {
        it.copy(videoCall = it.videoCall.copy(
            active = false, incoming = false, peerAnswered = false, remoteFrame = null,
            failureCode = "", failureLabel = "", failureHint = "",
        ))
    }
}

/** 통화 프레임을 대상 방의 메시 이웃과 릴레이로 보낸다. */
private fun PulsarViewModel.sendCall(kind: Char, body: ByteArray) {
    val code = callCode
    val wire = PeerWire.encodeCall(code, kind, body) ?: return
    // The frame is dropped when the code does not encode, no room has the code, or the room's
    // policy blocks sending.
    val room = rooms.firstOrNull { sameCode(it.inviteCode, code) } ?: return
    val plan = sendPlanFor(room) ?: return
    sendByPlan(room, code, plan, wire)
}

/** 들어온 통화 프레임. */
internal fun PulsarViewModel.ingestCall(bytes: ByteArray, codes: List<String>) {
    // Each room code is tried until one decodes; frames for unknown codes are ignored.
    val call = codes.firstNotNullOfOrNull { callDecoder(bytes, it) } ?: return
    val room = rooms.firstOrNull { sameCode(it.inviteCode, call.code) } ?: return
    val current = _state.value.videoCall
    // A frame belongs to the running call only when its code matches callCode.
    val mine = current.active && sameCode(callCode, call.code)
    when (call.kind) {
        'R' -> if (!current.active) update {
            it.copy(videoCall = it.videoCall.copy(
                incoming = true, incomingFrom = call.text, peer = room.name,
                targetRoomId = room.id, targetLabel = room.name, targetCode = room.inviteCode.orEmpty(),
            ))
        }
        'O' -> if (mine || current.incoming) callEngine.onSignal(E2eeVideoCallManager.Signal("OFFER", call.text))
        'A' -> if (mine && !current.peerAnswered) {
            update { it.copy(videoCall = it.videoCall.copy(peerAnswered = true)) }
            callEngine.onSignal(E2eeVideoCallManager.Signal("ANSWER", call.text))
            syncCallAudio()
            gatherCallCandidates()
        }
        'C' -> if (mine) {
            // Each C frame replaces the whole remote list rather than adding to it.
            callRemote = IcePathManager.decode(call.text)
            punchWhenReady()
        }
        'D' -> if (mine) endCall("상대 거절", notify = false)
        'H' -> if (mine) endCall("상대 종료", notify = false)
            else if (current.incoming && sameCode(current.targetCode, call.code)) {
                callEngine.end("상대 취소")
                syncCall()
                update { it.copy(videoCall = it.videoCall.copy(incoming = false, incomingFrom = "")) }
            }
        'V' -> if (mine) onCallVideo(call.body, direct = false)
        'U' -> if (mine) onCallAudio(call.body, direct = false)
    }
}

/** 엔진·단계·미디어 검증의 지금 값을 videoCall 로 옮긴다. */
internal fun PulsarViewModel.syncCall() {
    val e = callEngine.snapshot()
    val s = callSession.snapshot()
    val pipe = callPipeline.snapshot()
    // The session's direct round trip wins when positive; otherwise the engine's is used.
    val rtt = if (s.directRttMillis > 0) s.directRttMillis else e.rttMillis
    // The ratio is the round trip over 400 ms; for example, 200 ms gives 0.5. The bitrate shown is
    // the lower of the engine's and the chosen quality's.
    val quality = AdaptiveVideo.select(rtt / 400.0, voiceActive = !e.muted)
    update {
        it.copy(videoCall = it.videoCall.copy(
            phase = e.phase.name, dtlsFingerprint = e.fingerprint.ifBlank { "—" }, sdpLog = e.log,
            muted = e.muted, cameraOn = e.cameraOn, voiceMask = e.voiceMask, privacyMask = e.privacyMask,
            rttMillis = e.rttMillis, bitrateKbps = minOf(e.bitrateKbps, quality.bitrateKbps), media = e.media,
            callPhase = s.phase.name, path = s.path.key, pathBadge = s.path.badge, pathDetail = s.reason.ifBlank { s.path.detail },
            failureCode = s.failure?.code.orEmpty(), failureLabel = s.failure?.label.orEmpty(), failureHint = s.failure?.hint.orEmpty(),
            localEndpoint = s.localEndpoint, remoteEndpoint = s.remoteEndpoint,
            directRttMillis = callChannel?.directRttMillis?.takeIf { r -> r > 0 } ?: s.directRttMillis, recoveryCount = s.recoveryCount,
            elapsedSeconds = callSession.elapsedSeconds(),
            pipeline = MediaPipelineState(
                stages = pipe.stats.map { st -> MediaStageState(st.stage.order, st.stage.code, st.stage.label, st.attempts, st.successes, st.failures, st.stateLabel) },
                frames = pipe.frames, passing = pipe.passing, lastFailureStage = pipe.lastFailureStage?.code.orEmpty(),
                lastFailureCode = pipe.lastFailureCode, lastFailureAtMillis = pipe.lastFailureAtMillis, summary = pipe.summary,
            ),
        ))
    }
}
