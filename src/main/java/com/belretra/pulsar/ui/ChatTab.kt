/*
 * Builds the chat tab from a PulsarState snapshot and turns each button, field and launcher result
 * into a PulsarViewModel call. The screen keeps only small UI state: the join code, the room whose
 * policy sheet is open, the codebook flag and the message picked for saving. ChatTab lays out link
 * status, room creation and joining, and the room list. For the active room it then shows either
 * the honeypot panel or the messages, composer, tools and invite panel. The policy and codebook
 * sheets draw over the scrolling column from the outer Box. Private helpers each own one
 * interaction: SMS invite, QR scan, voice note gesture, burn-after-views note.
 */
package com.belretra.pulsar.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belretra.pulsar.PulsarViewModel
import com.belretra.pulsar.advanced.HoneypotRoom
import com.belretra.pulsar.core.ContactFormat
import com.belretra.pulsar.core.ContactsHelper
import com.belretra.pulsar.core.Direction
import com.belretra.pulsar.core.FileTransferManager
import com.belretra.pulsar.core.InviteLink
import com.belretra.pulsar.core.Message
import com.belretra.pulsar.core.PhoneContact
import com.belretra.pulsar.core.PulsarState
import com.belretra.pulsar.ui.theme.Glass
import com.belretra.pulsar.ui.theme.GlassPanel
import com.belretra.pulsar.ui.theme.LocalPulsarPalette

/**
 * CHAT 탭 — 방 만들기·참여, 방 목록(최근 순, 정책 배지), 열린 방의 초대(코드·링크·QR),
 * 폭파 시간, 메시지와 작성창, 릴레이·근거리 연결 상태.
 */
