package com.belretra.pulsar

import androidx.lifecycle.viewModelScope
import com.belretra.pulsar.advanced.ChaffTrafficEngine
import com.belretra.pulsar.core.EphemeralIdentityState
import com.belretra.pulsar.core.GhostNodeState
import com.belretra.pulsar.core.SpaceItemState
import com.belretra.pulsar.core.SphinxEngine
import com.belretra.pulsar.core.SphinxHop
import com.belretra.pulsar.core.TorState
import com.belretra.pulsar.crypto.GroupKeyEnvelope
import com.belretra.pulsar.crypto.HybridCryptoEngine
import com.belretra.pulsar.crypto.MlsGroupSpace
import com.belretra.pulsar.crypto.ShamirSecretSharing
import com.belretra.pulsar.mesh.OnionRouter
import com.belretra.pulsar.net.RelayProSettings
import com.belretra.pulsar.net.RelayProStore
import com.belretra.pulsar.net.TorProxyDetector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
 * 보안 탭의 신원·키·트래픽 은닉: 각 엔진(유령 ID 회전, 암호 여권, 신원 카드, MLS 그룹 공간,
 * 샤미르 분할, 위장·채프 트래픽, 유령 노드, 양파 경로, Tor, Sphinx, 전용 릴레이 설정)을 부르고
 * 그 결과를 PulsarState 의 같은 이름 필드로 옮긴다.
 */

// ── 신원 ─────────────────────────────────────────────────────
internal fun PulsarViewModel.syncIdentity() {
    val now = System.currentTimeMillis()
    val id = transport.identity.current()
    update {
        it.copy(
            identity = EphemeralIdentityState(id.code, id.callsign, id.remainingSeconds(now), (transport.identity.intervalMillis / 1000).toInt()),
            signatureFingerprint = passportEngine.fingerprint,
        )
    }
}

internal fun PulsarViewModel.rotateIdentityBody() {
    transport.rotateIdentityNow()
    syncIdentity()
    log("유령 ID 회전 · ${_state.value.identity.code}")
}

private fun PulsarViewModel.syncPassport(wire: String = _state.value.passport.wire, signature: String = _state.value.passport.signature) {
    val p = passportEngine
    update {
        it.copy(
            passport = it.passport.copy(
                deviceId = _state.value.identity.callsign, fingerprint = p.fingerprint, strongBox = p.strongBoxBound,
                trust = p.trustGrade(), signature = signature, wire = wire, exports = p.exports, verifies = p.verifies,
                rejects = p.rejects, lastResult = p.lastResult,
            ),
            signatureFingerprint = p.fingerprint,
        )
    }
}

internal fun PulsarViewModel.issuePassportBody() {
    val passport = passportEngine.issue(transport.identity.current().callsign)
    syncPassport(passportEngine.registerExport(passport), passport.signatureShort)
}

internal fun PulsarViewModel.verifyPassportBody() {
    val wire = _state.value.passport.wire
    if (wire.isBlank()) return
    passportEngine.verifyWire(wire)
    syncPassport()
}

internal fun PulsarViewModel.tamperPassportBody() {
    passportEngine.tamperTest(transport.identity.current().callsign)
    syncPassport()
}

internal fun PulsarViewModel.exportIdentityCardBody() {
    val card = portableIdentity.issue(transport.identity.current().callsign, signer)
    update {
        it.copy(portableIdentity = it.portableIdentity.copy(
            card = card.json, deviceId = card.deviceId, fingerprint = card.fingerprint, issuedAtMillis = card.issuedAtMillis,
            exports = portableIdentity.exports, lastResult = portableIdentity.preview(card),
        ))
    }
}

internal fun PulsarViewModel.importIdentityCardBody(json: String) {
    val r = portableIdentity.verify(json)
    update {
        it.copy(portableIdentity = it.portableIdentity.copy(
            verifies = portableIdentity.verifies, rejects = portableIdentity.rejects,
            lastResult = if (r.ok) "가져옴 · ${r.deviceId} · 지문 ${r.fingerprint} · ${r.detail}" else "거부 · ${r.code} · ${r.detail}",
        ))
    }
}

// ── MLS 그룹 공간 ─────────────────────────────────────────────
internal fun PulsarViewModel.syncMls(line: String) {
    val items = spaceItems.toList()
    val fails = mls.verify(items)
    update {
        it.copy(
            mlsEpoch = mls.epoch,
            mlsMembers = mls.currentMembers.map { m -> "${m.id}:${m.name}" },
            mlsExcluded = mls.removedMembers.map { r -> "${r.member.name}@${r.atEpoch}" },
            mlsKeyFingerprint = mls.key.take(16),
            spaceItems = items.map { s -> SpaceItemState(s.id, mls.open(s).text, s.done, s.hash.take(12), !mls.open(s).ok) },
            spaceVersion = mls.epoch,
            spaceVerifies = it.spaceVerifies + 1,
            spaceFails = fails,
            spaceLog = line,
        )
    }
}

