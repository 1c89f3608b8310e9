/*
 * Connects the security tab's actions to engines held by the view model (transport, passport, MLS,
 * dead drops, cover and chaff senders, Tor bridge, Sphinx, binding, trust, live badge, OTP, place
 * key). Each action calls its engine, then a sync helper copies that engine's counters and last
 * result into PulsarState through update. The view model's fields carry state between calls:
 * spaceItems, the Shamir secret, drop aliases and fetched shares, and the cover, chaff and Sphinx
 * jobs. Some steps must run in order: split before combine, bind before check, and a room must be
 * open for epoch envelopes, binding and badges.
 */
package com.belretra.pulsar

import androidx.lifecycle.viewModelScope
import com.belretra.pulsar.advanced.ChaffTrafficEngine
import com.belretra.pulsar.core.BindingChannelState
import com.belretra.pulsar.core.BindingState
import com.belretra.pulsar.core.DeadDropItem
import com.belretra.pulsar.core.DeadDropState
import com.belretra.pulsar.core.EphemeralIdentityState
import com.belretra.pulsar.core.LiveBadgeState
import com.belretra.pulsar.core.OtpState
import com.belretra.pulsar.core.PlaceKeyState
import com.belretra.pulsar.core.RoomKeyState
import com.belretra.pulsar.core.SecurityBadgeState
import com.belretra.pulsar.core.TrustGraphState
import com.belretra.pulsar.core.TrustPeerState
import com.belretra.pulsar.ghost.PolicyValidator
import com.belretra.pulsar.identity.CrossChannelIdentityBinding
import com.belretra.pulsar.identity.SessionContext
import com.belretra.pulsar.mesh.PeerWire
import com.belretra.pulsar.core.GhostNodeState
import com.belretra.pulsar.core.SpaceItemState
import com.belretra.pulsar.core.SphinxEngine
import com.belretra.pulsar.core.SphinxHop
import com.belretra.pulsar.core.TorState
import com.belretra.pulsar.crypto.CryptoPassport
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
    // One timestamp is read, so the remaining seconds are computed against a single instant; the
    // interval is shown in whole seconds, for example 600000 ms → 600.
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
    // Rotation happens first and the sync follows, so the log line below reads the new code from
    // state rather than the old one.
    transport.rotateIdentityNow()
    syncIdentity()
    log("유령 ID 회전 · ${_state.value.identity.code}")
}

/**
 * The defaults reuse the wire and signature already in state, so verify and tamper calls keep the
 * last issued passport on screen; only issuing passes new values. deviceId comes from state, so
 * syncIdentity must have run first.
 */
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
    // The wire that registerExport returns is stored, so verifyPassportBody can check it later.
    syncPassport(passportEngine.registerExport(passport), passport.signatureShort)
}

internal fun PulsarViewModel.verifyPassportBody() {
    val wire = _state.value.passport.wire
    // No passport has been issued yet, so nothing is verified and no counter changes.
    if (wire.isBlank()) return
    passportEngine.verifyWire(wire)
    syncPassport()
}

internal fun PulsarViewModel.tamperPassportBody() {
    // The tamper test's outcome reaches the screen only through the engine's counters and
    // lastResult, which syncPassport reads.
    passportEngine.tamperTest(transport.identity.current().callsign)
    syncPassport()
}

internal fun PulsarViewModel.exportIdentityCardBody() {
    // The card is built for the current callsign and signed with the view model's signer; the
    // export count is read after issuing.
    val card = portableIdentity.issue(transport.identity.current().callsign, signer)
    update {
        it.copy(portableIdentity = it.portableIdentity.copy(
            card = card.json, deviceId = card.deviceId, fingerprint = card.fingerprint, issuedAtMillis = card.issuedAtMillis,
            exports = portableIdentity.exports, lastResult = portableIdentity.preview(card),
        ))
    }
}

