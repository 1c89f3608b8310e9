/*
 * Keeps the radar, pulse, SOS, local-channel and route state in step with link events and incoming
 * packets. Link changes, pulses and SOS texts edit the shared peerNodes and peerFixes maps. Each
 * of these paths then ends in refreshRadarBody, which rebuilds the compass targets, the pulse
 * delay flag, the transport decision and the pruned local posts in one state update. Outgoing
 * pulses, SOS and dead-man alerts all go through sendToRooms, one wire per room. Jamming reports,
 * jamming clears and power-mode changes all funnel into selectRoute. Morse, ultrasonic, SOS and
 * satellite work runs in coroutines and writes state when it returns.
 */
package com.belretra.pulsar

import android.os.SystemClock
import androidx.lifecycle.viewModelScope
import com.belretra.pulsar.core.CompassState
import com.belretra.pulsar.core.FieldTestAck
import com.belretra.pulsar.core.LoRaState
import com.belretra.pulsar.core.LocalPostState
import com.belretra.pulsar.core.PeerNode
import com.belretra.pulsar.core.PowerMode
import com.belretra.pulsar.core.SosState
import com.belretra.pulsar.core.TransportMode
import com.belretra.pulsar.crypto.EpochClock
import com.belretra.pulsar.hypermesh.relay.RelayResourcePolicy
import com.belretra.pulsar.location.CompassRadarTracker
import com.belretra.pulsar.mesh.LoRaBridgeAdapter
import com.belretra.pulsar.mesh.LocalBroadcastChannel
import com.belretra.pulsar.mesh.PeerWire
import com.belretra.pulsar.mesh.ReconnectPolicy
import com.belretra.pulsar.advanced.UltrasonicAudioIo
import com.belretra.pulsar.mesh.UniDirectionalQueue
import com.belretra.pulsar.net.SessionContinuity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/*
 * 레이더: 근거리 링크(HyperMeshController 가 점수를 매긴다)와 상대 노드, 나침반(CompassRadarTracker),
 * 펄스(박동·현장 시험), SOS(OfflineSosBeacon), 500m 채널(LocalBroadcastChannel), LoRa 브리지, 재밍 우회.
 */

private val pulseDecoder: (ByteArray, String) -> PeerWire.Pulse? = PeerWireDecodePulseWithSender(PeerWire)

/** SOS 본문의 머리말(OfflineSosBeacon.buildPayload). */
private const val SOS_PREFIX = "SOS|"

/** 근거리 링크가 섰다: 하이퍼메시 링크와 상대 노드로 올린다. 쿨다운이 지났으면 true(핸드셰이크를 보낸다). */
internal fun PulsarViewModel.onLinkUp(endpointId: String, name: String): Boolean {
    hyperMesh.onPeerConnected(endpointId, name)
    // A fresh link enters the radar with zero coordinates and distance and the "Nearby" tag; only
    // onPeerSos later supplies a position for the same id.
    peerNodes[endpointId] = PeerNode(endpointId, name, 0.0, 0.0, 0, 0, 0, "Nearby", 1)
    val now = System.currentTimeMillis()
    // The handshake cooldown is keyed by the peer's name, not its endpoint id, so a reconnect
    // under a new endpoint id still counts against the same cooldown; a missing entry reads as 0L.
    val due = ReconnectPolicy.shouldSendHandshake(false, lastHandshakeAt[name] ?: 0L, now)
    // The time is stored only when a handshake is due, so the map always holds the time of the
    // last handshake actually sent.
    if (due) lastHandshakeAt[name] = now
    refreshRadarBody()
    return due
}

/** 근거리 링크가 끊겼다: 링크는 끊김으로 남고 노드는 목록에서 빠진다. */
internal fun PulsarViewModel.onLinkDown(endpointId: String) {
    hyperMesh.onPeerDisconnected(endpointId)
    // With the relay up, the rooms' sessions carry on over it.
    if (_state.value.globalRelay.online) {
        // Only when the relay is online is the nearby-to-relay transition judged; if the plan
        // keeps the session, the restore count rises and its reason joins the path log, which is
        // capped at six entries.
        val plan = SessionContinuity.onTransition(SessionContinuity.Link.NEARBY, SessionContinuity.Link.RELAY)
        if (plan.keepSession) update { it.copy(sessionRestored = it.sessionRestored + 1, pathLog = (it.pathLog + plan.reason).takeLast(6)) }
    }
    // Node and fix are both dropped so the compass cannot keep aiming at a stale position for an
    // endpoint that is gone.
    peerNodes.remove(endpointId)
    peerFixes.remove(endpointId)
    refreshRadarBody()
}

