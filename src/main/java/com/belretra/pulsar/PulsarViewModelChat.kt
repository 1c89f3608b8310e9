package com.belretra.pulsar

import com.belretra.pulsar.advanced.ChaffTrafficEngine
import com.belretra.pulsar.advanced.UnansweredAutoPurge
import com.belretra.pulsar.core.AiGuardian
import com.belretra.pulsar.core.DeliveryReceipt
import com.belretra.pulsar.core.Direction
import com.belretra.pulsar.core.InviteCodes
import com.belretra.pulsar.core.Message
import com.belretra.pulsar.core.MessagePadding
import com.belretra.pulsar.core.PeerLinkState
import com.belretra.pulsar.core.Room
import com.belretra.pulsar.crypto.Pmsg2Wire
import com.belretra.pulsar.crypto.SignatureVerifier
import com.belretra.pulsar.crypto.TacticalCode
import com.belretra.pulsar.crypto.TacticalCodebook
import com.belretra.pulsar.core.FileTransferManager
import com.belretra.pulsar.ghost.BurnSweeper
import com.belretra.pulsar.ghost.GhostProtocolEngine
import com.belretra.pulsar.hypermesh.scheduler.RealtimeScheduler
import com.belretra.pulsar.mesh.MeshTransportManager
import com.belretra.pulsar.mesh.PeerWire
import com.belretra.pulsar.net.GlobalRelayClient
import com.belretra.pulsar.core.GlobalRelayState
import com.belretra.pulsar.ptt.TrafficPriority
import android.os.SystemClock
import androidx.lifecycle.viewModelScope
import com.belretra.pulsar.service.PulsarRelayService
import com.belretra.pulsar.crypto.LeakWatermarkCodec
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID

/*
 * 대화: 방(초대 코드)·메시지·수신 처리. 메시 이웃(MeshTransportManager)과 릴레이(GlobalRelayClient)가
 * 같은 프레임을 나르고, 들어온 바이트는 [ingest] 한곳에서 방 코드별로 풀린다.
 */

private val chatDecoder: (ByteArray, String) -> PeerWire.Chat? = PeerWireDecodeChatWithSender(PeerWire)
private val receiptDecoder: (ByteArray, String) -> PeerWire.Receipt? = PeerWireDecodeReceiptWithSender(PeerWire)

/** 금고가 열릴 때 한 번: 메시 광고·탐색과 릴레이 구독을 시작하고, 시간 지난 메시지를 지운다. */
internal fun PulsarViewModel.startLinksBody() {
    if (linksStarted) return
    linksStarted = true
    transport.listener = object : MeshTransportManager.Listener {
        override fun onLog(message: String) = Unit
        // Only the side whose id sorts first asks, so two phones never request each other at once.
        override fun onEndpointFound(endpointId: String, endpointName: String) {
            if (transport.identity.current().advertiseId < endpointName) transport.connect(endpointId, endpointName)
        }
        override fun onEndpointLost(endpointId: String) = Unit
        override fun onConnected(endpointId: String, endpointName: String) = onMain {
            update { it.copy(links = it.links + PeerLinkState(endpointId, endpointName, System.currentTimeMillis())) }
            log("근거리 연결 · $endpointName")
            // A peer that comes back within the reconnect cooldown keeps its session without a new handshake.
            if (onLinkUp(endpointId, endpointName)) roomCodes().forEach { code -> pmsg2.beginInit(code)?.let { transport.send(endpointId, it) } }
        }
        override fun onDisconnected(endpointId: String) = onMain {
            endpointCodes.remove(endpointId)
            update { it.copy(links = it.links.filterNot { l -> l.id == endpointId }) }
            onLinkDown(endpointId)
        }
        override fun onPayload(endpointId: String, bytes: ByteArray) = onMain { ingest(bytes, GhostProtocolEngine.Path.LOCAL, endpointId) }
        override fun onPayloadAttempt(endpointId: String, bytes: Int) = hyperMesh.onSendAttempt(endpointId, SystemClock.elapsedRealtime())
        override fun onPayloadConfirmed(endpointId: String, bytes: Int, elapsedMillis: Long) =
            hyperMesh.onSendConfirmed(endpointId, elapsedMillis, bytes.toLong(), SystemClock.elapsedRealtime())
    }
    relay.listener = object : GlobalRelayClient.Listener {
        override fun onState(state: GlobalRelayState) = onMain { onRelayState(state) }
        override fun onPacket(bytes: ByteArray, topic: String) = onMain { ingest(bytes, GhostProtocolEngine.Path.RELAY, null) }
        override fun onLog(line: String) = Unit
    }
    runCatching { transport.start(repository.defaultLinkMode(_state.value.powerMode), _state.value.powerMode, "Pulsar") }
        .onFailure { log("메시 시작 실패 · ${it.javaClass.simpleName}") }
    dutyJob = dutyCycle.start(viewModelScope) { scanning -> onScanWindow(scanning) }
    relayCodeCache = roomCodes().toMutableSet()
    setRelayCodes()
    relay.setSessionActive(true)
    relay.start()
    viewModelScope.launch {
        while (true) {
            delay(1_000L)
            sweepBurnedMessages()
        }
    }
}