/** 새 에포크 비밀을 남은 멤버마다 열린 방의 코드로 봉인해 메시·릴레이로 보낸다. */
private fun PulsarViewModel.sendEpoch(): Int {
    val room = _state.value.activeRoom ?: return 0
    val code = room.inviteCode ?: return 0
    val (epoch, secret) = mls.exportEpochSecret()
    var sent = 0
    mls.memberIds().filter { it != "me" }.forEach { id ->
        val wire = GroupKeyEnvelope.seal(code, room.id.take(32), epoch, secret, id) ?: return@forEach
        runCatching { transport.broadcast(wire) }
        sent++
    }
    return sent
}

internal fun PulsarViewModel.mlsAddMemberBody() {
    val epoch = mls.addMember("노드-${mls.currentMembers.size + mls.removedMembers.size}")
    syncMls("멤버 추가 · 에포크 $epoch · 봉투 ${sendEpoch()}개")
}

internal fun PulsarViewModel.mlsExcludeBody(memberId: String) {
    val epoch = mls.removeMember(memberId) ?: return syncMls("제외 불가 · $memberId")
    syncMls("멤버 제외 · 에포크 $epoch · 제외자 열람 ${if (mls.excludedCanOpen(memberId)) "가능" else "불가"} · 봉투 ${sendEpoch()}개")
}

internal fun PulsarViewModel.mlsSealItemBody() {
    spaceItems += mls.seal("항목 ${spaceItems.size + 1}")
    syncMls("항목 봉인 · 에포크 ${mls.epoch}")
}

// ── 샤미르 분할 ───────────────────────────────────────────────
internal fun PulsarViewModel.shamirSplitBody() {
    val secret = HybridCryptoEngine.randomBytes(16)
    shamirSecret = secret
    shamirParts = ShamirSecretSharing.split(secret, _state.value.shamirThreshold, 5)
    update {
        it.copy(
            shamirShares = shamirParts.map { s -> "#${s.index} ${MlsGroupSpace.hex(s.value).take(12)}" },
            shamirSelected = emptySet(),
            shamirResult = "5조각 분할 · 그룹 키 ${HybridCryptoEngine.fingerprint(secret, 2)}",
        )
    }
}

internal fun PulsarViewModel.shamirToggleBody(index: Int) = update {
    it.copy(shamirSelected = if (index in it.shamirSelected) it.shamirSelected - index else it.shamirSelected + index)
}

internal fun PulsarViewModel.shamirCombineBody() {
    val picked = shamirParts.filter { it.index in _state.value.shamirSelected }
    if (picked.isEmpty()) return
    val restored = ShamirSecretSharing.combine(picked)
    val ok = restored.contentEquals(shamirSecret)
    update {
        it.copy(shamirResult = if (ok) "${picked.size}조각 · 복원 성공 · ${HybridCryptoEngine.fingerprint(restored, 2)}"
        else "${picked.size}/${it.shamirThreshold}조각 · 복원 실패")
    }
}

// ── 트래픽 은닉 ───────────────────────────────────────────────
/** 연결된 이웃에게 위장 페이로드를 전력 모드의 무작위 간격으로 보낸다. */
internal fun PulsarViewModel.setCoverTrafficBody(on: Boolean) {
    coverJob?.cancel()
    coverJob = null
    update { it.copy(coverTraffic = on) }
    if (!on) return
    coverJob = viewModelScope.launch {
        while (true) {
            runCatching { transport.broadcast(cover.nextPayload()) }
            update { it.copy(coverPacketsSent = cover.sent) }
            syncStripping()
            delay(cover.nextDelayMillis(_state.value.powerMode))
        }
    }
}

/** 채프 프레임을 무작위 간격으로 보낸다; 받은 채프는 세고 버린다(ingest). */
internal fun PulsarViewModel.setChaffBody(on: Boolean) {
    chaffJob?.cancel()
    chaffJob = null
    update { it.copy(v7ChaffEnabled = on) }
    if (!on) return
    chaffJob = viewModelScope.launch {
        while (true) {
            runCatching { transport.broadcast(ChaffTrafficEngine.frame()) }
            chaff.onSent()
            update { it.copy(v7ChaffSent = chaff.stats().sent) }
            delay(ChaffTrafficEngine.nextIntervalMillis())
        }
    }
}

internal fun PulsarViewModel.noteChaffReceived(bytes: ByteArray) {
    if (chaff.onReceived(bytes)) update { it.copy(v7ChaffReceived = chaff.stats().received) }
}

internal fun PulsarViewModel.syncStripping() = update {
    it.copy(strippedPackets = transport.strippedPackets, paddedBytes = transport.paddedBytes, jitterPending = transport.queuedCount())
}