@Composable
fun ChatTab(state: PulsarState, viewModel: PulsarViewModel, onCall: () -> Unit = {}) {
    val p = LocalPulsarPalette.current
    // Saveable, so a half-typed code survives recreation; it is cleared only when joinRoom returns
    // true, so a rejected code stays in the field for editing.
    var joinCode by rememberSaveable { mutableStateOf("") }
    // Holds the id of the room whose policy sheet is open; the empty string is what closes it.
    var policyRoom by rememberSaveable { mutableStateOf("") }
    var codebookOpen by rememberSaveable { mutableStateOf(false) }
    // The outer Box lets the policy and codebook sheets draw over the scrolling column rather than
    // inside it.
    Box(Modifier.fillMaxSize()) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(state.globalRelay.banner, color = p.dim, fontSize = 10.sp)
        // Shows the link count, then the names joined with commas; with no links it reads 0
        // followed by nothing.
        Text("근거리 연결 ${state.links.size} · ${state.links.joinToString { it.name }}", color = p.dim, fontSize = 10.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            ChatButton("＋ 새 대화방") { viewModel.createRoom() }
            OutlinedTextField(
                joinCode, { joinCode = it }, Modifier.weight(1f),
                placeholder = { Text("초대 코드 또는 링크", fontSize = 11.sp) }, singleLine = true,
            )
            ChatButton("참여") { if (viewModel.joinRoom(joinCode)) joinCode = "" }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Scanned text goes straight to joinRoom; unlike the typed field, there is nothing to
            // clear on success.
            QrScanButton { scanned -> viewModel.joinRoom(scanned) }
            ChatButton("⏳ 휘발 방") { viewModel.openEphemeralRoom() }
            ChatButton("🍯 미끼 방") { viewModel.openHoneypotRoom() }
        }
        // Rooms are drawn in the order the state gives them; the active one is matched by id, so a
        // null activeRoom marks none.
        state.rooms.forEach { room ->
            val active = room.id == state.activeRoom?.id
            Text(
                (if (active) "▶ " else "") + room.displayName,
                color = if (active) Glass.Sky else p.text, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { viewModel.selectRoom(room.id) },
            )
            // pendingOffline is fixed at 0 here; tapping the badge stores the room id, which opens
            // the sheet drawn after the column.
            RoomPolicyBadge(state, room, pendingOffline = 0) { policyRoom = room.id }
        }
        // Without an active room the column ends after the list; the policy sheet can still open
        // because it sits outside the column.
        val room = state.activeRoom ?: return@Column
        // A honeypot room shows only its panel; the early return skips the composer, invite panel
        // and last-event line.
        if (room.honeypot) {
            HoneypotPanel(state, room.id, viewModel)
            return@Column
        }
        if (room.ephemeral) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("⏳ 휘발 방 · 메모리 ${state.v7EphemeralMessages}개 · 디스크 0", color = p.amber, fontSize = 10.sp)
            ChatButton("⏳ 닫고 지우기") { viewModel.closeEphemeralRoom(room.id) }
        }
        // The call target is set before onCall runs, so the call screen opens with this room
        // already chosen.
        ChatButton("📞 통화") { viewModel.setVideoCallTarget(room.id); onCall() }
        // A room with no invite code gives an empty code, which still flows into the link, QR and
        // SMS helpers.
        val code = room.inviteCode.orEmpty()
        // Remembers which message is being saved across the document picker, because the launcher
        // callback only receives the uri.
        var saving by rememberSaveable { mutableStateOf("") }
        // A cancelled picker returns null and nothing is saved.
        val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
            uri?.let { viewModel.saveAttachment(saving, it) }
        }
        // playing is true only for the message the playback state refers to and only while it
        // plays, so at most that row shows the pause label.
        state.messages.forEach { m ->
            MessageRow(m, state.voicePlayback.isThis(m.id) && state.voicePlayback.playing, { viewModel.toggleVoicePlayback(m.id) }, { viewModel.openTimeCapsule(m.id) }) {
                // The id is set before launch so the callback can pair the chosen uri with this
                // message.
                saving = m.id
                save.launch(m.attachment?.fileName ?: "file")
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The draft lives in the view model; each edit goes through updateDraft, and the field
            // shows whatever state.draft then holds.
            OutlinedTextField(
                state.draft, { viewModel.updateDraft(it) }, Modifier.weight(1f),
                placeholder = { Text("메시지 입력", fontSize = 11.sp) },
            )
            ChatButton("전송") { viewModel.sendMessage() }
        }
        // Two separate GetContent launchers, so a picked uri reaches the right call: a plain file
        // send or hiding in an image.
        val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { viewModel.sendFile(it) } }
        val pickStego = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { viewModel.sendStegoImage(it) } }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            VoiceNoteButton(state, viewModel)
            ChatButton("📎 파일") { pick.launch("*/*") }
            ChatButton("📖 코드북") { codebookOpen = true }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // 10_000 ms, matching the 10초 label.
            ChatButton("⌛ 10초") { viewModel.sendTimeCapsule(10_000L) }
            ChatButton("🖼 사진에 숨기기") { pickStego.launch("image/*") }
        }
        // A non-blank voice note hint takes this line; otherwise the file progress label is shown.
        Text(state.voiceNoteDraft.hint.ifBlank { state.fileProgressLabel }, color = p.dim, fontSize = 10.sp)
        GlassPanel(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("초대 코드 $code", color = Glass.Gold, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                Text(InviteLink.linkFor(code), color = p.dim, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                // The bitmap is rebuilt only when the code changes; a null result draws no image.
                val qr = remember(code) { QrInvite.bitmap(code)?.asImageBitmap() }
                qr?.let { Image(it, "초대 QR", Modifier.size(140.dp)) }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Pairs are (seconds, label); the button whose seconds equals
                    // state.burnSeconds is drawn selected, and 0 turns burning off.
                    listOf(0 to "소멸 끔", 10 to "10초", 30 to "30초", 60 to "60초").forEach { (seconds, label) ->
                        ChatButton(label, selected = state.burnSeconds == seconds) { viewModel.setBurnSeconds(seconds) }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    ChatButton("🔥 대화 소각") { viewModel.burnRoom(room.id) }
                    // Issues a note allowing three views; its counter appears in BurnAfterViewsRow
                    // just below.
                    ChatButton("👁 3회 열람 소각") { viewModel.issueBurnAfterViews(3) }
                }
                BurnAfterViewsRow(state, viewModel)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("미답장 삭제", color = p.dim, fontSize = 10.sp)
                    // Pairs are (minutes, label) with 0 meaning off; the purge count appears only
                    // once at least one message has been purged.
                    listOf(0 to "끔", 1 to "1분", 5 to "5분").forEach { (minutes, label) ->
                        ChatButton(label, selected = state.v7AutoPurgeMinutes == minutes) { viewModel.setAutoPurgeMinutes(minutes) }
                    }
                    if (state.v7AutoPurgePurged > 0) Text("삭제 ${state.v7AutoPurgePurged}", color = p.dim, fontSize = 10.sp)
                }
                SmsInvite(code)
                Text("🔏 워터마크 · 심음 ${state.watermark.embedded} · 받은 글 ${state.watermark.traceResult}", color = p.dim, fontSize = 9.sp)
                Text(
                    "전달 · 릴레이 접수 ${state.deliveryRelay} · 상대 복호화 ${state.deliveryPeer} · ${state.session.ratchetLabel}",
                    color = p.dim, fontSize = 9.sp,
                )
            }
        }
        if (state.lastEvent.isNotBlank()) Text(state.lastEvent, color = p.dim, fontSize = 10.sp)
    }
    // The room is looked up among the current rooms on each composition; if it is gone, the sheet
    // stops showing while policyRoom keeps its id.
    state.rooms.firstOrNull { it.id == policyRoom }?.let { room ->
        RoomPolicySheet(state, room, viewModel) { policyRoom = "" }
    }
    // Picking an entry sends it and closes the sheet; dismissing only closes it.
    if (codebookOpen) CodebookSheet(onDismiss = { codebookOpen = false }) { id ->
        viewModel.sendCodebook(id)
        codebookOpen = false
    }
    }
}