internal fun PulsarViewModel.onMain(block: () -> Unit) {
    viewModelScope.launch { block() }
}

internal fun PulsarViewModel.roomCodes(): List<String> = rooms.mapNotNull { it.inviteCode }

/** 새 방: 초대 코드를 만들고 그 코드의 1:1 방을 연다. */
internal fun PulsarViewModel.createRoomBody() {
    val room = repository.roomFromCode(InviteCodes.generate())
    addRoom(room)
    log("새 대화방 · 초대 코드를 상대에게 전하세요")
}

/** 받은 코드(또는 초대 링크)로 방에 참여한다. 짧거나 다른 형식의 코드는 거절한다. */
internal fun PulsarViewModel.joinRoomBody(raw: String): Boolean {
    val code = InviteCodes.normalizePeer(raw)
    if (!InviteCodes.isStrong(code)) {
        log("초대 코드 거절 · ${InviteCodes.CODE_CHARS}자(${InviteCodes.MIN_STRONG_BITS}비트) 코드가 아닙니다")
        return false
    }
    val room = rooms.firstOrNull { sameCode(it.inviteCode, code) } ?: repository.roomFromCode(code)
    addRoom(room)
    pmsg2.beginInit(code)?.let { init -> runCatching { transport.broadcast(init) }; relayPublish(code, init, true) }
    log("대화방 참여 · ${room.name}")
    return true
}

internal fun PulsarViewModel.addRoom(room: Room) {
    if (rooms.none { it.id == room.id }) rooms = rooms + room
    if (room.id != _state.value.activeRoomId) leaveRoom(_state.value.activeRoomId)
    room.inviteCode?.let { relayCodeCache.add(it) }
    setRelayCodes()
    update { it.copy(activeRoomId = room.id, inviteCode = room.inviteCode.orEmpty()) }
    syncActiveRoom()
    publishRooms()
}

/** [roomId]를 나간다: 세션이 끝나면 지우는 방(EXPIRE_ON_SESSION_END)이면 소각 경로처럼 메시지를 메모리와 저장본에서 지운다. */
internal fun PulsarViewModel.leaveRoom(roomId: String) {
    if (!GhostProtocolEngine.shouldWipeOnExit(_state.value.policyFor(roomId))) return
    val cleared = burnManager.clear(BurnSweeper.Target.MESSAGES, roomId)
    publishRooms()
    if (cleared > 0) log("👻 세션 종료 · 메시지 $cleared 개 소거")
}

/** 방 코드가 바뀌었다: 화면의 릴레이와 백그라운드 수신 서비스가 같은 코드를 듣는다. */
internal fun PulsarViewModel.setRelayCodes() {
    relay.setCodes(relayCodeCache)
    PulsarRelayService.syncCodes(app, relayCodeCache)
}

/** 열린 방이 바뀌었다: 백그라운드 이어폰 PTT 가 그 방으로 보낸다. */
internal fun PulsarViewModel.syncActiveRoom() {
    _state.value.activeRoom?.inviteCode?.let { PulsarRelayService.syncActiveRoomCode(app, it) }
}