internal fun PulsarViewModel.syncHyperMesh() {
    hyperMesh.setInternetRelay(_state.value.globalRelay.online)
    // Charging is always reported as false here, so only the battery percentage shapes the
    // resource snapshot.
    val resource = RelayResourcePolicy.ResourceSnapshot(_state.value.batteryPercent, isCharging = false)
    // The snapshot gets the monotonic elapsed-realtime clock, not wall time.
    update { it.copy(hyperMesh = hyperMesh.snapshot(resource, SystemClock.elapsedRealtime())) }
}

/** 링크·노드·나침반·펄스 지연·경로 판단을 다시 계산해 상태에 옮긴다. */
internal fun PulsarViewModel.refreshRadarBody() {
    syncHyperMesh()
    val nodes = peerNodes.values.toList()
    // Nodes with a known fix are placed relative to myFix; the rest are passed with a null origin.
    val (located, unlocated) = nodes.partition { it.id in peerFixes }
    val targets = compassTracker.targets(myFix, located) + compassTracker.targets(null, unlocated)
    val now = System.currentTimeMillis()
    update {
        it.copy(
            peers = nodes,
            compass = CompassState(compassTracker.azimuth(), targets, it.compass.selectedIndex, hasFix = myFix != null),
            pulse = it.pulse.copy(delayed = it.pulse.beating && now - it.pulse.lastBeatMillis > 20_000L),
            transport = transportRouter.decide(TransportMode.AUTO, torOn = false, ntnAvailable = it.satBridge),
            localChannel = it.localChannel.copy(posts = localChannel.prune(it.localChannel.posts, now)),
        )
    }
}

/** 상대를 가리키는 노드 id: 근거리 엔드포인트, 그 방 코드의 엔드포인트, 없으면 방 코드. */
private fun PulsarViewModel.peerIdFor(code: String, endpointId: String?): String =
    endpointId ?: endpointCodes.entries.firstOrNull { sameCode(it.value, code) }?.key ?: code

/** [wire] 를 방마다 만들어 그 방의 전송 계획대로 보낸다. 나간 방의 수. */
private fun PulsarViewModel.sendToRooms(wireFor: (String) -> ByteArray?): Int = rooms.count { room ->
    val code = room.inviteCode ?: return@count false
    // Rooms with no invite code, no send plan or a failed encoding are skipped and not counted:
    // three rooms, one without a code, return 2.
    val plan = sendPlanFor(room) ?: return@count false
    val wire = wireFor(code) ?: return@count false
    sendByPlan(room, code, plan, wire)
    true
}

/** 데드맨 워커의 비상 패킷(work/DeadManSwitch.dispatch): SOS 처럼 서명된 대화로 모든 방에 나간다. */
internal fun PulsarViewModel.dispatchDeadManAlert(payload: String) = onMain {
    val author = transport.identity.current().callsign
    // Each room gets its own chat wire bound to its code and signed at the bound signature
    // version, the same encoding sendSosBody uses.
    sendToRooms { code -> PeerWire.encodeChat(code, author, payload, 0, signer, PeerWire.SIGNATURE_VERSION_BOUND) }
}

/** 펄스: 'B' 박동, 'T' 현장 시험 요청('A' 응답이 보낸 시각을 돌려준다). */
internal fun PulsarViewModel.sendPulseBody(kind: Char) {
    val now = System.currentTimeMillis()
    // The same now is sent as the timestamp and as the epoch source, so an 'A' reply carries back
    // this device's own clock.
    val sent = sendToRooms { code -> PeerWire.encodePulse(code, kind, now, EpochClock.of(now)) }
    // beatsSent grows by the number of rooms reached, not by one: a beat to three rooms adds 3.
    if (kind == 'B') update { it.copy(pulse = it.pulse.copy(beatsSent = it.pulse.beatsSent + sent, localEpoch = EpochClock.of(now))) }
    log(if (kind == 'T') "현장 시험 · 방 $sent 곳에 요청" else "♥ 펄스 · 방 $sent 곳")
}

