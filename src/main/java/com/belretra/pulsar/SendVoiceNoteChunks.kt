/*
 * Encrypts a voice note into file chunks with a key derived from the conversation code and adds
 * the voice message to the room. It then broadcasts each chunk on the transport and, when the
 * relay is live, also publishes it there, yielding periodically.
 */
package com.belretra.pulsar

import android.util.Log
import com.belretra.pulsar.core.FileTransferManager
import com.belretra.pulsar.core.Room
import com.belretra.pulsar.core.VoiceNoteCodec
import com.belretra.pulsar.ghost.GhostProtocolEngine
import com.belretra.pulsar.mesh.PeerWire
import kotlinx.coroutines.yield

internal suspend fun sendVoiceNoteChunks(
    code: String,
    bytes: ByteArray,
    fileName: String,
    model: PulsarViewModel,
    room: Room,
    plan: GhostProtocolEngine.SendPlan,
    decoded: VoiceNoteCodec.Payload,
    wireKind: String,
    relayLive: Boolean
) {
    runCatching {
        val dek = PeerWire.fileDekKey(code)
        val encrypted = try {
            FileTransferManager.splitEncrypted(
                bytes,
                fileName,
                "audio/x-pulsar-voice",
                dek
            )
        } finally {
            // Zeroes the key bytes whether splitting returns or throws.
            dek.fill(0)
        }
        // A failed split shows a notice and returns before the message is appended or any chunk is
        // sent.
        if (encrypted == null) {
            model.log("🎙 음성 분할 실패 · 크기 확인 필요")
            model.appendPolicyNotice(
                room,
                "🎙 전송 취소 · 음성을 조각으로 나누지 못했습니다"
            )
            return@runCatching
        }
        model.appendVoiceMessage(
            room,
            plan,
            decoded,
            wireKind,
            "PFIL·VOICE"
        )
        model.log(
            "🎙 음성 송신 · 조각 ${encrypted.size}개 · ${bytes.size}B · ${VoiceNoteCodec.formatDuration(decoded.durationMillis)}"
        )
        var sent = 0
        for (packet in encrypted) {
            // A chunk that fails to encode ends the loop; for example, 10 chunks failing at the
            // fourth leave sent at 3, reported below as 3/10.
            val wire = PeerWire.encodeFileChunk(code, packet) ?: break
            // A broadcast error is swallowed, so the chunk still counts as sent.
            runCatching { model.transport.broadcast(wire) }
            if (relayLive) model.relayPublish(code, wire, true)
            sent++
            // let other coroutines run every 8 chunks
            if (sent % 8 == 0) yield()
        }
        if (sent < encrypted.size) {
            model.appendPolicyNotice(
                room,
                "🎙 음성 메시지 전송 중단 · $sent/${encrypted.size} 조각"
            )
            model.log("🎙 음성 메시지 송신 중단 · $sent/${encrypted.size}")
        }
    }.onFailure {
        Log.e("PulsarViewModel", "음성 메시지 조각 전송 실패", it)
        model.log(
            "🎙 음성 메시지 조각 전송 실패 · ${it.javaClass.simpleName}"
        )
    }
}