/** 방 목록(최근 활동 순)과 열린 방의 메시지를 상태로 옮기고, [save]이면 저장한다. */
internal fun PulsarViewModel.publishRooms(save: Boolean = true) {
    val lastSeen = rooms.associate { r -> r.id to (messagesByRoom[r.id]?.maxOfOrNull { it.createdMillis } ?: r.createdMillis) }
    val sorted = rooms.sortedWith(RecencyComparator(lastSeen))
    val ticks = deliveries.counts()
    update { s ->
        val active = s.activeRoomId.takeIf { id -> sorted.any { it.id == id } } ?: sorted.firstOrNull()?.id.orEmpty()
        s.copy(
            rooms = sorted,
            activeRoomId = active,
            inviteCode = sorted.firstOrNull { it.id == active }?.inviteCode.orEmpty(),
            messages = messagesByRoom[active].orEmpty().toList(),
            deliveryRelay = ticks[DeliveryReceipt.State.RELAY_ACCEPTED] ?: 0,
            deliveryPeer = ticks[DeliveryReceipt.State.PEER_DECRYPTED] ?: 0,
        )
    }
    if (!save) return
    runCatching { repository.saveRooms(rooms) }
    runCatching { archive.save(rooms, messagesByRoom, _state.value.ramOnlyArchive) }
}

/** 작성창의 글을 열린 방으로 보낸다: 정책의 전송 계획대로 근거리·릴레이로 나간다. */
internal fun PulsarViewModel.sendMessageBody() {
    val text = _state.value.draft.trim()
    if (sendTextBody(text, null)) update { it.copy(draft = "") }
}

/** 코드북 코드를 보낸다: 선 위에는 코드의 2바이트(16진 토큰)만 나간다. */
internal fun PulsarViewModel.sendCodebookBody(codeId: String) {
    val code = TacticalCodebook.entry(codeId) ?: return
    val room = _state.value.activeRoom ?: return
    if (!sendTextBody(code.token(), code)) return
    update(CodeUpdateTransform(code, 0L, true, true))
    // In NTN mode the code also waits in the satellite queue, packed as a 64-byte packet, for the next pass.
    if (_state.value.ntn.mode) update { it.copy(satQueued = orbitBridge.enqueueCode(code.id)) }
    viewModelScope.launch { scheduleCodebookReply(code, room) }
}

/**
 * [room]에 지금 보낼 계획: 방 정책, 상대 신원, 폭파 시간 설정으로 정한다. 정책이 막으면 그 까닭을
 * 방에 남기고 null.
 */
internal fun PulsarViewModel.sendPlanFor(room: Room): GhostProtocolEngine.SendPlan? {
    val s = _state.value
    val plan = GhostProtocolEngine.plan(s.policyFor(room.id), s.links.isNotEmpty(), peerIdentity(room.id), s.burnSeconds)
    if (plan.allowed || plan.queued) return plan
    appendPolicyNotice(room, plan.reason.ifBlank { plan.statusLabel })
    return null
}

/** [text]에 이 기기의 지문을 워터마크로 심고, 심은 내용을 상태에 남긴다. */
private fun PulsarViewModel.watermarked(text: String): String {
    val mark = watermarks.embed(text, SignatureVerifier.fingerprint(signer.publicKey))
    update {
        it.copy(watermark = it.watermark.copy(
            embedded = it.watermark.embedded + 1, payload = mark.payloadHex, bits = mark.bits.length,
            channel = LeakWatermarkCodec.CHANNEL_ZERO_WIDTH, spacingPattern = mark.spacingPattern,
        ))
    }
    return mark.text
}

/** [wire]를 [plan]대로 보낸다: 근거리 경로면 메시 이웃에, 릴레이가 살아 있으면 릴레이에도([messageId]는 접수 표시용). */
internal fun PulsarViewModel.sendByPlan(room: Room, code: String, plan: GhostProtocolEngine.SendPlan, wire: ByteArray, messageId: String = "") {
    if (GhostProtocolEngine.Path.LOCAL in plan.paths) runCatching { transport.broadcast(wire) }
    if (relayLive(room, plan)) relayPublish(code, wire, true, messageId)
}

/** [plan]대로 보낼 때 릴레이로도 나가는가 — 계획에 릴레이가 있고 방 정책이 발행을 허락할 때. */
internal fun PulsarViewModel.relayLive(room: Room, plan: GhostProtocolEngine.SendPlan): Boolean =
    GhostProtocolEngine.Path.RELAY in plan.paths && GhostProtocolEngine.shouldPublish(_state.value.policyFor(room.id))

