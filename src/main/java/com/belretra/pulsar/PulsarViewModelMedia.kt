/*
 * Records and plays voice notes, sends files, hidden-text images and time capsules to the open
 * room, and takes in the matching frames and chunks from peers. Outgoing voice goes out as one
 * PVNT frame when the codec picks the frame transport, otherwise as encrypted file chunks. Files,
 * stego PNGs and capsules all pass through splitEncrypted and then sendUntilAcked. That loop polls
 * chunkAcks, which onChunkAck fills as receipts arrive. Incoming chunks are fed to reassembler and
 * acknowledged one by one. A complete payload becomes a capsule, voice or attachment message. All
 * UI state changes go through update on _state, and messages are looked up in messagesByRoom.
 */
package com.belretra.pulsar

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.belretra.pulsar.advanced.StegoImageCodec
import com.belretra.pulsar.advanced.TimeCapsuleMessage
import com.belretra.pulsar.core.StegoState
import java.io.ByteArrayOutputStream
import com.belretra.pulsar.core.Attachment
import com.belretra.pulsar.core.DeliveryReceipt
import com.belretra.pulsar.core.Direction
import com.belretra.pulsar.core.FileTransferManager
import com.belretra.pulsar.core.Message
import com.belretra.pulsar.core.Room
import com.belretra.pulsar.core.TransferResume
import com.belretra.pulsar.core.VoiceMask
import com.belretra.pulsar.core.VoiceNote
import com.belretra.pulsar.core.VoiceNoteCodec
import com.belretra.pulsar.core.VoiceNoteDraft
import com.belretra.pulsar.core.VoiceNoteGesture
import com.belretra.pulsar.crypto.FileDek
import com.belretra.pulsar.ghost.GhostProtocolEngine
import com.belretra.pulsar.mesh.ExifScrubber
import com.belretra.pulsar.mesh.PeerWire
import com.belretra.pulsar.ptt.VoiceNoteRecorder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

/*
 * 대화의 음성 메시지와 파일: 녹음 → ADPCM → PVNT 한 프레임(짧은 것) 또는 파일 조각(PFIL),
 * 파일 → EXIF 제거 → 파일별 열쇠로 봉인한 조각 → 상대의 조각 확인(chunk ack) → 빠진 조각만 다시.
 */

private val voiceNoteDecoder: (ByteArray, String) -> PeerWire.VoiceNoteFrame? = PeerWireDecodeVoiceNote(PeerWire)
/**
 * Both decoders take raw bytes plus one room code and return a frame or null. The ingest functions
 * call them once per known code and keep the first frame that comes back.
 */
private val fileChunkDecoder: (ByteArray, String) -> PeerWire.FileChunk? = PeerWireDecodeFileChunkWithSender(PeerWire)

/** 눌러 녹음 시작. 마이크 권한이 없으면 false(화면이 권한을 묻는다). */
internal fun PulsarViewModel.startVoiceNoteBody(): Boolean {
    // With no open room it returns false without showing any hint, so false does not always mean a
    // missing permission.
    if (_state.value.activeRoom == null) return false
    val mask = _state.value.voiceNoteMask
    // start is tried only when canRecord is true, because || short-circuits. Either failure shows
    // the permission hint and leaves the draft not recording.
    if (!voiceRecorder.canRecord() || !voiceRecorder.start(mask)) {
        showVoiceNoteHint(VoiceNoteGesture.permissionHint())
        return false
    }
    // A fresh VoiceNoteDraft replaces the old one, so cancelArmed, elapsed time and level from any
    // earlier attempt are dropped.
    update { it.copy(voiceNoteDraft = VoiceNoteDraft(recording = true, mask = mask, hint = VoiceNoteGesture.recordingHint())) }
    viewModelScope.launch {
        // The meter loop runs while both flags hold. Release clears draft.recording, and the
        // recorder stopping ends the loop too, so the loop does not outlive the recording.
        while (voiceRecorder.isRecording && _state.value.voiceNoteDraft.recording) {
            val snap = voiceRecorder.snapshot()
            update { it.copy(voiceNoteDraft = it.voiceNoteDraft.copy(elapsedMillis = snap.elapsedMillis, level = snap.level)) }
            // Polling every 100 ms gives roughly ten elapsed/level updates per second.
            delay(100L)
        }
    }
    return true
}

