/*
 * Draws the pre-call screen of the video call tab from one PulsarState snapshot, and sends taps to
 * PulsarViewModel: answering or declining an incoming call, choosing a call target, and starting a
 * call. Fields of state.videoCall decide whether the incoming banner shows, which chip is marked
 * selected, the button label and the log line. The number of links and the relay flag decide the
 * status line and whether the hint that points to chat appears. Apart from the two scroll states,
 * the screen keeps no state of its own, so a chip shows as selected only when call.targetRoomId in
 * state holds its ID.
 */
package com.belretra.pulsar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belretra.pulsar.PulsarViewModel
import com.belretra.pulsar.core.PulsarState
import com.belretra.pulsar.core.RoomKind
import com.belretra.pulsar.ui.theme.LocalPulsarPalette

// =============================================================================================
//  통화 전
// =============================================================================================
@Composable
internal fun BeforeCall(state: PulsarState, viewModel: PulsarViewModel, onOpenChat: () -> Unit) {
    // Palette comes from the composition local, so every colour below follows whatever palette an
    // ancestor provides.
    val p = LocalPulsarPalette.current
    val call = state.videoCall
    // Only DIRECT rooms are kept, and only the first six in state order. With nine direct rooms,
    // chips appear for the first six only. The label lookup at 172 searches this same trimmed
    // list.
    val rooms = state.rooms.filter { it.kind == RoomKind.DIRECT }.take(6)
    val relayOn = state.globalRelay.active
    // A count of link entries; zero means no directly linked device, and then the relay flag alone
    // decides reachability.
    val linkedPhones = state.links.size

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("영상통화",
            color = p.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(3.dp))
        Text("같은 코드를 아는 두 기기끼리 · 서버에 영상 저장 없음",
            color = p.dim, fontSize = 9.5.sp, fontFamily = FontFamily.Monospace)

        // --- 들어온 통화 알림 ---------------------------------------------
        if (call.incoming) {
            // The banner is inserted above the target row only while call.incoming is true, so the
            // rest of the screen shifts down while a call is ringing.
            Spacer(Modifier.height(14.dp))
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(p.mesh.copy(alpha = 0.10f), RoundedCornerShape(14.dp))
                    .border(1.dp, p.mesh.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // ifBlank covers both an empty name and a whitespace-only name, so either one
                // shows the generic word instead of a gap.
                Text("📞 ${call.incomingFrom.ifBlank { "상대" }} 님이 영상통화를 걸었습니다",
                    color = p.text, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    Box(
                        Modifier
                            .weight(1f).height(42.dp)
                            .background(p.mesh, RoundedCornerShape(11.dp))
                            .clickable(onClick = remember(viewModel) { { viewModel.answerVideoCall() } }),
                        contentAlignment = Alignment.Center,
                    ) { Text("받기", color = Color(0xFF04231A), fontSize = 12.5.sp,
                        fontWeight = FontWeight.Bold) }
                    Box(
                        Modifier
                            .weight(1f).height(42.dp)
                            .border(1.dp, p.line, RoundedCornerShape(11.dp))
                            .clickable(onClick = remember(viewModel) { { viewModel.declineVideoCall() } }),
                        contentAlignment = Alignment.Center,
                    ) { Text("거절", color = p.dim, fontSize = 12.5.sp) }
                }
            }
        }

        // --- 대상 찾기 ------------------------------------------------------
        Spacer(Modifier.height(16.dp))
        Text("통화 대상",
            color = p.dim, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
        Spacer(Modifier.height(7.dp))
        // The first chip stands for the user's own code and sets an empty target ID. It counts as
        // selected whenever targetRoomId is blank, including whitespace only, so it and a room
        // chip are never selected at once unless a room ID is itself blank.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // 내 코드 — 빈 대상 ID
            CallTargetChip(
                title = "내 코드 ${state.inviteCode.takeLast(4)}",
                selected = call.targetRoomId.isBlank(),
                onClick = remember(viewModel) { { viewModel.setVideoCallTarget("") } },
            )
            // The key includes room, so when a different room lands at the same position the
            // cached lambda is replaced. Without that key, the remembered lambda at that call site
            // would keep the earlier room's ID.
            rooms.forEach { room ->
                CallTargetChip(
                    title = room.name,
                    selected = call.targetRoomId == room.id,
                    onClick = remember(viewModel, room) { { viewModel.setVideoCallTarget(room.id) } },
                )
            }
        }
        Spacer(Modifier.height(10.dp))

        // --- 연결 상태 요약 -------------------------------------------------
        val reachable = linkedPhones > 0 || relayOn
        // The first two branches give the same colour, so branch order matters only for the text
        // at 131.
        val statusAccent = when {
            linkedPhones > 0 -> p.mesh
            relayOn -> p.mesh
            else -> p.dim.copy(alpha = 0.7f)
        }
        // Links take precedence over the relay. With 2 links and the relay on, the line reads as
        // two directly connected devices, not as the relay message.
        val statusText = when {
            linkedPhones > 0 -> "기기 ${linkedPhones}대 직접 연결됨 · 바로 통화 가능"
            relayOn -> "🌐 인터넷 릴레이 연결됨 · 전 세계 통신 가능"
            else -> "주변 기기 0대 · 탐색 중 (오프라인은 수십 m)"
        }
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start) {
            // The dot reuses the text's accent, so it turns dim together with the text when
            // nothing is reachable.
            Box(Modifier.size(6.dp).background(statusAccent, CircleShape))
            Spacer(Modifier.width(7.dp))
            Text(statusText,
                color = statusAccent, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        }

        // --- 상대 찾기 안내 ---------------------------------------------------
        if (!reachable) {
            // This block appears only when there are no links and no relay. Its button hands the
            // caller's onOpenChat to clickable unchanged.
            Spacer(Modifier.height(12.dp))
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(p.amber.copy(alpha = 0.07f), RoundedCornerShape(12.dp))
                    .border(0.75.dp, p.amber.copy(alpha = 0.28f), RoundedCornerShape(12.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                Text("먼저 채팅에서 1:1 코드로 연결하세요 — 연결되면 여기서 바로 통화됩니다.",
                    color = p.dim, fontSize = 9.5.sp, lineHeight = 14.sp)
                Box(
                    Modifier
                        .background(p.amber.copy(alpha = 0.16f), RoundedCornerShape(20.dp))
                        .border(0.75.dp, p.amber.copy(alpha = 0.45f), RoundedCornerShape(20.dp))
                        .clickable(onClick = onOpenChat)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    Text("채팅에서 연결하기 →", color = p.amber, fontSize = 10.sp,
                        fontWeight = FontWeight.Bold)
                }
            }
        }

        // --- 통화 시작 ------------------------------------------------------
        Spacer(Modifier.height(16.dp))
        // If targetRoomId matches none of the six listed rooms, including a blank ID or a room cut
        // off by take(6), the label falls back to the own-code text. takeLast(4) on a code shorter
        // than four characters yields the whole code.
        val targetLabel = rooms
            .firstOrNull { it.id == call.targetRoomId }?.name
            ?: "내 코드 ${state.inviteCode.takeLast(4)}"
        Box(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
                .background(p.mesh.copy(alpha = 0.16f), RoundedCornerShape(15.dp))
                .border(1.dp, p.mesh.copy(alpha = 0.6f), RoundedCornerShape(15.dp))
                .clickable(onClick = remember(viewModel) { { viewModel.startVideoCall() } }),
            contentAlignment = Alignment.Center,
        ) {
            Text("📞 음성·영상 통화 걸기 · $targetLabel",
                color = p.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(7.dp))
        // Centred text needs fillMaxWidth; otherwise the text box would only be as wide as its
        // content inside a start-aligned column.
        Text("상대 폰의 영상통화 탭에 수신 표시가 뜨고, 받으면 연결됩니다.",
            modifier = Modifier.fillMaxWidth(),
            color = p.dim.copy(alpha = 0.8f), fontSize = 9.sp, textAlign = TextAlign.Center)

        // --- 안내 카드 ------------------------------------------------------
        Spacer(Modifier.height(18.dp))
        Column(
            Modifier
                .fillMaxWidth()
                .background(p.panel.copy(alpha = 0.7f), RoundedCornerShape(13.dp))
                .border(0.75.dp, p.line, RoundedCornerShape(13.dp))
                .padding(13.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            Text("통화하는 방법", color = p.text, fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold)
            // The step number is passed as a string, so CallStep only displays it and does no
            // counting.
            CallStep("1", "채팅 탭에서 상대 코드나 QR로 연결 (양쪽이 같은 코드)")
            CallStep("2", "여기서 통화 대상을 고르고 [통화 걸기]")
            CallStep("3", "상대가 영상통화 탭에서 [받기] → 음성·영상 연결")
            // The four lines are joined into one Text with explicit newlines, so they share one
            // style and line height instead of being laid out as separate items.
            Text(
                "· 인터넷이 있으면 전 세계 어디서든 (암호문만 중계)\n" +
                "· 인터넷이 없으면 BLE/Wi-Fi Direct 로 수십 m 안에서만\n" +
                "· 영상은 1.5초에 한 장(144×108) — 근거리 무선과 공개 중계의 한계입니다\n" +
                "· 기본은 아바타 마스크(얼굴 미전송) · [원본]을 눌러야 실제 화면이 나갑니다",
                color = p.dim.copy(alpha = 0.85f), fontSize = 8.5.sp, lineHeight = 13.sp,
            )
        }

        // --- SDP 로그 첫 줄 ---------------------------------------------------
        Spacer(Modifier.height(14.dp))
        // Only the first sdpLog entry is shown, cut to one line. An empty log shows nothing, but
        // the spacers around it still keep their height.
        if (call.sdpLog.isNotEmpty()) {
            Text(call.sdpLog.first(),
                color = p.dim.copy(alpha = 0.6f), fontSize = 8.sp,
                fontFamily = FontFamily.Monospace, maxLines = 1)
        }
        // Bottom padding inside the scrolling column so the last line is not flush with the edge
        // when scrolled to the end.
        Spacer(Modifier.height(10.dp))
    }
}