internal fun PulsarViewModel.importIdentityCardBody(json: String) {
    // r.ok chooses the line: an accepted card shows its device and fingerprint, a rejected one
    // shows its code.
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
    // The items are copied once, so the verification count and the displayed list describe the
    // same items; an item the current key cannot open is flagged as failed. spaceVerifies goes up
    // on every sync, including a refused exclusion.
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
    // With no open room, or a room without an invite code, no envelope is sent and the log line
    // reads 0.
    val room = _state.value.activeRoom ?: return 0
    val code = room.inviteCode ?: return 0
    // This runs after addMember or removeMember, so the secret exported here belongs to the new
    // epoch.
    val (epoch, secret) = mls.exportEpochSecret()
    var sent = 0
    // The device's own member is skipped. A member whose envelope cannot be sealed is skipped
    // without being counted; a sealed envelope is counted whether or not the broadcast succeeds.
    mls.memberIds().filter { it != "me" }.forEach { id ->
        val wire = GroupKeyEnvelope.seal(code, room.id.take(32), epoch, secret, id) ?: return@forEach
        runCatching { transport.broadcast(wire) }
        sent++
    }
    return sent
}

internal fun PulsarViewModel.mlsAddMemberBody() {
    // The number in the new name counts current and removed members; for example, 3 current and 1
    // removed gives "노드-4".
    val epoch = mls.addMember("노드-${mls.currentMembers.size + mls.removedMembers.size}")
    syncMls("멤버 추가 · 에포크 $epoch · 봉투 ${sendEpoch()}개")
}

internal fun PulsarViewModel.mlsExcludeBody(memberId: String) {
    // removeMember returns null when it refuses, and only the refusal line is shown; no envelopes
    // are sent.
    val epoch = mls.removeMember(memberId) ?: return syncMls("제외 불가 · $memberId")
    // sendEpoch runs after the removal, so the removed member is no longer among the recipients.
    syncMls("멤버 제외 · 에포크 $epoch · 제외자 열람 ${if (mls.excludedCanOpen(memberId)) "가능" else "불가"} · 봉투 ${sendEpoch()}개")
}

internal fun PulsarViewModel.mlsSealItemBody() {
    // The item is sealed under the current epoch and numbered one past the list size.
    spaceItems += mls.seal("항목 ${spaceItems.size + 1}")
    syncMls("항목 봉인 · 에포크 ${mls.epoch}")
}

// ── 샤미르 분할 ───────────────────────────────────────────────
/** 그룹 키를 임계값 조각으로 나눠 조각마다 사서함(DeadDropRelay)에 봉인해 둔다. */
internal fun PulsarViewModel.shamirSplitBody() {
    // A new random 16-byte group key replaces the old one. Clearing the fetched shares keeps
    // shares of an earlier key out of the next combine.
    val secret = HybridCryptoEngine.randomBytes(16)
    shamirSecret = secret
    shamirFetched.clear()
    // Five shares are made with the threshold from state. Each share is hex-encoded, dropped under
    // shamirPass, and its index is mapped to the returned drop alias.
    shamirDrops = ShamirSecretSharing.split(secret, _state.value.shamirThreshold, 5)
        .associate { s -> s.index to deadDrops.drop(MlsGroupSpace.hex(s.value).toByteArray(), shamirPass()).alias }
    update {
        it.copy(
            shamirShares = shamirDrops.map { (i, alias) -> "#$i $alias" },
            shamirSelected = emptySet(),
            shamirResult = "5조각 분할 · 그룹 키 ${HybridCryptoEngine.fingerprint(secret, 2)}",
        )
    }
    syncDeadDrop()
}

/**
 * The pass is derived from the current secret, so it changes with every split.
 */
private fun PulsarViewModel.shamirPass() = HybridCryptoEngine.fingerprint(shamirSecret + "drop".toByteArray(), 2)

/**
 * shamirResult is carried into DeadDropState, so the split and combine outcome also appears with
 * the drop list.
 */
private fun PulsarViewModel.syncDeadDrop() = update {
    it.copy(deadDrop = DeadDropState(
        deadDrops.pending().map { d -> DeadDropItem(d.id, d.alias, d.sizeBytes, d.remainingLabel()) },
        deadDrops.sentCount, deadDrops.fetchedCount, deadDrops.lastId, it.shamirResult,
    ))
}

internal fun PulsarViewModel.shamirToggleBody(index: Int) = update {
    // A tap adds the index if it is absent and removes it if present.
    it.copy(shamirSelected = if (index in it.shamirSelected) it.shamirSelected - index else it.shamirSelected + index)
}