/** 녹음 중 손가락을 옆으로 민 거리(dp) — 왼쪽으로 충분히 밀면 뗄 때 취소된다. */
internal fun PulsarViewModel.dragVoiceNoteBody(dragDp: Float) {
    // armed is computed even when not recording, but the update below ignores it unless a
    // recording is in progress.
    val armed = VoiceNoteGesture.cancelArmed(dragDp)
    update {
        if (!it.voiceNoteDraft.recording) it
        else it.copy(voiceNoteDraft = it.voiceNoteDraft.copy(
            cancelArmed = armed, hint = if (armed) VoiceNoteGesture.cancelHint() else VoiceNoteGesture.recordingHint(),
        ))
    }
}

/** 뗐을 때: 취소 표시면 버리고, 아니면 길이를 보고 보낸다. */
internal fun PulsarViewModel.finishVoiceNoteRelease() {
    // The draft is read before it is cleared, so cancelArmed reflects the finger position at the
    // moment of release.
    val draft = _state.value.voiceNoteDraft
    if (!draft.recording) return
    // Clearing recording right away stops the meter loop, and makes a second release call return
    // early instead of finishing twice.
    update { it.copy(voiceNoteDraft = it.voiceNoteDraft.copy(recording = false, hint = "")) }
    viewModelScope.launch { finishVoiceNoteBody(draft.cancelArmed) }
}

internal fun PulsarViewModel.showVoiceNoteHintBody(text: String) {
    // Clearing recording and cancelArmed here means a hint shown mid-gesture also ends the
    // recording display.
    update { it.copy(voiceNoteDraft = it.voiceNoteDraft.copy(recording = false, cancelArmed = false, hint = text)) }
    hideVoiceNoteHintLater()
}

/** 녹음 표시를 내리고, 잠시 뒤 안내 문구도 지운다(그 사이 새 녹음이 시작됐으면 그대로 둔다). */
internal fun PulsarViewModel.hideVoiceNoteHintLaterBody() {
    update { it.copy(voiceNoteDraft = it.voiceNoteDraft.copy(recording = false, cancelArmed = false)) }
    viewModelScope.launch {
        delay(2_500L)
        // After 2.5 s the whole draft resets to an empty one that keeps the current mask, unless a
        // new recording has started by then.
        update { if (it.voiceNoteDraft.recording) it else it.copy(voiceNoteDraft = VoiceNoteDraft(mask = it.voiceNoteMask)) }
    }
}

/** 녹음본을 열린 방으로: ADPCM 이 한 프레임에 들면 PVNT, 아니면 파일 조각으로 보낸다. */
internal suspend fun PulsarViewModel.sendRecordedVoiceNoteBody(rec: VoiceNoteRecorder.Recorded) {
    val s = _state.value
    val room = s.activeRoom ?: return
    val code = room.inviteCode ?: return
    // The recording is encoded and then decoded again. The decoded payload tells which transport
    // the codec chose and supplies the duration and mask fields used on the wire. Any null along
    // the way aborts the send silently.
    val adpcm = encodeRecordedAdpcm(rec)
    val body = VoiceNoteCodec.encode(adpcm, rec.durationMillis, rec.mask) ?: return
    val decoded = VoiceNoteCodec.decode(body) ?: return
    val plan = sendPlanFor(room) ?: return
    // relayLive is computed up front, but only the chunked branch uses it.
    val relayLive = relayLive(room, plan)
    if (decoded.transport == VoiceNoteCodec.TRANSPORT_FRAME) {
        val wire = PeerWire.encodeVoiceNote(code, decoded.durationMillis, decoded.maskId, decoded.adpcm) ?: return
        // The local message is appended before sendByPlan is called, using the decoded payload
        // rather than the raw recording.
        appendVoiceMessage(room, plan, decoded, VoiceNoteCodec.TRANSPORT_FRAME, "PVNT·VOICE")
        sendByPlan(room, code, plan, wire)
    } else {
        // The chunked path sends the full encoded body, with a file name derived from the
        // duration, so the receiver can recognise it as a voice payload.
        sendVoiceNoteChunks(code, body, VoiceNoteCodec.fileName(decoded.durationMillis), this, room, plan, decoded, VoiceNoteCodec.TRANSPORT_CHUNKED, relayLive)
    }
}

