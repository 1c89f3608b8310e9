package com.belretra.pulsar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belretra.pulsar.PulsarViewModel
import com.belretra.pulsar.core.PulsarState
import com.belretra.pulsar.core.Room
import com.belretra.pulsar.ghost.PolicyValidator
import com.belretra.pulsar.ghost.RoomSecurityPolicy
import com.belretra.pulsar.ghost.badgeLabel
import com.belretra.pulsar.ui.theme.LocalPulsarPalette

// Room security sheet: header, intent policy, the preset list, the local-only and identity rows,
// and the close button.
@Composable
fun RoomPolicySheet(
    state: PulsarState,
    room: Room,
    viewModel: PulsarViewModel,
    onDismiss: () -> Unit,
) {
    val p = LocalPulsarPalette.current
    // Everything on the sheet reads this resolved policy, except the hash line, which reads
    // `roomPolicies` directly.
    val currentPolicy = state.policyFor(room.id)
    val current = RoomSecurityPolicy.fromPolicy(currentPolicy)

    // The dimmed scrim closes the sheet on any tap outside the card.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.7f))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Card(
            shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
            colors = CardDefaults.cardColors(containerColor = p.panel),
        ) {
            // The sheet grows up to 620dp tall; any content beyond that scrolls inside the card.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 620.dp)
                    // Swallows taps so they don't reach the dismissing scrim behind the card.
                    .pointerInput(Unit) { detectTapGestures { } }
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("👻 보안 정책", color = p.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    // The header badge reflects the full current policy, including the local-only
                    // flag.
                    Text(
                        "이 방: ${currentPolicy.badgeLabel()}",
                        color = policyColor(currentPolicy, p),
                        fontFamily = FontFamily.Monospace,
                        fontSize = 9.sp,
                    )
                }
                Spacer(Modifier.height(3.dp))
                Text(
                    "어떤 모드를 골라도 종단간 암호(초대 코드 PSK + 메시지별 AES-256-GCM 키 + Ed25519 발신자 서명)는 그대로입니다. 모드는 메타데이터·저장·전송 경로·신원 검증만 더 조입니다.",
                    color = p.dim,
                    fontSize = 8.5.sp,
                    lineHeight = 13.sp,
                )
                Spacer(Modifier.height(10.dp))
                IntentPolicyComposer(room = room, viewModel = viewModel)
                Spacer(Modifier.height(12.dp))

                // A row counts as selected when its preset equals the one mapped back from the
                // room's policy by `fromPolicy`. At most one row carries the check mark.
                RoomSecurityPolicy.entries.forEach { preset ->
                    val selected = preset == current
                    val presetPolicy = preset.toPolicy()
                    // When the room is already local-only, the chosen preset keeps that flag, so
                    // switching presets never silently re-enables internet delivery. When the flag
                    // is off, the preset is applied exactly as `toPolicy()` returns it.
                    val localOnlyNow = if (currentPolicy.localOnly) presetPolicy.toggleLocalOnly(true) else presetPolicy
                    // A selected row is tinted with its policy colour at 0.1 alpha. Other rows use
                    // `panelAlt` at 0.55.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 3.dp)
                            .background(
                                (if (selected) policyColor(presetPolicy, p) else p.panelAlt).copy(alpha = if (selected) 0.1f else 0.55f),
                                RoundedCornerShape(10.dp),
                            )
                            .border(
                                0.75.dp,
                                if (selected) policyColor(presetPolicy, p).copy(alpha = 0.5f) else p.line,
                                RoundedCornerShape(10.dp),
                            )
                            .clickable {
                                // The new policy is stored before the sheet closes. Picking a
                                // preset is treated as a final choice.
                                viewModel.setRoomPolicy(room.id, localOnlyNow)
                                onDismiss()
                            }
                            .padding(horizontal = 11.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            // The label and colour come from the bare preset policy, not from
                            // `localOnlyNow`. The row therefore doesn't show the local-only flag,
                            // even though tapping the row applies it.
                            Text(
                                presetPolicy.badgeLabel(),
                                color = policyColor(presetPolicy, p),
                                fontFamily = FontFamily.Monospace,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Spacer(Modifier.height(1.dp))
                            Text(preset.summary, color = p.text.copy(alpha = 0.85f), fontSize = 9.sp)
                            Text(preset.detail, color = p.dim.copy(alpha = 0.9f), fontSize = 7.8.sp, lineHeight = 11.sp)
                        }
                        if (selected) {
                            Text("✓", color = policyColor(presetPolicy, p), fontSize = 14.sp)
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(p.panelAlt.copy(alpha = 0.55f), RoundedCornerShape(10.dp))
                        .border(0.75.dp, p.line, RoundedCornerShape(10.dp))
                        .padding(horizontal = 11.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("📡 근거리 직통만 (인터넷 차단)", color = p.text, fontSize = 10.sp, fontWeight = FontWeight.Medium)
                        Text(
                            "Ghost + Offline · High Assurance + Offline 처럼 조합합니다. 상대가 근처에 없으면 인터넷으로 보내지 않고 큐에서 기다립니다.",
                            color = p.dim,
                            fontSize = 7.8.sp,
                            lineHeight = 11.sp,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    MiniPill(
                        label = if (currentPolicy.localOnly) "ON" else "OFF",
                        tint = if (currentPolicy.localOnly) p.amber else p.dim,
                    ) {
                        // Only the local-only flag is flipped; every other field stays as in the
                        // current policy. The sheet stays open, so the pill redraws as ON or OFF
                        // from the updated state.
                        viewModel.setRoomPolicy(room.id, currentPolicy.toggleLocalOnly(!currentPolicy.localOnly))
                    }
                }

                // This row exists only under policies that require mutual identity verification.
                if (currentPolicy.requireMutualIdentityVerification) {
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(p.panelAlt.copy(alpha = 0.55f), RoundedCornerShape(10.dp))
                            .border(0.75.dp, p.line, RoundedCornerShape(10.dp))
                            .padding(horizontal = 11.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("🔐 상대 지문", color = p.text, fontSize = 10.sp, fontWeight = FontWeight.Medium)
                            // A blank `currentFingerprint` (empty or whitespace only) falls back
                            // to the room's stored fingerprint.
                            Text(
                                if (state.keyChange.changed) "키가 바뀌었습니다 · 재확인 전에는 전송이 잠깁니다" else "지문 확인 후에만 전송이 풀립니다 · ${state.keyChange.currentFingerprint.ifBlank { room.fingerprint }}",
                                color = if (state.keyChange.changed) p.danger else p.dim,
                                fontSize = 7.8.sp,
                                lineHeight = 11.sp,
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        // Confirming is allowed both when the key changed and when it is merely
                        // unconfirmed. The same call covers both cases.
                        MiniPill(label = "확인", tint = p.mesh) {
                            viewModel.confirmPeerFingerprint(room.id)
                        }
                    }
                }

                Spacer(Modifier.height(8.dp))
                // A room with no entry in `roomPolicies` shows "기본값" instead of a hash. For a
                // stored policy only the first 10 characters are shown, or the whole string if it
                // is shorter.
                val policyHash = state.roomPolicies[room.id]?.let { PolicyValidator.hash(it).take(10) } ?: "기본값"
                Text(
                    "저장은 정책 + SHA-256 으로 합니다. 상대가 더 낮은 등급으로 맞추자고 하면(POLICY_SYNC) 거부하고 이 방에 경고를 남깁니다. · 해시 $policyHash",
                    color = p.dim.copy(alpha = 0.7f),
                    fontFamily = FontFamily.Monospace,
                    fontSize = 7.5.sp,
                    lineHeight = 10.sp,
                )

                Spacer(Modifier.height(6.dp))
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("닫기", color = p.dim)
                }
            }
        }
    }
}