/** [text]를 열린 방으로 보낸다([codebook]이면 그 코드의 토큰). 보냈거나 대기열에 올렸으면 true. */
private fun PulsarViewModel.sendTextBody(text: String, codebook: TacticalCode?): Boolean {
    val s = _state.value
    val room = s.activeRoom ?: return false
    val code = room.inviteCode ?: return false
    if (text.isEmpty()) return false
    val plan = sendPlanFor(room) ?: return false
    val author = transport.identity.current().callsign
    val block = MessagePadding.effectiveBlock(plan.padBlock)
    // A plain text carries this device's trace in zero-width marks, so a leaked copy names its source.
    val marked = if (codebook == null) watermarked(text) else text
    // The pair session seals when the handshake finished; until then the code's own per-message key does.
    val wire = (if (pmsg2.session(code) != null) pmsg2.encrypt(code) { index ->
        MessagePadding.pad(PeerWire.chatBody(code, author, marked, signer, PeerWire.SIGNATURE_VERSION_BOUND, index), block)
    } else PeerWire.encodeChat(code, author, marked, block, signer, PeerWire.SIGNATURE_VERSION_BOUND)) ?: run {
        appendPolicyNotice(room, "전송 실패 · 암호화하지 못했습니다")
        return false
    }
    val now = System.currentTimeMillis()
    val hash = DeliveryReceipt.wireHash(wire)
    val id = UUID.randomUUID().toString()
    val entry = deliveries.queue(id, hash)
    sendByPlan(room, code, plan, wire, id)
    runCatching {
        priority.enqueue(TrafficPriority.Item(id, TrafficPriority.TrafficClass.C3, wire.size, now)); priority.next()
        realtimeScheduler.offer(RealtimeScheduler.Item(id, RealtimeScheduler.Priority.P2_INTERACTIVE, wire.size, now), now)
        realtimeScheduler.poll(now)
    }
    appendMessage(
        Message(
            id, room.id, Direction.OUT, "나", codebook?.sentence() ?: text, cipherTag = hash.take(12).chunked(4).joinToString("·").uppercase(),
            createdMillis = now, burnSeconds = plan.burnSeconds,
            expiresAtMillis = if (plan.burnSeconds > 0) now + plan.burnSeconds * 1000L else 0L,
            delivery = "${entry.state.icon} ${entry.label}", wireHash = hash,
            codebookId = codebook?.id.orEmpty(), codebookBytes = if (codebook != null) TacticalCodebook.WIRE_BYTES else 0,
        ),
    )
    // An answer keeps the room's received messages from the unanswered purge.
    autoPurge.onReply(room.id)
    log(plan.statusLabel)
    return true
}

/** 메시·릴레이로 들어온 바이트: 재생을 거르고, 방 코드마다 풀어 본다. */
internal fun PulsarViewModel.ingest(bytes: ByteArray, path: GhostProtocolEngine.Path, endpointId: String?) {
    if (!replay.admit(bytes)) return
    val codes = roomCodes()
    when {
        PeerWire.looksLikeChat(bytes) ->
            codes.firstNotNullOfOrNull { chatDecoder(bytes, it) }?.let { onChat(it, bytes, path, endpointId) }
        PeerWire.looksLikePolicy(bytes) -> ingestPolicy(bytes, codes)
        PeerWire.looksLikeVoiceNote(bytes) -> ingestVoiceNote(bytes, codes)
        PeerWire.looksLikeVoiceBlock(bytes) -> ingestVoiceBlock(bytes, codes, endpointId)
        PeerWire.looksLikeFile(bytes) -> ingestFileChunk(bytes, codes, endpointId)
        PeerWire.looksLikeCall(bytes) -> ingestCall(bytes, codes)
        PeerWire.looksLikePulse(bytes) -> ingestPulse(bytes, codes, endpointId)
        isLocalPost(bytes) -> ingestLocalPost(bytes, endpointId)
        PeerWire.looksLikeReceipt(bytes) ->
            codes.firstNotNullOfOrNull { receiptDecoder(bytes, it) }?.let { onReceipt(it) }
        ChaffTrafficEngine.isChaff(bytes) -> noteChaffReceived(bytes)
        Pmsg2Wire.tagOf(bytes) != null -> codes.firstNotNullOfOrNull { code ->
            pmsg2.decrypt(code, bytes)?.let { PeerWire.decodeChatBody(it, code, Pmsg2Wire.headerOf(bytes)!!.index.toLong(), ratchet = true) }
        }?.let { bindLink(it.code, endpointId); onChat(it, bytes, path, endpointId) }
        else -> codes.forEach { code -> onHandshake(code, bytes, endpointId) }
    }
}