internal fun PulsarViewModel.ingestPulse(bytes: ByteArray, codes: List<String>, endpointId: String?) {
    // Each room code is tried in turn; the first that decodes the bytes decides the room.
    val pulse = codes.firstNotNullOfOrNull { pulseDecoder(bytes, it) } ?: return
    val room = rooms.firstOrNull { sameCode(it.inviteCode, pulse.code) } ?: return
    val now = System.currentTimeMillis()
    // A 'T' is answered with an 'A' that echoes its sentAtMillis and epoch, sent straight back
    // over nearby when an endpoint is known, otherwise published to the relay.
    when (pulse.kind) {
        'T' -> PeerWire.encodePulse(pulse.code, 'A', pulse.sentAtMillis, pulse.epoch)?.let { ack ->
            if (endpointId != null) transport.send(endpointId, ack) else relayPublish(pulse.code, ack, true)
        }
        'A' -> {
            // The round trip uses only this device's clock: sent at 1,000 and acked at 1,180 gives
            // 180 ms. Any 'A' that arrives marks the test passed.
            val ack = FieldTestAck(true, now - pulse.sentAtMillis, bytes.size, 0, pulse.code, endpointId ?: "릴레이")
            update { it.copy(fieldTestPassed = ack.ok, fieldTestRttMillis = ack.rttMillis) }
            log("현장 시험 통과 · 왕복 ${ack.rttMillis}ms · ${ack.detail}")
        }
        else -> {
            val id = peerIdFor(pulse.code, endpointId)
            // Any other kind counts as a beat; a node is created only if absent, so one made by a
            // link or an SOS keeps its data.
            if (id !in peerNodes) peerNodes[id] = PeerNode(id, room.name, 0.0, 0.0, 0, 0, 0, if (endpointId != null) "Nearby" else "릴레이", 1)
            val local = EpochClock.of(now)
            // keyChanged is set whenever the peer's epoch differs from the epoch computed here at
            // arrival.
            update {
                it.copy(pulse = it.pulse.copy(
                    beating = true, lastBeatMillis = now, beatsReceived = it.pulse.beatsReceived + 1,
                    peerEpoch = pulse.epoch, localEpoch = local, keyChanged = pulse.epoch != local,
                ))
            }
        }
    }
    // Every kind, including a bare 'T', ends in a radar refresh.
    refreshRadarBody()
}

/** SOS: 이 기기의 좌표로 SOS 본문을 만들어 모든 방으로 보낸다. */
internal fun PulsarViewModel.sendSosBody(note: String) {
    viewModelScope.launch {
        // The last fix is read on the IO dispatcher, off the main thread, and also becomes myFix
        // for the compass.
        val fix = withContext(Dispatchers.IO) { sosBeacon.lastKnownFix() }
        myFix = CompassRadarTracker.GeoPoint(fix.latitude, fix.longitude)
        val payload = sosBeacon.buildPayload(fix, _state.value.batteryPercent, note)
        val author = transport.identity.current().callsign
        val sent = sendToRooms { code -> PeerWire.encodeChat(code, author, payload, 0, signer, PeerWire.SIGNATURE_VERSION_BOUND) }
        val now = System.currentTimeMillis()
        update {
            // SosState is rebuilt rather than copied, so the start time resets while the log
            // carries over; hopsDelivered is the current link count, not confirmed deliveries.
            it.copy(sos = SosState(
                active = true, startedAtMillis = now, hopsDelivered = it.links.size,
                log = (it.sos.log + "🆘 발신 · ${fix.source} · 방 $sent 곳 · 근거리 ${it.links.size}").takeLast(6),
            ))
        }
        refreshRadarBody()
    }
}

/** 받은 대화가 SOS 본문이면 상대 위치로 삼고, 이 기기 좌표에서 본 거리·방위를 남긴다. */
internal fun PulsarViewModel.onPeerSos(code: String, endpointId: String?, author: String, text: String) {
    if (!text.startsWith(SOS_PREFIX)) return
    // The split is limited to six parts so a note in field 5 may itself contain '|':
    // "SOS|37.5|127.0|80%|src|help|me" yields "help|me".
    val parts = text.split('|', limit = 6)
    // An unparsable latitude or longitude returns before any state changes.
    val there = CompassRadarTracker.GeoPoint(parts.getOrNull(1)?.toDoubleOrNull() ?: return, parts.getOrNull(2)?.toDoubleOrNull() ?: return)
    val id = peerIdFor(code, endpointId)
    viewModelScope.launch {
        val fix = withContext(Dispatchers.IO) { sosBeacon.lastKnownFix() }
        val here = CompassRadarTracker.GeoPoint(fix.latitude, fix.longitude)
        myFix = here
        // Distance is rounded to whole meters and bearing to whole degrees, both measured from
        // here toward there.
        val distance = CompassRadarTracker.haversineMeters(here, there).roundToInt()
        val bearing = CompassRadarTracker.bearingDegrees(here, there).roundToInt()
        peerFixes[id] = there
        // "80%" gives 80; a missing or bad field gives 0.
        val battery = parts.getOrNull(3)?.trimEnd('%')?.toIntOrNull() ?: 0
        // An existing node keeps its other fields; a new one is tagged "릴레이" even when an endpoint
        // is known.
        peerNodes[id] = (peerNodes[id] ?: PeerNode(id, author, 0.0, 0.0, 0, 0, 0, "릴레이", 1))
            .copy(name = author, latitude = there.latitude, longitude = there.longitude, distanceMeters = distance, batteryPercent = battery)
        update { it.copy(sos = it.sos.copy(log = (it.sos.log + "🆘 $author · ${distance}m · ${bearing}° · ${parts.getOrNull(5).orEmpty()}").takeLast(6))) }
        log("🆘 SOS 수신 · $author · ${distance}m")
        refreshRadarBody()
    }
}