/** 고른 조각을 사서함에서 꺼내(한 번 꺼낸 것은 보관) 합친다; 임계값보다 적으면 다른 키가 나온다. */
internal fun PulsarViewModel.shamirCombineBody() {
    val selected = _state.value.shamirSelected
    // Only shares not yet fetched are fetched again. A missing alias or a failed fetch leaves that
    // index out, so picked can be smaller than selected.
    selected.filter { it !in shamirFetched }.forEach { i ->
        val alias = shamirDrops[i] ?: return@forEach
        deadDrops.fetch(alias, shamirPass())?.let { shamirFetched[i] = ShamirSecretSharing.Share(i, CryptoPassport.hexBytes(it.toString(Charsets.UTF_8))) }
    }
    val picked = selected.mapNotNull { shamirFetched[it] }
    // With no share in hand there is nothing to combine, and state is left unchanged.
    if (picked.isEmpty()) return
    val restored = ShamirSecretSharing.combine(picked)
    // The result is compared with the kept secret. For example, with a threshold of 3 and 2 shares
    // picked, combine returns other bytes and the line reads "2/3조각 · 복원 실패".
    val ok = restored.contentEquals(shamirSecret)
    update {
        it.copy(shamirResult = if (ok) "${picked.size}조각 · 복원 성공 · ${HybridCryptoEngine.fingerprint(restored, 2)}"
        else "${picked.size}/${it.shamirThreshold}조각 · 복원 실패")
    }
    syncDeadDrop()
}

