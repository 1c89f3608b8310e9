package com.belretra.pulsar

import com.belretra.pulsar.core.KeyChangeState
import com.belretra.pulsar.crypto.PeerKeyChangeGuard
import com.belretra.pulsar.crypto.SignatureVerifier
import com.belretra.pulsar.ghost.GhostPolicy
import com.belretra.pulsar.ghost.GhostProtocolEngine
import com.belretra.pulsar.ghost.IntentPolicyCompiler
import com.belretra.pulsar.ghost.PolicySeal
import com.belretra.pulsar.ghost.PolicyValidator
import com.belretra.pulsar.ghost.badgeLabel
import com.belretra.pulsar.mesh.PeerWire

/*
 * 방 정책: 프리셋·말로 쓴 정책을 적용하고 기기 키로 봉인하며, 바뀐 정책을 상대에게 보낸다.
 * 상대의 정책은 PolicyValidator 로 겹치고 다운그레이드는 거절한다. 상대 서명 키의 지문이 바뀌면
 * 재확인 전까지 전송을 잠근다(정책이 상호 확인을 요구할 때).
 */

private val policyDecoder: (ByteArray, String) -> PeerWire.PolicySync? = PeerWireDecodePolicyWithSender(PeerWire)

/** [roomId]의 정책을 바꾸고 봉인한다. 내가 바꾼 것이면 상대에게도 보낸다. */
internal fun PulsarViewModel.setRoomPolicyBody(roomId: String, policy: GhostPolicy, fromPeer: Boolean) {
    repository.setRoomPolicy(roomId, policy)
    val sealed = policySeal.sign(roomId, policy)
    update {
        it.copy(
            roomPolicies = it.roomPolicies + (roomId to policy),
            policyIntegrity = if (sealed) "정책 봉인 · ${policy.badgeLabel()} · ${PolicyValidator.hash(policy).take(12)}" else "정책 봉인 실패 · 서명 키 없음",
        )
    }
    log("정책 ${if (fromPeer) "수신" else "변경"} · ${policy.badgeLabel()}")
    if (fromPeer) return
    val code = rooms.firstOrNull { it.id == roomId }?.inviteCode ?: return
    val wire = PeerWire.encodePolicy(code, PolicyValidator.encode(policy)) ?: return
    runCatching { transport.broadcast(wire) }
    if (GhostProtocolEngine.shouldPublish(policy)) relayPublish(code, wire, true)
}

/** 말로 쓴 정책을 컴파일해 적용하고 봉인을 검증한다. */
internal fun PulsarViewModel.applyIntentPolicyBody(roomId: String, text: String): PolicySeal.Result {
    val compiled = IntentPolicyCompiler.compile(text)
    setRoomPolicy(roomId, compiled.policy)
    if (compiled.burnSeconds > 0) setBurnSeconds(compiled.burnSeconds)
    val seal = policySeal.verify(roomId, compiled.policy)
    update { it.copy(policyIntegrity = seal.note) }
    return seal.copy(note = "${compiled.summaryLine} · ${seal.note}")
}

/** 상대가 보낸 정책: 지금 정책과 겹쳐 더 엄격한 쪽만 받아들이고, 다운그레이드는 거절한다. */
internal fun PulsarViewModel.ingestPolicy(bytes: ByteArray, codes: List<String>) {
    val sync = codes.firstNotNullOfOrNull { policyDecoder(bytes, it) } ?: return
    val room = rooms.firstOrNull { sameCode(it.inviteCode, sync.code) } ?: return
    val incoming = PolicyValidator.decode(sync.payload) ?: return
    val local = _state.value.policyFor(room.id)
    val result = PolicyValidator.negotiate(local, incoming)
    if (!result.accepted) {
        appendPolicyNotice(room, "🛡️ 상대 정책 거절 · ${result.detail}")
        return
    }
    if (result.effective != local) setRoomPolicyBody(room.id, result.effective, fromPeer = true)
}

/** 이 기기의 메시지 서명 키 — 처음 한 번 만들어 저장한다. */
internal fun PulsarViewModel.loadSigner(): SignatureVerifier.KeyPair {
    val pub = prefs.getString(KEY_SIGN_PUBLIC, null)?.let { android.util.Base64.decode(it, android.util.Base64.NO_WRAP) }
    val priv = prefs.getString(KEY_SIGN_PRIVATE, null)?.let { android.util.Base64.decode(it, android.util.Base64.NO_WRAP) }
    if (pub != null && priv != null) return SignatureVerifier.KeyPair(pub, priv)
    return SignatureVerifier.generate().also { pair ->
        prefs.edit()
            .putString(KEY_SIGN_PUBLIC, android.util.Base64.encodeToString(pair.publicKey, android.util.Base64.NO_WRAP))
            .putString(KEY_SIGN_PRIVATE, android.util.Base64.encodeToString(pair.privateKey, android.util.Base64.NO_WRAP))
            .apply()
    }
}

private const val KEY_SIGN_PUBLIC = "message_sign_public"
private const val KEY_SIGN_PRIVATE = "message_sign_private"

/** 받은 메시지의 서명 키 지문을 방의 지킴이에 보인다. */
internal fun PulsarViewModel.observePeerKey(roomId: String, publicKey: ByteArray) {
    val guard = keyGuards.getOrPut(roomId) { PeerKeyChangeGuard() }
    guard.observe(SignatureVerifier.fingerprint(publicKey))
    syncKeyChange(guard)
}

/** 상대 지문을 (다시) 확인한다 — 바뀐 키면 새 키를 확인된 것으로 받아들이고, 옛 기기의 페어 세션 대신 새 핸드셰이크를 연다. */
internal fun PulsarViewModel.confirmPeerFingerprintBody(roomId: String) {
    val guard = keyGuards.getOrPut(roomId) { PeerKeyChangeGuard() }
    val changed = guard.changed()
    if (guard.currentFingerprint.isNotEmpty()) guard.recheck(true)
    syncKeyChange(guard)
    log(guard.lastEvent)
    if (!changed) return
    // The next message must reach the device that now holds the code, not the one the old session was made with.
    val code = rooms.firstOrNull { it.id == roomId }?.inviteCode ?: return
    pmsg2.forget(code)
    pmsg2.beginInit(code)?.let { init -> runCatching { transport.broadcast(init) }; relayPublish(code, init, true) }
}

/** 송신 판정에 쓰는 상대 신원: 확인된 지문이 있고 바뀌지 않았는가. */
internal fun PulsarViewModel.peerIdentity(roomId: String): GhostProtocolEngine.PeerIdentity {
    val guard = keyGuards[roomId] ?: return GhostProtocolEngine.PeerIdentity()
    return GhostProtocolEngine.PeerIdentity(verified = guard.confirmedFingerprint.isNotEmpty() && !guard.changed(), changed = guard.changed(), fingerprint = guard.currentFingerprint)
}

private fun PulsarViewModel.syncKeyChange(guard: PeerKeyChangeGuard) = update {
    it.copy(keyChange = KeyChangeState(
        confirmedFingerprint = guard.confirmedFingerprint, currentFingerprint = guard.currentFingerprint,
        changed = guard.changed(), changes = guard.changes, blocks = guard.blocks,
        rechecks = guard.rechecks, passes = guard.recheckPasses, pendingText = guard.pendingText, log = guard.lastEvent,
    ))
}