private fun PulsarViewModel.onHandshake(code: String, bytes: ByteArray, endpointId: String?) {
    when (Pmsg2Wire.handshakeType(bytes, code)) {
        Pmsg2Wire.TYPE_INIT, Pmsg2Wire.TYPE_INIT_V2 -> pmsg2.acceptInit(code, bytes)?.let { response ->
            if (endpointId != null) transport.send(endpointId, response) else relayPublish(code, response, true)
            onSession(code, endpointId)
        } ?: pmsg2.winningInit(code, bytes)?.let { mine ->
            // Mine wins the tie: it goes again, since the peer may have refused it before (over a session now gone).
            if (endpointId != null) transport.send(endpointId, mine) else relayPublish(code, mine, true)
        }
        Pmsg2Wire.TYPE_RESPONSE -> if (pmsg2.acceptResponse(code, bytes)) onSession(code, endpointId)
    }
}

/** 페어 세션이 섰다: 방·세션·정책을 한 번에 상태에 반영한다. */
private fun PulsarViewModel.onSession(code: String, endpointId: String?) {
    val room = rooms.firstOrNull { sameCode(it.inviteCode, code) } ?: return
    bindLink(code, endpointId)
    val session = pmsg2.session(code)
    val gate = sentinel.gate(room.id)
    update(RoomUpdateTransform(true, false, !gate.allowed, session, code, room, code, code, gate, _state.value.policyFor(room.id)))
    publishRooms()
}

/** 메시 이웃 [endpointId]가 [code]의 페어 세션을 쥐었다(그 세션으로 악수했거나 봉인한 프레임을 보냈다): 그 링크를 인증한다. */
private fun PulsarViewModel.bindLink(code: String, endpointId: String?) {
    endpointId?.let { endpointCodes[it] = code; hyperMesh.markAuthenticated(it); hyperMesh.markSessionBound(it) }
}

private fun PulsarViewModel.onChat(chat: PeerWire.Chat, wire: ByteArray, path: GhostProtocolEngine.Path, endpointId: String?) {
    val room = rooms.firstOrNull { sameCode(it.inviteCode, chat.code) } ?: return
    val policy = _state.value.policyFor(room.id)
    val gate = sentinel.gate(room.id)
    if (!GhostProtocolEngine.acceptInbound(policy, path) || !gate.allowed) {
        log("수신 거부 · ${gate.reason.ifBlank { path.label }}")
        return
    }
    endpointId?.let { endpointCodes[it] = chat.code }
    // A signed message is checked against its sender key, whose fingerprint the room's guard watches.
    val senderKey = chat.senderPublicKey?.takeIf { key ->
        val signed = if (chat.signatureVersion >= PeerWire.SIGNATURE_VERSION_BOUND) PeerWire.chatSignaturePayloadV2(chat.code, chat.author, chat.text, chat.messageIndex)
        else PeerWire.chatSignaturePayload(chat.code, chat.author, chat.text)
        chat.signature != null && SignatureVerifier.verify(key, signed, chat.signature)
    }
    senderKey?.let { observePeerKey(room.id, it) }
    // A text that is a codebook token (its 2 wire bytes with a valid check byte) reads as the code's sentence.
    val codebook = FileTransferManager.hexToBytes(chat.text.replace(" ", ""))?.takeIf { it.size == TacticalCodebook.WIRE_BYTES }
        ?.let { TacticalCodebook.decode(it) }
    val trace = watermarks.extract(chat.text)
    val text = watermarks.strip(chat.text)
    update { it.copy(watermark = it.watermark.copy(traceOk = trace.ok, traceResult = if (trace.ok) "출처 ${trace.deviceId}" else trace.code)) }
    onPeerSos(chat.code, endpointId, chat.author, text)
    val verdict = AiGuardian.scan(text)
    update {
        it.copy(guardian = it.guardian.copy(
            scans = it.guardian.scans + 1, threats = it.guardian.threats + if (verdict.flagged) 1 else 0,
            flagged = verdict.flagged, summary = verdict.summary, elapsedMillis = verdict.elapsedMillis,
            lastCodes = verdict.codes.map { c -> c.label }, blockedLinks = verdict.links.filter { l -> l.blocked }.map { l -> l.url },
        ))
    }
    val now = System.currentTimeMillis()
    val hash = DeliveryReceipt.wireHash(wire)
    val burn = inboundBurnSeconds(room)
    appendMessage(
        Message(
            UUID.randomUUID().toString(), room.id, Direction.IN, chat.author, codebook?.sentence() ?: text,
            cipherTag = hash.take(12).chunked(4).joinToString("·").uppercase(), createdMillis = now,
            burnSeconds = burn, expiresAtMillis = if (burn > 0) now + burn * 1000L else 0L,
            guardianFlagged = verdict.flagged, guardianSummary = if (verdict.flagged) AiGuardian.banner(verdict) else "",
            wireHash = hash, delivery = path.label, verified = senderKey != null,
            signer = senderKey?.let { "서명 ${SignatureVerifier.fingerprint(it)}" } ?: "서명 없음",
            codebookId = codebook?.id.orEmpty(), codebookBytes = if (codebook != null) TacticalCodebook.WIRE_BYTES else 0,
        ),
    )
    inAppAlert.message(disguised = _state.value.decoyMode)
    // Only the newest received message waits for an answer; the purge window is the set minutes.
    val purgeMinutes = _state.value.v7AutoPurgeMinutes
    if (purgeMinutes > 0) {
        autoPurge.onReply(room.id)
        messagesByRoom[room.id]?.lastOrNull()?.let { autoPurge.onDecrypted(it.id, room.id, purgeMinutes * 60_000L) }
    }
    // The receipt goes back the way the message came.
    PeerWire.encodeReceipt(chat.code, hash)?.let { receipt ->
        if (endpointId != null) transport.send(endpointId, receipt) else relayPublish(chat.code, receipt, true)
    }
}