@Composable
private fun MessageRow(m: Message, playing: Boolean, onPlay: () -> Unit, onOpenCapsule: () -> Unit, onSave: () -> Unit) {
    val p = LocalPulsarPalette.current
    // Only OUT counts as outgoing. Outgoing bubbles get a 40dp start inset and incoming ones,
    // SYSTEM included, a 40dp end inset, so they sit on opposite sides.
    val out = m.direction == Direction.OUT
    Column(
        Modifier.fillMaxWidth().padding(start = if (out) 40.dp else 0.dp, end = if (out) 0.dp else 40.dp)
            .background(if (out) Glass.BubbleBottom else p.panelAlt, RoundedCornerShape(12.dp)).padding(9.dp),
    ) {
        // System messages omit the author line and use dim text.
        if (m.direction != Direction.SYSTEM) Text(m.author, color = p.dim, fontSize = 9.sp)
        Text(m.text, color = if (m.direction == Direction.SYSTEM) p.dim else p.text, fontSize = 12.sp)
        m.voiceNote?.let { note ->
            ChatButton((if (playing) "❚❚ 일시정지 · " else "▶ 재생 · ") + note.durationLabel + note.maskTag, onClick = onPlay)
        }
        // A message with a positive unlockAtMillis and an attachment shows only the open button;
        // the preview and save button appear only in the other branch.
        if (m.unlockAtMillis > 0 && m.attachment != null) ChatButton("⌛ 열기", onClick = onOpenCapsule)
        else m.attachment?.let { a ->
            val image = remember(a) { if (FileTransferManager.isImage(a.mimeType)) BitmapFactory.decodeByteArray(a.bytes, 0, a.bytes.size)?.asImageBitmap() else null }
            image?.let { Image(it, a.fileName, Modifier.size(160.dp)) }
            ChatButton("💾 저장", onClick = onSave)
        }
        if (m.codebookId.isNotEmpty()) Text("📖 #${m.codebookId} · ${m.codebookBytes}B", color = p.dim, fontSize = 9.sp)
        if (m.guardianFlagged) Text(m.guardianSummary, color = p.danger, fontSize = 9.sp)
        // Skips a blank delivery and a zero burn time; for example delivery "읽음" with 30 seconds
        // gives "읽음 · 🔥 30초", and with both missing no line is drawn.
        val tail = listOfNotNull(m.delivery.ifBlank { null }, if (m.burnSeconds > 0) "🔥 ${m.burnSeconds}초" else null)
        if (tail.isNotEmpty()) Text(tail.joinToString(" · "), color = p.dim, fontSize = 9.sp)
    }
}