// ── 트래픽 은닉 ───────────────────────────────────────────────
/** 연결된 이웃에게 위장 페이로드를 전력 모드의 무작위 간격으로 보낸다. */
internal fun PulsarViewModel.setCoverTrafficBody(on: Boolean) {
    // Any running loop is cancelled first, so turning it on twice never leaves two senders
    // running.
    coverJob?.cancel()
    coverJob = null
    update { it.copy(coverTraffic = on) }
    if (!on) return
    coverJob = viewModelScope.launch {
        // The loop runs until the job is cancelled. A failed broadcast is swallowed so sending
        // goes on, and the delay reads powerMode each round, so a mode change applies from the
        // next interval.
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
    // As with cover traffic, the old chaff job is cancelled before any new one starts.
    chaffJob?.cancel()
    chaffJob = null
    update { it.copy(v7ChaffEnabled = on) }
    if (!on) return
    chaffJob = viewModelScope.launch {
        while (true) {
            runCatching { transport.broadcast(ChaffTrafficEngine.frame()) }
            chaff.onSent()
            update { it.copy(v7ChaffSent = chaff.stats().sent) }
            syncStripping()
            delay(ChaffTrafficEngine.nextIntervalMillis())
        }
    }
}

internal fun PulsarViewModel.noteChaffReceived(bytes: ByteArray) {
    // onReceived decides whether the bytes were chaff; only then is the received count copied.
    if (chaff.onReceived(bytes)) update { it.copy(v7ChaffReceived = chaff.stats().received) }
}

internal fun PulsarViewModel.syncStripping() = update {
    it.copy(strippedPackets = transport.strippedPackets, paddedBytes = transport.paddedBytes)
}

internal fun PulsarViewModel.syncGhosts() {
    // Ages are whole seconds since each beacon was spawned; for example, 90500 ms → 90.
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
    // The beacon count is taken from the count already in state.
    transport.setGhostBeacons(on, _state.value.ghostNodeCount)
    syncGhosts()
}

internal fun PulsarViewModel.tickGhostBeaconsBody() {
    transport.tickGhostBeacons()
    syncGhosts()
}

/** 경로의 홉마다 키를 두고 봉인한 뒤 한 겹씩 벗겨 경로를 확인한다. */
internal fun PulsarViewModel.onionTestBody() {
    // Every test uses fresh random 32-byte keys for each hop, so each test builds a new onion.
    val route = _state.value.onionRoute.map { OnionRouter.Hop(it, HybridCryptoEngine.randomBytes(32)) }
    var blob = OnionRouter.wrap("onion".toByteArray(), route)
    val path = mutableListOf<String>()
    for (hop in route) {
        // A layer that fails to peel stops the walk. The path is then shorter than the route, and
        // the log reads "실패".
        val peeled = OnionRouter.peel(blob, hop.key) ?: break
        path += hop.name
        blob = peeled.payload
        // A terminal layer reached before the last hop also ends the walk with a short path, which
        // counts as a failure.
        if (peeled.terminal) break
    }
    log("양파 경로 ${path.joinToString(" → ")} · ${if (path.size == route.size) "${route.size}겹 통과" else "실패"}")
}

internal fun PulsarViewModel.setOnionBody(on: Boolean) = update { it.copy(onionEnabled = on) }

/** 이 기기의 SOCKS 포트(Orbot 9050, Tor Browser 9150)를 찾고 다리를 연다. */
internal fun PulsarViewModel.connectTorBody() {
    viewModelScope.launch {
        // Detection and connection run on the IO dispatcher. The detected SOCKS port is shown when
        // found, otherwise the bridge's own port, and realTor records which one it is.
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
    // Only enabled and mode change; the other Tor fields keep their last values.
    torBridge.disconnect()
    update { it.copy(tor = it.tor.copy(enabled = false, mode = "OFF")) }
}

// ── Sphinx 혼합 송신 ───────────────────────────────────────────
internal fun newSphinxEngine(route: List<String>) = SphinxEngine(route.map { SphinxHop(it, HybridCryptoEngine.randomBytes(32)) })

/** 켜면 Poisson 간격으로 같은 크기 패킷을 이웃에게 보내고, 매번 syncSphinxEmission 으로 상태에 옮긴다. */
internal fun PulsarViewModel.toggleSphinxBody() {
    // A running engine is stopped and its job cancelled; otherwise a new sending loop starts.
    if (sphinxEngine.running) {
        sphinxEngine.stop()
        sphinxJob?.cancel()
        update { it.copy(sphinx = it.sphinx.copy(running = false)) }
        return
    }
    sphinxEngine.start()
    sphinxJob = viewModelScope.launch {
        // The loop checks running on each round, so stop ends it even before the cancel; each
        // packet's own interval sets the next delay.
        while (sphinxEngine.running) {
            val emission = sphinxEngine.next()
            runCatching { transport.broadcast(emission.packet.bytes) }
            syncSphinxEmission(this@toggleSphinxBody, emission)
            syncStripping()
            delay(emission.intervalMillis)
        }
    }
}

// ── 전용 릴레이 설정 ────────────────────────────────────────────
/** 양식의 값을 RelayProSettings 의 규칙으로 정리한다. https 가 아닌 릴레이 주소는 거부(false). */
internal fun PulsarViewModel.saveProRelayBody(
    relayBase: String, token: String, stunHost: String, turnHost: String, exclusive: Boolean,
): Boolean {
    // A blank address is accepted as no relay; a non-blank address must normalize, or nothing is
    // saved.
    if (relayBase.isNotBlank() && RelayProSettings.normalizeBaseUrl(relayBase) == null) {
        log("릴레이 주소 거부 · https 주소만 쓸 수 있습니다")
        return false
    }
    val cur = _state.value.proRelay
    // The ports and TURN credentials come from the current state; only the fields in the form
    // replace values.
    val s = RelayProSettings.sanitize(
        relayBase, token, stunHost, cur.stunPort.toString(), turnHost, cur.turnPort.toString(), cur.turnUser, cur.turnSecret, exclusive,
    )
    // The settings are saved, then applied to the relay and the ICE path; the state reads the base
    // URL back from relay afterwards.
    RelayProStore.save(app, s)
    relay.applySettings(s)
    icePath.applyProSettings(s)
    update { it.copy(proRelay = s, globalRelay = it.globalRelay.copy(relayBaseUrl = relay.relayBaseUrl())) }
    log("릴레이 설정 저장 · ${s.relayHostLabel}")
    return true
}

// ── 채널 결속 · 신뢰 그래프 · 라이브 배지 ─────────────────────────
/** 열린 방의 세션 맥락: 여권 지문(신원), 방, 방 정책 해시, MLS 에포크. */
private fun PulsarViewModel.sessionContext(): SessionContext? {
    // With no open room there is no context, and the callers fall back to summaries or empty
    // values.
    val room = _state.value.activeRoom ?: return null
    return SessionContext(passportEngine.fingerprint, room.id, PolicyValidator.hash(_state.value.policyFor(room.id)), mls.epoch.toLong())
}

private fun PulsarViewModel.syncBinding(line: String) {
    val b = binding.bound
    update {
        it.copy(binding = BindingState(
            active = b != null, identity = b?.identityLabel.orEmpty(), sessionShort = b?.sessionShort.orEmpty(),
            policyHash = b?.policyHash?.take(12).orEmpty(), keyEpoch = b?.keyEpoch ?: 0L,
            channels = binding.channelStates().map { c -> BindingChannelState(c.channel.name, c.channel.label, c.bound, c.code) },
            checks = binding.checks, matches = binding.matches, mismatches = binding.mismatches, lastResult = line,
        ))
    }
}

internal fun PulsarViewModel.bindChannelsBody() {
    // Without an open room nothing is bound; the current summary is shown instead.
    val ctx = sessionContext() ?: return syncBinding(binding.summary())
    binding.bind(ctx)
    checkChannelsBody()
}

/** 채널마다 지금의 맥락을 기준과 대조한다(에포크가 돌면 EPOCH_MISMATCH). */
internal fun PulsarViewModel.checkChannelsBody() {
    val ctx = sessionContext()
    // Every channel is checked. With no open room, each one is verified against empty values and a
    // zero epoch.
    val results = CrossChannelIdentityBinding.Channel.entries.map { ch ->
        if (ctx == null) binding.verify(ch, "", "", "", 0L) else binding.verify(ch, ctx)
    }
    val bad = results.firstOrNull { !it.ok }
    // The first failing channel's status code and detail become the line; if all pass, the binding
    // summary is shown.
    syncBinding(if (bad == null) binding.summary() else "${bad.statusCode} · ${(bad as CrossChannelIdentityBinding.Result.Mismatch).detail}")
}

private fun PulsarViewModel.syncTrust() {
    update {
        it.copy(trust = TrustGraphState(
            peers = trust.summaries().map { s ->
                TrustPeerState(s.code, s.status.label, s.trusted, s.currentFingerprint, s.verifiedFingerprint, s.verifiedAtMillis, s.deviceCount)
            },
            verified = trust.verifications, changed = trust.changes, revoked = trust.revocations, observations = trust.observations,
            log = trust.events(limit = 1).firstOrNull()?.let { e -> "${e.code} · ${e.status.label} · ${e.note}" } ?: it.trust.log,
        ))
    }
}

/** 방마다 상대 서명 키 지킴이가 본 지문을 신뢰 그래프에 옮긴다. */
internal fun PulsarViewModel.refreshTrustBody() {
    // Only rooms that have both an invite code and a key guard feed the trust graph.
    rooms.forEach { room -> val code = room.inviteCode; val guard = keyGuards[room.id]; if (code != null && guard != null) trust.syncFromGuard(code, guard) }
    syncTrust()
}

internal fun PulsarViewModel.verifyTrustBody() {
    // With no open room or no invite code, nothing is verified and the trust view is only
    // refreshed.
    _state.value.activeRoom?.inviteCode?.let { trust.verify(it) }
    syncTrust()
}

private fun PulsarViewModel.syncLiveBadge(rolling: String, line: String) = update {
    it.copy(liveBadge = LiveBadgeState(liveBadge.signed, liveBadge.enclaveLabel, rolling, liveBadge.signed, liveBadge.rejects, liveBadge.lastCode, line))
}

/** 지금 신원의 해시에 배지를 붙이고 곧바로 검증한다. */
internal fun PulsarViewModel.signLiveBadgeBody() {
    val badge = liveBadge.sign(HybridCryptoEngine.fingerprint(transport.identity.current().code.toByteArray(), 2))
    // The new badge is verified straight away, and that result's code goes into the line.
    val r = liveBadge.verify(badge)
    syncLiveBadge(badge.rollingCode, "배지 #${badge.seq} · ${r.code}")
    // The open room's badges: its code encrypts, the trust graph's word on the peer, its policy.
    val room = _state.value.activeRoom ?: return
    val code = room.inviteCode.orEmpty()
    update {
        it.copy(securityBadges = SecurityBadgeState(
            roomId = room.id, encryptionActive = code.isNotEmpty(), identityVerified = trust.isTrusted(code),
            identityLevel = trust.statusOf(code).name, policyActive = room.id in it.roomPolicies, evidence = "${r.code} · ${badge.rollingCode}",
        ))
    }
}

internal fun PulsarViewModel.replayLiveBadgeBody() {
    // The replay result replaces only the line; the rolling code already in state stays.
    val r = liveBadge.replayTest()
    syncLiveBadge(_state.value.liveBadge.rollingCode, "재전송 배지 · ${r.code}")
}

// ── OTP · 장소 키 · 방 격리 · 에어갭 ───────────────────────────────
private fun PulsarViewModel.syncOtp(line: String) = update {
    it.copy(otp = OtpState(otpMixer.padCount(), otpMixer.availableBytes(), otpMixer.sealedCount, otpMixer.openedCount, true, line))
}

internal fun PulsarViewModel.generatePadBody() {
    val pad = otpMixer.generate()
    syncOtp("패드 ${pad.id} · ${pad.size}B")
}

/** 미사용 패드로 봉인하고 한 번 열고, 같은 봉인을 다시 열어 본다(두 번째는 거부). */
internal fun PulsarViewModel.otpRoundTripBody() {
    // seal returns null when no unused pad is left, and only that is reported.
    val sealed = otpMixer.seal("OTP".toByteArray()) ?: return syncOtp("남은 패드 없음")
    val first = otpMixer.open(sealed)
    // The same sealed message is opened a second time; a null result shows as "거부", any bytes as
    // "허용".
    val second = otpMixer.open(sealed)
    syncOtp("봉인 ${sealed.padId} · 개봉 ${first?.toString(Charsets.UTF_8) ?: "실패"} · 재개봉 ${if (second == null) "거부" else "허용"}")
}

/** 자기장·기압을 읽어 열린 방의 장소 키를 만들고, 읽은 값을 엔트로피 풀에 넣는다. */
internal fun PulsarViewModel.capturePlaceBody() {
    placeKey.start()
    val r = placeKey.snapshot()
    entropy.feed(r.magneticMicroTesla)
    entropy.feed(r.pressureHpa)
    // The salt is the open room's invite code. With no room it is empty, which the state records
    // as an unsalted key.
    val salt = (_state.value.activeRoom?.inviteCode ?: "").toByteArray()
    val key = placeKey.deriveKey(r, salt)
    update {
        it.copy(place = PlaceKeyState(r.magneticMicroTesla, r.pressureHpa, r.altitudeMeters, placeKey.fingerprint(key), salt.isNotEmpty(), r.sensorBacked, r.capturedAtMillis))
    }
    log("장소 키 · 엔트로피 ${entropy.samples}샘플 · ${entropy.fingerprint()}")
}

/** 방마다 코드에서 유도한 키의 지문을 대조한다: 모두 다르면 통과. */
internal fun PulsarViewModel.checkIsolationBody() {
    // Rooms without an invite code derive no key and are left out of the check.
    val keys = rooms.mapNotNull { room -> room.inviteCode?.let { RoomKeyState(room.id, room.name, HybridCryptoEngine.fingerprint(PeerWire.key(it), 2)) } }
    // Fingerprints are grouped, and the names in the first group with more than one room form the
    // breach; for example, rooms A and B sharing a key give "A, B".
    val breached = keys.groupBy { it.fingerprint }.values.firstOrNull { it.size > 1 }?.joinToString { it.name }.orEmpty()
    update {
        val iso = it.isolation
        it.copy(isolation = iso.copy(
            rooms = keys, breached = breached, checks = iso.checks + 1, passes = iso.passes + if (breached.isEmpty()) 1 else 0,
            log = if (breached.isEmpty()) "방 ${keys.size}개 · 키 모두 다름" else "키 겹침 · $breached",
        ))
    }
}

internal fun PulsarViewModel.setParanoidAirGapBody(on: Boolean) {
    // The feed takes the flag at once, and refresh and toggle apply it again from state before
    // they use the feed.
    disasterFeed.applyParanoid(on)
    update { it.copy(paranoidAirGap = on) }
}