private fun PulsarViewModel.onReceipt(receipt: PeerWire.Receipt) {
    if (onChunkAck(receipt.wireHash) || !deliveries.peerDecrypted(receipt.wireHash)) return
    val entry = deliveries.entryOf(receipt.wireHash) ?: return
    markDelivery(entry)
}

private fun PulsarViewModel.onRelayState(state: GlobalRelayState) {
    // Each post the relay answered moves the oldest waiting message to "relay accepted".
    repeat((state.sent - relaySent).coerceAtLeast(0)) {
        relayAwaiting.removeFirstOrNull()?.let { id -> deliveries.relayAccepted(id)?.let { markDelivery(it) } }
    }
    relaySent = state.sent
    update { it.copy(globalRelay = state) }
}

private fun PulsarViewModel.markDelivery(entry: DeliveryReceipt.Entry) {
    messagesByRoom.values.forEach { list ->
        list.replaceAll { m -> if (m.id == entry.messageId) m.copy(delivery = "${entry.state.icon} ${entry.label}") else m }
    }
    publishRooms()
}

/** 폭파 시간이 지난 메시지를 지우고 첨부 바이트를 0으로 덮는다. */
internal fun PulsarViewModel.sweepBurnedMessages() {
    val now = System.currentTimeMillis()
    var burned = 0
    messagesByRoom.values.forEach { list ->
        list.removeAll { m -> (m.expiresAtMillis in 1..now).also { if (it) { m.attachment?.bytes?.fill(0); burned++ } } }
    }
    if (burned > 0) {
        publishRooms()
        log("🔥 메시지 $burned 개 소멸")
    }
    val due = autoPurge.due(now)
    due.forEach { p ->
        messagesByRoom[p.roomId]?.removeAll { m -> p.scope == UnansweredAutoPurge.Scope.THREAD || m.id == p.messageId }
        autoPurge.markPurged(p.messageId)
    }
    if (due.isNotEmpty()) {
        update { it.copy(v7AutoPurgePurged = it.v7AutoPurgePurged + due.size) }
        publishRooms()
        log("🧹 답장 없는 메시지 ${due.size}개 삭제")
    }
}

/** 모든 방을 소각하고 목록·저장본에서 뺀다(소각 PIN, 강압 자폭). */
internal fun PulsarViewModel.forgetRooms(reason: String) {
    burnManager.burnEverything(reason, rooms.map { it.id })
    rooms = emptyList()
    setRelayCodes()
    publishRooms()
}

/** 방 소각: 메시지·방 코드 캐시·세션 잔여를 BurnManager 로 지운다. */
internal fun PulsarViewModel.burnRoomBody(roomId: String) {
    val report = burnManager.burn(roomId, "사용자 소각")
    // The burn dropped the room's code from the relay cache, so the relay stops listening for it.
    setRelayCodes()
    publishRooms()
    log("🔥 대화 소각 · ${report.cleared.values.sum()}건")
}