@Composable
internal fun ChatButton(label: String, selected: Boolean = false, onClick: () -> Unit) {
    // selected inverts the colours: a Sky fill with black text instead of Sky text on a
    // transparent fill.
    Text(
        label,
        color = if (selected) Color.Black else Glass.Sky,
        fontSize = 11.sp,
        modifier = Modifier
            .background(if (selected) Glass.Sky else Color.Transparent, RoundedCornerShape(10.dp))
            .border(1.dp, Glass.Sky.copy(alpha = 0.45f), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

/** 문자로 초대: 연락처(READ_CONTACTS)를 읽어 검색하고, 고른 번호로 초대 문자 작성 화면을 연다. */
@Composable
private fun SmsInvite(code: String) {
    val context = LocalContext.current
    val p = LocalPulsarPalette.current
    // null means contacts are not loaded, so only the invite button shows; an empty list means
    // they were loaded but none have numbers. Plain remember, so recreation returns to the button.
    var contacts by remember { mutableStateOf<List<PhoneContact>?>(null) }
    var query by rememberSaveable { mutableStateOf("") }
    // On denial contacts stay null and the button remains.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) contacts = ContactsHelper.load(context)
    }
    val list = contacts
    if (list == null) {
        ChatButton("✉ 문자로 초대") {
            // With the permission already held, contacts load at once and no dialog is shown.
            if (ContactsHelper.hasPermission(context)) contacts = ContactsHelper.load(context)
            else permission.launch(Manifest.permission.READ_CONTACTS)
        }
        return
    }
    OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = { Text("연락처 검색", fontSize = 11.sp) }, singleLine = true)
    if (list.isEmpty()) Text("전화번호가 있는 연락처가 없습니다", color = p.dim, fontSize = 10.sp)
    // Search results are capped at 20 rows.
    ContactsHelper.search(list, query).take(20).forEach { contact ->
        Text(
            "${contact.display} · ${ContactFormat.pretty(contact.number)} ${contact.label}", color = p.text, fontSize = 11.sp,
            modifier = Modifier.fillMaxWidth().clickable {
                // The number is reduced to digits for the smsto uri, and the invite text goes in
                // sms_body.
                val sms = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + ContactFormat.digits(contact.number)))
                    .putExtra("sms_body", InviteLink.smsTextFor(code))
                // runCatching absorbs a failed launch, such as no app handling the intent; either
                // way the list collapses back to the button.
                runCatching { context.startActivity(sms) }
                contacts = null
            }.padding(vertical = 4.dp),
        )
    }
}

/** QR 스캔: 카메라 미리보기 프레임의 밝기 평면(NV21 앞부분)을 QrFrameDecoder 로 읽어 초대를 넘긴다. */
@Suppress("DEPRECATION")
@Composable
private fun QrScanButton(onScanned: (String) -> Unit) {
    val context = LocalContext.current
    var camera by remember { mutableStateOf<Camera?>(null) }
    // Maps each camera to its SurfaceTexture, so disposal can release the texture that belongs to
    // the camera being closed.
    val textures = remember { mutableMapOf<Camera, SurfaceTexture>() }
    fun open() {
        // Any failure while opening or configuring leaves camera null, so the button keeps its
        // idle label.
        camera = runCatching {
            Camera.open().apply {
                // Read once at open. The decoder gets the width again as row stride, because the
                // luminance plane at the start of an NV21 frame has one byte per pixel.
                val size = parameters.previewSize
                val texture = SurfaceTexture(10)
                textures[this] = texture
                // The preview needs a target even though nothing is displayed; this texture serves
                // as one without any view on screen.
                setPreviewTexture(texture)
                setPreviewCallback { frame, cam ->
                    val text = QrFrameDecoder.decode(frame, size.width, size.height, size.width, 1) ?: return@setPreviewCallback
                    // The callback is cleared first so later frames cannot report the code again;
                    // setting camera to null then triggers the dispose step below.
                    cam.setPreviewCallback(null)
                    camera = null
                    onScanned(text)
                }
                startPreview()
            }
        }.getOrNull()
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) open() }
    // Keyed on camera: when it changes (code found, stop pressed) or the button leaves
    // composition, onDispose stops and releases the previous camera and its texture.
    DisposableEffect(camera) {
        val opened = camera
        onDispose { opened?.let { runCatching { it.stopPreview(); it.release() }; textures.remove(it)?.release() } }
    }
    ChatButton(if (camera == null) "⌗ QR 스캔" else "⌗ 스캔 중 · 멈추기") {
        when {
            // Stopping only sets camera to null; the release happens in onDispose.
            camera != null -> camera = null
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED -> open()
            else -> permission.launch(Manifest.permission.CAMERA)
        }
    }
}