/**
 * Expiry is now + burnSeconds × 1000, so burnSeconds 30 gives now + 30000. Zero or a negative
 * value gives expiresAtMillis 0. The waveform is rebuilt from the ADPCM each time.
 */
internal fun PulsarViewModel.voiceMessage(room: Room, direction: Direction, author: String, decoded: VoiceNoteCodec.Payload, wireKind: String, label: String, burnSeconds: Int): Message {
    val now = System.currentTimeMillis()
    val note = VoiceNote(decoded.adpcm, decoded.durationMillis, decoded.mask, VoiceNoteCodec.waveformFromAdpcm(decoded.adpcm), wireKind)
    return Message(
        UUID.randomUUID().toString(), room.id, direction, author, "🎙 음성 메시지 ${note.durationLabel}", cipherTag = label,
        createdMillis = now, burnSeconds = burnSeconds, expiresAtMillis = if (burnSeconds > 0) now + burnSeconds * 1000L else 0L,
        voiceNote = note,
    )
}

/** 재생 ↔ 일시정지. 다른 메시지를 누르면 그 메시지를 처음부터 재생한다. */
internal fun PulsarViewModel.toggleVoicePlaybackBody(messageId: String) {
    val playback = _state.value.voicePlayback
    // Three cases. The same message playing pauses it. The same message paused resumes it if
    // resume succeeds. Anything else starts this message from the start.
    if (playback.isThis(messageId) && voicePlayer.isPlaying) {
        voicePlayer.pause()
        update { it.copy(voicePlayback = it.voicePlayback.copy(playing = false)) }
        return
    }
    if (playback.isThis(messageId) && voicePlayer.isPaused && voicePlayer.resume()) {
        update { it.copy(voicePlayback = it.voicePlayback.copy(playing = true)) }
        return
    }
    // An unknown id, or a message without a voice note, returns without touching the playback
    // state.
    val note = messageById(messageId)?.voiceNote ?: return
    val started = voicePlayer.play(
        note.pcm(),
        onProgress = { ms -> viewModelScope.launch { update { it.copy(voicePlayback = it.voicePlayback.copy(positionMillis = ms)) } } },
        onFinish = { completed ->
            viewModelScope.launch {
                // A completed play rewinds the position to 0, while an interrupted one keeps where
                // it stopped.
                update { it.copy(voicePlayback = it.voicePlayback.copy(playing = false, positionMillis = if (completed) 0 else it.voicePlayback.positionMillis)) }
            }
        },
    )
    // playing mirrors play's return value, so a failed start shows this message as selected but
    // not playing.
    update { it.copy(voicePlayback = it.voicePlayback.copy(messageId = messageId, playing = started, positionMillis = 0, durationMillis = note.durationMillis)) }
}

/** 고른 파일을 열린 방으로: 2MB 이하·비어 있지 않은 것만, 이미지의 메타데이터는 지우고 보낸다. */
internal suspend fun PulsarViewModel.sendFileBody(uri: Uri) {
    val s = _state.value
    val room = s.activeRoom ?: return
    val code = room.inviteCode ?: return
    // loadAttachment runs on the IO dispatcher and yields name, MIME type and bytes; the bytes may
    // be null.
    val (name, mime, loaded) = withContext(Dispatchers.IO) { loadAttachment(this@sendFileBody, app, uri) }
    val scrubbed = loaded?.let { ExifScrubber.scrub(it, mime) }
    val bytes = scrubbed?.bytes
    // plan is null for input FileTransferManager refuses. The notice words that as empty or larger
    // than MAX_FILE_BYTES, and a failed load falls into the same notice.
    val plan = bytes?.let { FileTransferManager.plan(it, name, mime) }
    if (bytes == null || plan == null) {
        appendPolicyNotice(room, "📎 보낼 수 없는 파일 · $name · 비어 있거나 ${FileTransferManager.humanBytes(FileTransferManager.MAX_FILE_BYTES.toLong())}를 넘습니다")
        return
    }
    if (scrubbed.changed) log("📎 ${scrubbed.note}")
    // The plan's SHA-256 of the scrubbed bytes feeds the transfer id, so re-sending identical
    // content reuses that id.
    sendBytesAsFile(room, code, name, mime, bytes, plan.sha256)
}