/** 500m 채널: 카테고리 기본 문구를 근거리 이웃에게 방송한다. */
internal fun PulsarViewModel.postLocalBody(category: LocalBroadcastChannel.Category) {
    val draft = localChannel.draft(category)
    // A failed broadcast is swallowed; the post is still listed as this device's own, at distance
    // 0.
    runCatching { transport.broadcast(draft.wire) }
    val post = LocalPostState(draft.id, draft.text, category.title, "나", 0, draft.atMillis, true)
    update { it.copy(localChannel = it.localChannel.copy(enabled = true, posts = it.localChannel.posts + post, sent = localChannel.sent)) }
}

internal fun isLocalPost(bytes: ByteArray): Boolean {
    val prefix = LocalBroadcastChannel.PREFIX.toByteArray(Charsets.UTF_8)
    // The length must exceed the prefix, so a packet that is only the prefix is not a post.
    return bytes.size > prefix.size && bytes.copyOf(prefix.size).contentEquals(prefix)
}

/** 들어온 500m 게시: 보낸 이웃의 거리(알면)로 반경·만료·중복을 거른다. */
internal fun PulsarViewModel.ingestLocalPost(bytes: ByteArray, endpointId: String?) {
    val node = endpointId?.let { peerNodes[it] }
    // An unknown sender is named "주변" with distance 0.
    val post = localChannel.parse(bytes, node?.name ?: "주변", node?.distanceMeters ?: 0) ?: return
    update { it.copy(localChannel = it.localChannel.copy(enabled = true, posts = it.localChannel.posts + post, heard = localChannel.heard)) }
}

/** LoRa 브리지 연결: 붙으면 메시 방송의 작은 사본이 그 브리지로도 나간다. */
internal fun PulsarViewModel.connectLoRaBody(bridge: LoRaBridgeAdapter) {
    // The old bridge is dropped first, so a failed connect leaves no bridge at all.
    transport.loRaBridge?.disconnect()
    val connected = bridge.connect(object : LoRaBridgeAdapter.Listener {
        override fun onStatus(status: LoRaBridgeAdapter.Status) = update {
            // The node count comes from the previous state; status reports do not change it.
            it.copy(loRa = LoRaState(
                status.connected, status.adapterName, status.frequencyMhz, status.spreadingFactor, status.bandwidthKhz,
                status.rssi, status.distanceKm, status.sentFrames, it.loRa.nodes,
            ))
        }
        override fun onFrame(frame: ByteArray) = Unit
        override fun onLog(line: String) = log(line)
    })
    transport.loRaBridge = bridge.takeIf { connected }
    if (!connected) update { it.copy(loRa = LoRaState(connected = false, adapterName = bridge.name)) }
}

/** 지금 경로가 방해받는다: 그 경로를 빼고 다시 고른 경로와 까닭을 기록한다. */
internal fun PulsarViewModel.reportJammingBody() {
    // The path marked jammed is whichever one is current at report time.
    val jammed = jamming.current
    jamming.markJammed(jammed)
    selectRoute("${jammed.label} 재밍 감지")
}

internal fun PulsarViewModel.clearJammingBody() {
    jamming.clearJamming()
    selectRoute("재밍 해제")
}

internal fun PulsarViewModel.selectRoute(cause: String) {
    val s = _state.value
    // Routing uses the farthest peer's distance, or 0 with no peers.
    val distance = s.peers.maxOfOrNull { it.distanceMeters } ?: 0
    val selection = jamming.select(distance, s.powerMode, transport.loRaBridge?.isConnected == true)
    update {
        it.copy(
            route = selection.path, jammingDetected = jamming.jammedPaths().isNotEmpty(),
            pathLog = (it.pathLog + "$cause → ${selection.path.label} · ${selection.reason}").takeLast(6),
        )
    }
}