/** 음성 메시지: 누르고 있는 동안 녹음, 왼쪽으로 밀면 취소, 떼면 전송. 마이크 권한이 없으면 먼저 묻는다. */
@Composable
private fun VoiceNoteButton(state: PulsarState, viewModel: PulsarViewModel) {
    val context = LocalContext.current
    // The result is ignored; after granting, the user has to press again.
    val mic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    val draft = state.voiceNoteDraft
    Text(
        if (draft.recording) "● ${draft.elapsedLabel}" else "🎙 음성",
        color = if (draft.cancelArmed) LocalPulsarPalette.current.danger else Glass.Sky,
        fontSize = 11.sp,
        modifier = Modifier
            .border(1.dp, Glass.Sky.copy(alpha = 0.45f), RoundedCornerShape(10.dp))
            .pointerInput(Unit) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // If recording does not start, permission is requested only when RECORD_AUDIO
                    // is missing, and the gesture ends without calling finishVoiceNote.
                    if (!viewModel.startVoiceNote()) {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            mic.launch(Manifest.permission.RECORD_AUDIO)
                        }
                        return@awaitEachGesture
                    }
                    // Follows only the first pointer; the loop ends when it lifts or no longer
                    // appears in the event.
                    while (true) {
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        // Horizontal offset from the down point in dp, negative when the finger
                        // moves left of where it started.
                        viewModel.dragVoiceNote((change.position.x - down.position.x).toDp().value)
                    }
                    // Runs once per started recording, whether the pointer lifted or vanished.
                    viewModel.finishVoiceNote()
                }
            }
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

/** 미끼 방: 열 때마다 세고, 더미 문서와 (소유자에게) 미끼라는 안내를 보인다. */
@Composable
private fun HoneypotPanel(state: PulsarState, roomId: String, viewModel: PulsarViewModel) {
    val p = LocalPulsarPalette.current
    var view by remember { mutableStateOf<HoneypotRoom.View?>(null) }
    // Keyed on roomId, so openHoneypot runs once per room shown rather than on each recomposition;
    // until it returns, the panel draws nothing.
    LaunchedEffect(roomId) { view = viewModel.openHoneypot(roomId) }
    val v = view ?: return
    GlassPanel(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(v.notice, color = p.amber, fontSize = 10.sp)
            Text("${HoneypotRoom.ownerSummary(v)} · 열람 ${state.v7HoneypotOpens}회", color = p.dim, fontSize = 10.sp)
            v.docs.forEach { doc -> Text("📄 ${doc.title} · ${doc.stamp}", color = p.text, fontSize = 11.sp) }
        }
    }
}

/** N회 열람 후 소각 쪽지: 열 때마다 본문을 보이고, 마지막 열람 뒤에는 소각됨만 남는다. */
@Composable
private fun BurnAfterViewsRow(state: PulsarState, viewModel: PulsarViewModel) {
    val v = state.burnView
    // An empty id means no note has been issued, so the row is not drawn.
    if (v.id.isEmpty()) return
    // Keyed on the note id, so issuing a new note clears any text opened from the previous one.
    var shown by remember(v.id) { mutableStateOf("") }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("👁 ${v.id} · 남은 열람 ${v.remainingViews}/${v.maxViews}${if (v.burned) " · 소각됨" else ""}", color = LocalPulsarPalette.current.dim, fontSize = 10.sp)
        // The button is hidden once burned; each tap replaces shown with the text returned by that
        // view.
        if (!v.burned) ChatButton("👁 열람") { shown = viewModel.openBurnAfterViews().text }
    }
    // Opened text stays visible after the note burns, until the note id changes.
    if (shown.isNotEmpty()) Text(shown, color = LocalPulsarPalette.current.text, fontSize = 12.sp)
}