/** 준비된 바이트를 파일로: 파일별 열쇠로 봉인한 조각을 보내고, 내 쪽에는 첨부 메시지를 남긴다. */
private suspend fun PulsarViewModel.sendBytesAsFile(room: Room, code: String, name: String, mime: String, bytes: ByteArray, sha256: String) {
    // The transfer id follows the room and the content, so sending the same file again resumes it.
    val transferId = TransferResume.transferIdFor(room.id, sha256, bytes.size)
    // The room-code key is zeroed in finally, whether splitEncrypted returns chunks, returns null
    // or throws.
    val codeKey = PeerWire.fileDekKey(code)
    val chunks = try {
        FileTransferManager.splitEncrypted(bytes, name, mime, codeKey, transferId = transferId)
    } finally {
        codeKey.fill(0)
    } ?: return
    val plan = sendPlanFor(room) ?: return
    // The sender's own message keeps the scrubbed bytes and is appended before any chunk goes out.
    appendMessage(attachmentMessage(room, Direction.OUT, "나", Attachment(name, mime, bytes), plan.burnSeconds))
    sendUntilAcked(chunks, code, relayLive(room, plan), room)
}

/** 조각을 보내고, 상대가 확인하지 않은 조각은 몇 차례 간격을 두고 다시 보낸다. */
private suspend fun PulsarViewModel.sendUntilAcked(chunks: List<FileTransferManager.Chunk>, code: String, relayLive: Boolean, room: Room) {
    // head supplies the transferId and file name that every chunk shares.
    val head = chunks.first()
    // At most 4 rounds, each sending and then waiting 3 s, so an unacknowledged transfer gives up
    // after about 12 s of waiting.
    repeat(FILE_SEND_ROUNDS) {
        sendFileBytes(chunks, this, head, code, relayLive, room)
        delay(FILE_ACK_WAIT_MILLIS)
        // missing is empty only once onChunkAck has marked every index from 0 to chunks.size − 1
        // for this transfer.
        if (chunkAcks.missing(head.transferId, chunks.size).isEmpty()) {
            update { it.copy(fileProgressLabel = "📎 전송 완료 · 상대 확인 ${chunks.size}/${chunks.size} · ${head.fileName}") }
            return
        }
    }
    // The notice reports acknowledged chunks, for example 3 of 5 acked reads 3/5.
    appendPolicyNotice(room, "📎 전송 미완료 · 상대 확인 ${chunkAcks.received(head.transferId).size}/${chunks.size} 조각")
}