/** 전원 모드: 수신 듀티 사이클과 경로 판단이 따른다. */
internal fun PulsarViewModel.setPowerModeBody(mode: PowerMode) {
    // The duty cycle takes the mode before selectRoute runs.
    dutyCycle.mode = mode
    update { it.copy(powerMode = mode) }
    selectRoute(mode.title)
}

/** 듀티 사이클의 창: 메시 탐색은 스캔 창에만 켜진다(휴면이 없는 모드는 계속). 광고와 연결은 그대로. */
internal fun PulsarViewModel.onScanWindow(scanning: Boolean) {
    val window = dutyCycle.currentWindow()
    // Discovery runs during scan windows, or all the time when the mode never sleeps; the shown
    // flag is read back from the transport.
    transport.setDiscovery(scanning || window.sleepMillis == 0L)
    update { it.copy(dutyPercent = window.dutyPercent, scanning = transport.discovering) }
}

/** 손전등으로 [text]를 모스 부호로 깜박인다(카메라에 플래시가 없으면 불은 켜지지 않는다). */
internal fun PulsarViewModel.blinkMorseBody(text: String) {
    // A second request while one is sending is ignored.
    if (_state.value.optical.transmitting) return
    update { it.copy(optical = it.optical.copy(transmitting = true, lastText = text, torchAvailable = opticalBeacon.torchAvailable, status = "모스 송신 중")) }
    viewModelScope.launch {
        val sent = opticalBeacon.transmitMorse(text)
        // The whole optical state becomes what transmitMorse returns, with sentCount carried
        // forward plus one.
        update { it.copy(optical = sent.copy(sentCount = it.optical.sentCount + 1)) }
    }
}

/** 열린 방의 초대 코드를 초음파로 들려준다. */
internal fun PulsarViewModel.playUltrasonicCodeBody() {
    val code = _state.value.activeRoom?.inviteCode ?: return
    viewModelScope.launch {
        val played = withContext(Dispatchers.IO) { UltrasonicAudioIo.playRoomCode(app, code) }
        update { it.copy(v7Ultrasonic = played.detail) }
    }
}

/** 초음파로 들은 방 코드로 그 방에 참여한다. */
internal fun PulsarViewModel.listenUltrasonicCodeBody() {
    update { it.copy(v7Ultrasonic = "초음파 수신 중") }
    viewModelScope.launch {
        val heard = withContext(Dispatchers.IO) { UltrasonicAudioIo.listenForRoomCode(app) }
        update { it.copy(v7Ultrasonic = heard.detail) }
        // The detail is shown whether or not decoding succeeds; only a decoded code leads to a
        // join.
        com.belretra.pulsar.advanced.UltrasonicKeyExchange.decodeRoomCode(heard.payload)?.let { joinRoom(it) }
    }
}

/** 위성 통과창이면 대기열을 LoRa 로 쏜다. 창 밖이면 브리지가 그 까닭을 알린다. */
internal fun PulsarViewModel.fireSatelliteBody() {
    // myFix is captured before launching, so the pass is computed for the fix held at call time;
    // with no fix the coordinate-free overload is used.
    val here = myFix
    viewModelScope.launch {
        val now = System.currentTimeMillis()
        val pass = withContext(Dispatchers.Default) {
            if (here != null) orbitBridge.nextPass(now, here.latitude, here.longitude) else orbitBridge.nextPass(now)
        }
        val fired = orbitBridge.fire(now, pass)
        update { it.copy(satBridge = fired.ok, satQueued = orbitBridge.queue.size) }
        // Minutes until the pass are floored at zero and truncated: 150,000 ms shows 2.
        log("🛰 ${fired.reason}${pass?.let { p -> " · 다음 ${p.name} ${(p.aosMillis - now).coerceAtLeast(0) / 60_000}분 뒤" }.orEmpty()}")
    }
}

/** 단방향 큐의 동작 결과를 상태에 옮긴다. */
internal fun PulsarViewModel.queueAction(action: () -> UniDirectionalQueue.Admission?) {
    // A null admission keeps the previous last code while the counters still refresh.
    val result = action()
    update {
        it.copy(
            queueTxId = oneWayQueue.txId, queueRxId = oneWayQueue.rxId, queueRxAlive = oneWayQueue.rxAlive,
            queueLastCode = result?.code ?: it.queueLastCode, queueAccepted = oneWayQueue.accepted, queueRejected = oneWayQueue.rejected,
        )
    }
}
