package com.belretra.pulsar.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belretra.pulsar.PulsarViewModel
import com.belretra.pulsar.core.Direction
import com.belretra.pulsar.core.InviteLink
import com.belretra.pulsar.core.Message
import com.belretra.pulsar.core.PulsarState
import com.belretra.pulsar.ui.theme.Glass
import com.belretra.pulsar.ui.theme.GlassPanel
import com.belretra.pulsar.ui.theme.LocalPulsarPalette

/**
 * CHAT 탭 — 방 만들기·참여, 방 목록(최근 순, 정책 배지), 열린 방의 초대(코드·링크·QR),
 * 폭파 시간, 메시지와 작성창, 릴레이·근거리 연결 상태.
 */
@Composable
fun ChatTab(state: PulsarState, viewModel: PulsarViewModel) {
    val p = LocalPulsarPalette.current
    var joinCode by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(state.globalRelay.banner, color = p.dim, fontSize = 10.sp)
        Text("근거리 연결 ${state.links.size} · ${state.links.joinToString { it.name }}", color = p.dim, fontSize = 10.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            ChatButton("＋ 새 대화방") { viewModel.createRoom() }
            OutlinedTextField(
                joinCode, { joinCode = it }, Modifier.weight(1f),
                placeholder = { Text("초대 코드 또는 링크", fontSize = 11.sp) }, singleLine = true,
            )
            ChatButton("참여") { if (viewModel.joinRoom(joinCode)) joinCode = "" }
        }
        state.rooms.forEach { room ->
            val active = room.id == state.activeRoom?.id
            Text(
                (if (active) "▶ " else "") + room.displayName,
                color = if (active) Glass.Sky else p.text, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { viewModel.selectRoom(room.id) },
            )
            RoomPolicyBadge(state, room, pendingOffline = 0) { viewModel.selectRoom(room.id) }
        }
        val room = state.activeRoom ?: return@Column
        val code = room.inviteCode.orEmpty()
        GlassPanel(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("초대 코드 $code", color = Glass.Gold, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                Text(InviteLink.linkFor(code), color = p.dim, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                val qr = remember(code) { QrInvite.bitmap(code)?.asImageBitmap() }
                qr?.let { Image(it, "초대 QR", Modifier.size(140.dp)) }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf(0 to "소멸 끔", 10 to "10초", 30 to "30초", 60 to "60초").forEach { (seconds, label) ->
                        ChatButton(label, selected = state.burnSeconds == seconds) { viewModel.setBurnSeconds(seconds) }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    ChatButton("🔥 대화 소각") { viewModel.burnRoom(room.id) }
                }
                Text(
                    "전달 · 릴레이 접수 ${state.deliveryRelay} · 상대 복호화 ${state.deliveryPeer} · ${state.session.ratchetLabel}",
                    color = p.dim, fontSize = 9.sp,
                )
            }
        }
        state.messages.forEach { MessageRow(it) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                state.draft, { viewModel.updateDraft(it) }, Modifier.weight(1f),
                placeholder = { Text("메시지 입력", fontSize = 11.sp) },
            )
            ChatButton("전송") { viewModel.sendMessage() }
        }
        if (state.lastEvent.isNotBlank()) Text(state.lastEvent, color = p.dim, fontSize = 10.sp)
    }
}

@Composable
private fun MessageRow(m: Message) {
    val p = LocalPulsarPalette.current
    val out = m.direction == Direction.OUT
    Column(
        Modifier.fillMaxWidth().padding(start = if (out) 40.dp else 0.dp, end = if (out) 0.dp else 40.dp)
            .background(if (out) Glass.BubbleBottom else p.panelAlt, RoundedCornerShape(12.dp)).padding(9.dp),
    ) {
        if (m.direction != Direction.SYSTEM) Text(m.author, color = p.dim, fontSize = 9.sp)
        Text(m.text, color = if (m.direction == Direction.SYSTEM) p.dim else p.text, fontSize = 12.sp)
        if (m.guardianFlagged) Text(m.guardianSummary, color = p.danger, fontSize = 9.sp)
        val tail = listOfNotNull(m.delivery.ifBlank { null }, if (m.burnSeconds > 0) "🔥 ${m.burnSeconds}초" else null)
        if (tail.isNotEmpty()) Text(tail.joinToString(" · "), color = p.dim, fontSize = 9.sp)
    }
}

@Composable
private fun ChatButton(label: String, selected: Boolean = false, onClick: () -> Unit) {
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