/** 작성창의 글을 고른 사진의 픽셀(LSB)에 방 코드로 암호화해 숨기고, 그 PNG 를 파일로 보낸다. */
internal suspend fun PulsarViewModel.sendStegoImageBody(uri: Uri) {
    val s = _state.value
    val room = s.activeRoom ?: return
    val code = room.inviteCode ?: return
    // ifEmpty returns from the whole function, so a blank draft sends nothing.
    val secret = s.draft.trim().ifEmpty { return }
    val (name, _, loaded) = withContext(Dispatchers.IO) { loadAttachment(this@sendStegoImageBody, app, uri) }
    val bitmap = loaded?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } ?: run {
        appendPolicyNotice(room, "🖼 사진을 읽지 못했습니다 · $name")
        return
    }
    val w = bitmap.width
    val h = bitmap.height
    // Pixels are read row by row with stride w, giving w × h ARGB ints.
    val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
    val blob = StegoImageCodec.encrypt(secret.toByteArray(Charsets.UTF_8), code)
    // embed returns null when the encrypted blob does not fit the image. The notice then quotes
    // capacityBytes for these dimensions.
    val marked = StegoImageCodec.embed(pixels, w, h, blob) ?: run {
        appendPolicyNotice(room, "🖼 사진이 작아 글을 담지 못합니다 · 최대 ${StegoImageCodec.capacityBytes(w, h)}B")
        return
    }
    // PNG is lossless, so the altered low bits reach the receiver unchanged.
    val png = ByteArrayOutputStream().also { Bitmap.createBitmap(marked, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    update {
        // The draft is cleared only after embedding succeeded, so a failure leaves the text in the
        // compose box.
        it.copy(draft = "", v7StegoCount = it.v7StegoCount + 1, stego = StegoState(true, StegoImageCodec.capacityBytes(w, h), blob.size, "사진에 글 ${blob.size}B 숨김 · $name"))
    }
    // The extension is swapped for .png. For example, cat.jpg becomes cat.png, and a name with no
    // dot, like photo, becomes photo.png.
    sendBytesAsFile(room, code, name.substringBeforeLast('.') + ".png", "image/png", png, FileTransferManager.sha256Hex(png))
}

/** 받은 사진에 방 코드로 숨긴 글이 있으면 꺼낸다. */
private fun PulsarViewModel.revealStego(png: ByteArray, code: String): String? {
    val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size) ?: return null
    val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
    // Any step returning null, whether bitmap decode, extraction or decryption, makes this return
    // null with no state change.
    val text = StegoImageCodec.extract(pixels, bitmap.width, bitmap.height)?.let { StegoImageCodec.decrypt(it, code) }?.toString(Charsets.UTF_8) ?: return null
    update { it.copy(v7StegoCount = it.v7StegoCount + 1, stego = it.stego.copy(verified = true, payloadBytes = text.length, lastMessage = "사진에서 숨은 글을 찾음")) }
    return text
}

/** 작성창의 글을 타임캡슐로: [afterMillis] 뒤에야 열리는 봉인 프레임을 파일 조각으로 보낸다. */
internal suspend fun PulsarViewModel.sendTimeCapsuleBody(afterMillis: Long) {
    val s = _state.value
    val room = s.activeRoom ?: return
    val code = room.inviteCode ?: return
    val text = s.draft.trim().ifEmpty { return }
    val now = System.currentTimeMillis()
    // The capsule is sealed from the current time plus afterMillis, and that unlock time travels
    // inside the frame.
    val capsule = TimeCapsuleMessage.seal(text.toByteArray(Charsets.UTF_8), now, afterMillis)
    val frame = TimeCapsuleMessage.encode(capsule)
    val codeKey = PeerWire.fileDekKey(code)
    // No transferId is passed here, so splitEncrypted's default applies instead of the
    // content-based id used for files.
    val chunks = try { FileTransferManager.splitEncrypted(frame, CAPSULE_NAME, CAPSULE_MIME, codeKey) } finally { codeKey.fill(0) } ?: return
    val plan = sendPlanFor(room) ?: return
    // The draft is cleared only after both chunking and the send plan succeeded.
    update { it.copy(draft = "", v7Capsules = it.v7Capsules + 1) }
    // The sender's copy shows the plaintext with a countdown and carries no attachment, so
    // openTimeCapsuleBody returns early for it.
    appendMessage(Message(UUID.randomUUID().toString(), room.id, Direction.OUT, "나", "⌛ $text · ${capsule.countdown(now)}", cipherTag = "PTC1",
        createdMillis = now, unlockAtMillis = capsule.unlockAtEpochMillis))
    sendUntilAcked(chunks, code, relayLive(room, plan), room)
}

