package com.belretra.pulsar

import com.belretra.pulsar.advanced.PttKeyMap
import com.belretra.pulsar.advanced.PttSettings
import com.belretra.pulsar.advanced.PttSettingsStore
import com.belretra.pulsar.hypermesh.audio.AdaptiveJitterBuffer
import com.belretra.pulsar.hypermesh.ptt.PttFloorController
import com.belretra.pulsar.mesh.PeerWire
import com.belretra.pulsar.ptt.WalkieTalkieEngine
import com.belretra.pulsar.service.PulsarRelayService
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/*
 * 무전(PTT): 누르는 동안 WalkieTalkieEngine 이 만든 ADPCM 음성 블록을 대상 방의 메시 이웃과 릴레이로
 * 보내고, 들어온 블록은 지터 버퍼를 거쳐 같은 엔진으로 재생한다. 발언권은 PttFloorController 가 정한다.
 */

private val voiceBlockDecoder: (ByteArray, String) -> PeerWire.VoiceBlock? = PeerWireDecodeVoiceBlockWithSender(PeerWire)

/** 음성 블록 하나의 길이: 20ms 프레임 32개. */
private const val BLOCK_MILLIS = 640L

/** 설정을 엔진에 맞추고 폰에 저장한다. */
internal fun PulsarViewModel.applyPttSettings(settings: PttSettings, save: Boolean) {
    walkie.setBeepEnabled(settings.effectiveBeep)
    walkie.setSpeakerMode(settings.speakerMode)
    if (save) PttSettingsStore.save(app, settings)
    update { it.copy(pttSettings = settings) }
}

/** 열린 방으로 송신을 시작한다. 마이크가 열렸으면 true. */
internal fun PulsarViewModel.startPttBody(): Boolean {
    if (walkie.isTalking()) return true
    val room = _state.value.activeRoom ?: return false
    val code = room.inviteCode ?: return false
    val plan = sendPlanFor(room) ?: return false
    val me = transport.identity.current().callsign
    floor.press(me, System.currentTimeMillis())
    walkie.setListener(object : WalkieTalkieEngine.Listener {
        override fun onLog(line: String) = update { it.copy(ptt = it.ptt.copy(log = (it.ptt.log + line).takeLast(6))) }
        override fun onLevel(level: Float) = update { it.copy(ptt = it.ptt.copy(level = level)) }
        override fun onFrame(frame: ByteArray, sequence: Int) = Unit
        override fun onVoiceBlock(block: ByteArray, sequence: Int, isFinal: Boolean) = onMain {
            val wire = PeerWire.encodeVoiceBlock(code, sequence, isFinal, block) ?: return@onMain
            sendByPlan(room, code, plan, wire)
            // The lease is renewed only as it runs out, so the start that decides a collision stays put.
            val now = System.currentTimeMillis()
            val lease = floor.snapshot(now).lease
            if (!isFinal && lease != null && lease.expiresAtMillis - now < 2 * BLOCK_MILLIS) floor.renew(me, now)
            syncFloor()
        }
    })
    if (!walkie.startTalking(true)) {
        floor.release(me, System.currentTimeMillis())
        syncFloor()
        log("무전 · 마이크를 열 수 없음")
        return false
    }
    // A mesh has no floor arbiter: this device grants its own request and a collision decides later.
    floor.granted(me, System.currentTimeMillis())
    update { it.copy(ptt = it.ptt.copy(talking = true, targetRoomId = room.id)) }
    syncFloor()
    return true
}

internal fun PulsarViewModel.stopPttBody() {
    if (!walkie.isTalking()) return
    walkie.stopTalking()
    floor.release(transport.identity.current().callsign, System.currentTimeMillis())
    update { it.copy(ptt = it.ptt.copy(talking = false, level = 0f)) }
    syncFloor()
    // The release grace ends on its own; the floor reads idle again after it.
    viewModelScope.launch { delay(PttFloorController.DEFAULT_RELEASE_GRACE_MILLIS + 50); syncFloor() }
}

/** 물리 키: 금고가 열렸을 때, PttKeyMap 이 켜진 키만 소비하고 그 동작(시작·멈춤·전환)을 한다. */
internal fun PulsarViewModel.onPttHardwareKeyBody(keyCode: Int, isDown: Boolean, repeat: Boolean): Boolean {
    val settings = _state.value.pttSettings
    if (!_state.value.gateOpen || !PttKeyMap.consumes(keyCode, settings)) return false
    val talking = walkie.isTalking()
    when (PttKeyMap.resolve(PttKeyMap.actionFor(keyCode, isDown, repeat, settings, talking), talking)) {
        PttKeyMap.Action.START -> startPttBody()
        PttKeyMap.Action.STOP -> stopPttBody()
        else -> Unit
    }
    return true
}

/** 들어온 음성 블록: 동시 발언이면 발언권을 가리고, 지터 버퍼가 들이는 블록을 재생한다. */
internal fun PulsarViewModel.ingestVoiceBlock(bytes: ByteArray, codes: List<String>, endpointId: String?) {
    val block = codes.firstNotNullOfOrNull { voiceBlockDecoder(bytes, it) } ?: return
    val room = rooms.firstOrNull { sameCode(it.inviteCode, block.code) } ?: return
    val peer = endpointId ?: "릴레이 ${room.name}"
    val now = System.currentTimeMillis()
    if (walkie.isTalking()) {
        // The sender began (sequence + 1) blocks before this one arrived.
        val conflict = floor.onRemoteSpeaking(peer, now - (block.sequence + 1) * BLOCK_MILLIS, now)
        syncFloor()
        if (!conflict.remoteWins) return
        stopPttBody()
    }
    if (pttJitter.gate(block.sequence.toLong(), System.nanoTime()) != AdaptiveJitterBuffer.Gate.PLAY) return
    // With the app off screen the relay service plays voice (BackgroundVoicePolicy); on screen this engine does.
    if (!_state.value.pttSettings.autoPlay || !PulsarRelayService.appVisible) return
    if (block.sequence == 0) walkie.playReceiveCue()
    walkie.ensureReceiveRoute()
    val played = walkie.playIncomingBlock(block.adpcm)
    update {
        it.copy(ptt = it.ptt.copy(
            floorPeer = if (block.final) "" else peer,
            log = (it.ptt.log + "수신 · ${room.name} · 블록 ${block.sequence} · ${played}B${if (block.final) " · 끝" else ""}").takeLast(6),
        ))
    }
}

internal fun PulsarViewModel.syncFloor() {
    val f = floor.snapshot(System.currentTimeMillis())
    update {
        it.copy(ptt = it.ptt.copy(
            floorState = f.state.name, floorNote = f.note.ifBlank { f.state.label }, floorCollisions = f.collisions,
        ))
    }
}