internal fun PulsarViewModel.syncGhosts() {
    val now = System.currentTimeMillis()
    update {
        it.copy(
            ghostBeacons = transport.ghosts.enabled,
            ghostNodeCount = transport.ghosts.count,
            ghostNodes = transport.ghosts.snapshot().map { b -> GhostNodeState(b.callsign, ageSeconds = (now - b.spawnedAtMillis) / 1000) },
        )
    }
}

internal fun PulsarViewModel.setGhostBeaconsBody(on: Boolean) {
    transport.setGhostBeacons(on, _state.value.ghostNodeCount)
    syncGhosts()
}

internal fun PulsarViewModel.tickGhostBeaconsBody() {
    transport.tickGhostBeacons()
    syncGhosts()
}

/** 경로의 홉마다 키를 두고 봉인한 뒤 한 겹씩 벗겨 경로를 확인한다. */
internal fun PulsarViewModel.onionTestBody() {
    val route = _state.value.onionRoute.map { OnionRouter.Hop(it, HybridCryptoEngine.randomBytes(32)) }
    var blob = OnionRouter.wrap("onion".toByteArray(), route)
    val path = mutableListOf<String>()
    for (hop in route) {
        val peeled = OnionRouter.peel(blob, hop.key) ?: break
        path += hop.name
        blob = peeled.payload
        if (peeled.terminal) break
    }
    log("양파 경로 ${path.joinToString(" → ")} · ${if (path.size == route.size) "${route.size}겹 통과" else "실패"}")
}

internal fun PulsarViewModel.setOnionBody(on: Boolean) = update { it.copy(onionEnabled = on) }

/** 이 기기의 SOCKS 포트(Orbot 9050, Tor Browser 9150)를 찾고 다리를 연다. */
internal fun PulsarViewModel.connectTorBody() {
    viewModelScope.launch {
        val found = withContext(Dispatchers.IO) { TorProxyDetector.detect() }
        val s = withContext(Dispatchers.IO) { torBridge.connect() }
        update {
            it.copy(tor = TorState(
                enabled = true, mode = s.mode.name, onionAddress = s.onionAddress,
                socksPort = if (found.available) found.port else s.socksPort, realTor = found.available,
                relayedPackets = s.relayedPackets, queuedPackets = s.queuedPackets, lastError = found.label,
            ))
        }
    }
}

internal fun PulsarViewModel.disconnectTorBody() {
    torBridge.disconnect()
    update { it.copy(tor = it.tor.copy(enabled = false, mode = "OFF")) }
}

// ── Sphinx 혼합 송신 ───────────────────────────────────────────
internal fun newSphinxEngine(route: List<String>) = SphinxEngine(route.map { SphinxHop(it, HybridCryptoEngine.randomBytes(32)) })

/** 켜면 Poisson 간격으로 같은 크기 패킷을 이웃에게 보내고, 매번 syncSphinxEmission 으로 상태에 옮긴다. */
internal fun PulsarViewModel.toggleSphinxBody() {
    if (sphinxEngine.running) {
        sphinxEngine.stop()
        sphinxJob?.cancel()
        update { it.copy(sphinx = it.sphinx.copy(running = false)) }
        return
    }
    sphinxEngine.start()
    sphinxJob = viewModelScope.launch {
        while (sphinxEngine.running) {
            val emission = sphinxEngine.next()
            runCatching { transport.broadcast(emission.packet.bytes) }
            syncSphinxEmission(this@toggleSphinxBody, emission)
            delay(emission.intervalMillis)
        }
    }
}

// ── 전용 릴레이 설정 ────────────────────────────────────────────
/** 양식의 값을 RelayProSettings 의 규칙으로 정리한다. https 가 아닌 릴레이 주소는 거부(false). */
internal fun PulsarViewModel.saveProRelayBody(
    relayBase: String, token: String, stunHost: String, turnHost: String, exclusive: Boolean,
): Boolean {
    if (relayBase.isNotBlank() && RelayProSettings.normalizeBaseUrl(relayBase) == null) {
        log("릴레이 주소 거부 · https 주소만 쓸 수 있습니다")
        return false
    }
    val cur = _state.value.proRelay
    val s = RelayProSettings.sanitize(
        relayBase, token, stunHost, cur.stunPort.toString(), turnHost, cur.turnPort.toString(), cur.turnUser, cur.turnSecret, exclusive,
    )
    RelayProStore.save(app, s)
    relay.applySettings(s)
    ice.applyProSettings(s)
    update { it.copy(proRelay = s, globalRelay = it.globalRelay.copy(relayBaseUrl = relay.relayBaseUrl())) }
    log("릴레이 설정 저장 · ${s.relayHostLabel}")
    return true
}