/** 받은 타임캡슐을 연다 — 열 시각 전이면 남은 시간만 알린다. */
internal fun PulsarViewModel.openTimeCapsuleBody(messageId: String) {
    val message = messageById(messageId) ?: return
    val capsule = message.attachment?.let { TimeCapsuleMessage.decode(it.bytes) } ?: return
    val now = System.currentTimeMillis()
    // open returns null before the unlock time. The capsule then stays sealed and only a countdown
    // is logged.
    val payload = capsule.open(now) ?: run {
        log("⌛ 아직 봉인 · ${capsule.countdown(now)}")
        return
    }
    // The opened text replaces the message text and the attachment is dropped, so the capsule
    // cannot be opened again. publishRooms then pushes the edited list.
    messagesByRoom[message.roomId]?.replaceAll { m -> if (m.id == messageId) m.copy(text = "⌛ ${String(payload, Charsets.UTF_8)}", attachment = null) else m }
    publishRooms()
}

/**
 * ingestFileChunk checks this MIME type to route a completed transfer to the capsule path.
 */
internal const val CAPSULE_MIME = "application/x-pulsar-capsule"
private const val CAPSULE_NAME = "capsule.ptc"

private const val FILE_SEND_ROUNDS = 4
private const val FILE_ACK_WAIT_MILLIS = 3_000L

/**
 * The text shows the file name and its human-readable size next to the paperclip.
 */
private fun attachmentMessage(room: Room, direction: Direction, author: String, attachment: Attachment, burnSeconds: Int): Message {
    val now = System.currentTimeMillis()
    return Message(
        UUID.randomUUID().toString(), room.id, direction, author,
        "📎 ${attachment.fileName} · ${FileTransferManager.humanBytes(attachment.bytes.size.toLong())}", cipherTag = "PFIL",
        createdMillis = now, burnSeconds = burnSeconds, expiresAtMillis = if (burnSeconds > 0) now + burnSeconds * 1000L else 0L,
        attachment = attachment,
    )
}

/** 받은 첨부를 사용자가 고른 곳(문서 만들기)에 쓴다. */
internal fun PulsarViewModel.saveAttachmentBody(messageId: String, target: Uri) {
    val attachment = messageById(messageId)?.attachment ?: return
    runCatching { app.contentResolver.openOutputStream(target)?.use { it.write(attachment.bytes) } }
        .onSuccess { log("📎 저장 · ${attachment.fileName}") }
        .onFailure { log("📎 저장 실패 · ${it.javaClass.simpleName}") }
}

/** 수신: PVNT 음성 메시지 한 프레임. */
internal fun PulsarViewModel.ingestVoiceNote(bytes: ByteArray, codes: List<String>) {
    // The first code that yields a frame wins. The room is then chosen by comparing invite codes
    // with sameCode.
    val frame = codes.firstNotNullOfOrNull { voiceNoteDecoder(bytes, it) } ?: return
    val room = rooms.firstOrNull { sameCode(it.inviteCode, frame.code) } ?: return
    // An unknown maskId falls back to VoiceMask.OFF, while the raw maskId is still kept in the
    // payload.
    val mask = VoiceMask.entries.getOrNull(frame.maskId) ?: VoiceMask.OFF
    val decoded = VoiceNoteCodec.Payload(frame.adpcm, frame.durationMillis, mask, frame.maskId)
    appendMessage(voiceMessage(room, Direction.IN, "상대", decoded, VoiceNoteCodec.TRANSPORT_FRAME, "PVNT·VOICE", inboundBurnSeconds(room)))
}

/** 수신: 파일 조각 — 파일별 열쇠로 열어 모으고, 받은 조각마다 보낸 쪽에 확인을 돌려준다. */
internal fun PulsarViewModel.ingestFileChunk(bytes: ByteArray, codes: List<String>, endpointId: String?) {
    val frame = codes.firstNotNullOfOrNull { fileChunkDecoder(bytes, it) } ?: return
    val room = rooms.firstOrNull { sameCode(it.inviteCode, frame.code) } ?: return
    val chunk = frame.chunk
    // The room-code key is zeroed as soon as the file key is unwrapped. Without a dekEnvelope, dek
    // stays null, and accept is called with requireDek true.
    val codeKey = PeerWire.fileDekKey(frame.code)
    val dek = chunk.dekEnvelope?.let { FileDek.unwrapKey(codeKey, chunk.transferId, chunk.sha256, it) }
    codeKey.fill(0)
    val result = try { reassembler.accept(chunk, dek, requireDek = true) } finally { dek?.fill(0) }
    // Every chunk not rejected is acknowledged, including the one that completes the file. The ack
    // goes straight to the endpoint when one is known, and through the relay otherwise.
    if (result !is FileTransferManager.Result.Rejected) {
        PeerWire.encodeReceipt(frame.code, DeliveryReceipt.chunkAck(chunk.transferId, chunk.chunkIndex))?.let { ack ->
            if (endpointId != null) transport.send(endpointId, ack) else relayPublish(frame.code, ack, true)
        }
    }
    when (result) {
        is FileTransferManager.Result.Progress -> update { it.copy(fileProgressLabel = "📎 파일 수신 ${result.received}/${result.total} 조각 · ${result.fileName}") }
        is FileTransferManager.Result.Rejected -> appendPolicyNotice(room, "📎 파일 거부 · ${result.reason}")
        is FileTransferManager.Result.Complete -> {
            update { it.copy(fileProgressLabel = "📎 파일 수신 완료 · ${result.fileName}") }
            // Voice and capsule decoding are both attempted. The capsule check runs first and
            // returns, so a capsule is never shown as voice or as an attachment.
            val voice = if (VoiceNoteCodec.isVoicePayload(result.mimeType, result.fileName)) VoiceNoteCodec.decode(result.bytes) else null
            val capsule = if (result.mimeType == CAPSULE_MIME) TimeCapsuleMessage.decode(result.bytes) else null
            if (capsule != null) {
                update { it.copy(v7Capsules = it.v7Capsules + 1) }
                appendMessage(Message(UUID.randomUUID().toString(), room.id, Direction.IN, "상대", "⌛ 타임캡슐 · 봉인", cipherTag = "PTC1",
                    createdMillis = System.currentTimeMillis(), unlockAtMillis = capsule.unlockAtEpochMillis,
                    attachment = Attachment(result.fileName, result.mimeType, result.bytes)))
                return
            }
            // Hidden text is looked for only in images that are not voice payloads. Any text found
            // is appended below the attachment line.
            val hidden = if (voice == null && FileTransferManager.isImage(result.mimeType)) revealStego(result.bytes, frame.code) else null
            appendMessage(
                if (voice != null) voiceMessage(room, Direction.IN, "상대", voice, VoiceNoteCodec.TRANSPORT_CHUNKED, "PFIL·VOICE", inboundBurnSeconds(room))
                else attachmentMessage(room, Direction.IN, "상대", Attachment(result.fileName, result.mimeType, result.bytes), inboundBurnSeconds(room))
                    .let { m -> if (hidden != null) m.copy(text = m.text + "\n🖼 숨은 글 · " + hidden) else m },
            )
        }
    }
}

/**
 * Scans every room's list in turn and returns the first message with this id.
 */
private fun PulsarViewModel.messageById(id: String): Message? =
    messagesByRoom.values.firstNotNullOfOrNull { list -> list.firstOrNull { it.id == id } }

/**
 * The room's policy and the global burn setting are combined by GhostProtocolEngine.
 */
internal fun PulsarViewModel.inboundBurnSeconds(room: Room): Int =
    GhostProtocolEngine.effectiveBurnSeconds(_state.value.policyFor(room.id), _state.value.burnSeconds)

/** 조각 확인이면 그 전송의 받은 조각으로 적는다. 조각 확인이 아니면 false. */
internal fun PulsarViewModel.onChunkAck(token: String): Boolean {
    // Tokens missing from chunkAckRoutes return false, leaving the caller to handle them as some
    // other receipt.
    val (transferId, index) = chunkAckRoutes[token] ?: return false
    chunkAcks.mark(transferId, index, 0)
    return true
}
