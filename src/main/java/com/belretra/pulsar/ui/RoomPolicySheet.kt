/*
 * Renders a room's security policy in Compose: a one-line badge that opens a bottom sheet, where
 * the user can pick a preset, toggle local-only delivery, confirm a peer fingerprint, or type a
 * natural-language intent that is compiled into a previewed policy. Each view reads the policy
 * from PulsarState.policyFor(room.id), and every change goes through PulsarViewModel
 * (setRoomPolicy, confirmPeerFingerprint, previewIntentPolicy, applyIntentPolicy). So the sheet
 * shows whatever state the caller passes in on the next recomposition, and it keeps no policy copy
 * of its own. policyColor gives the badge, the sheet header and the preset rows one shared tint
 * per policy. The intent panel keeps its input text and result note in per-room MutableState,
 * which is reached only through the small read and write helpers at the end of the file.
 */
package com.belretra.pulsar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belretra.pulsar.core.PulsarState
import com.belretra.pulsar.core.Room
import com.belretra.pulsar.ghost.GhostPolicy
import com.belretra.pulsar.ghost.RetentionMode
import com.belretra.pulsar.ghost.SecurityProfile
import com.belretra.pulsar.ghost.badgeLabel
import com.belretra.pulsar.ui.theme.LocalPulsarPalette
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.TextButton
import androidx.compose.ui.input.pointer.pointerInput
import com.belretra.pulsar.PulsarViewModel
import com.belretra.pulsar.ghost.PolicyValidator
import com.belretra.pulsar.ghost.RoomSecurityPolicy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import com.belretra.pulsar.ghost.IntentPolicyCompiler
import androidx.compose.runtime.MutableState
import com.belretra.pulsar.ghost.GhostProtocolEngine
import com.belretra.pulsar.ghost.summaryLabel
import com.belretra.pulsar.ui.theme.PulsarPalette

/**
 * Tappable one-line summary of the room's policy: the badge label, then a tail of transport,
 * retention and queue count, then a "바꾸기 ›" hint, all tinted by policyColor. The label is a
 * weighted child, so Row measures it after the tail and the hint, and it ellipsizes within its
 * share of the width that is left.
 */
@Composable
fun RoomPolicyBadge(
    state: PulsarState,
    room: Room,
    pendingOffline: Int,
    onClick: () -> Unit,
) {
    val p = LocalPulsarPalette.current
    val policy = state.policyFor(room.id)
    val color = policyColor(policy, p)
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 3.dp)
            .background(p.panel.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
            .border(0.75.dp, color.copy(alpha = 0.35f), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            policy.badgeLabel(), color = color, fontSize = 9.5.sp,
            fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        Spacer(Modifier.width(6.dp))
        // The tail always starts with the transport title and adds parts only when they carry
        // information. For example, NORMAL retention with pendingOffline = 3 gives "<transport
        // title> · 대기 3", and pendingOffline = 0 adds nothing.
        val tail = buildString {
            append(policy.transport.title)
            if (policy.retention != RetentionMode.NORMAL) append(" · ${policy.retention.title}")
            if (pendingOffline > 0) append(" · 대기 $pendingOffline")
        }
        Text(
            tail, color = p.dim.copy(alpha = 0.85f), fontSize = 8.sp,
            fontFamily = FontFamily.Monospace, maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.weight(1f))
        Text(
            "바꾸기 ›", color = color.copy(alpha = 0.85f), fontSize = 8.5.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}

/**
 * The order of the branches decides the colour when several flags hold at once. HIGH_ASSURANCE is
 * amber even when localOnly is set, GHOST and any localOnly policy are accent, and PRIVATE gets
 * mesh only if it is not localOnly, so PRIVATE with localOnly true comes out accent. Everything
 * else is dim.
 */
fun policyColor(policy: GhostPolicy, p: com.belretra.pulsar.ui.theme.PulsarPalette): Color = when {
    policy.profile == SecurityProfile.HIGH_ASSURANCE -> p.amber
    policy.profile == SecurityProfile.GHOST -> p.accent
    policy.localOnly -> p.accent
    policy.profile == SecurityProfile.PRIVATE -> p.mesh
    else -> p.dim
}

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
    val currentPolicy = state.policyFor(room.id)
    // Maps the stored policy back to a preset. The preset list below marks a row as selected only
    // when it equals this value.
    val current = RoomSecurityPolicy.fromPolicy(currentPolicy)

    // Full-screen scrim that dismisses on tap, with the card pinned to the bottom edge.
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
            // Content is capped at 620dp tall and scrolls inside that cap, so the long preset list
            // does not push the card off screen.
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
                // The intent composer sits above the presets and applies its result through the
                // view model on its own. It does not close the sheet.
                IntentPolicyComposer(room = room, viewModel = viewModel)
                Spacer(Modifier.height(12.dp))

                // One row per RoomSecurityPolicy entry. Tapping a row stores that preset's policy
                // for the room and closes the sheet.
                RoomSecurityPolicy.entries.forEach { preset ->
                    val selected = preset == current
                    val presetPolicy = preset.toPolicy()
                    // Carries the room's current local-only setting over to the chosen preset. If
                    // the room is local-only now, the preset's policy is toggled to local-only, so
                    // picking a preset does not switch offline-only delivery off. Otherwise the
                    // preset's policy is used as it is.
                    val localOnlyNow = if (currentPolicy.localOnly) presetPolicy.toggleLocalOnly(true) else presetPolicy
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
                                // Stores the policy before dismissing. The local-only pill and the
                                // fingerprint pill below call the view model without calling
                                // onDismiss, so those two leave the sheet open.
                                viewModel.setRoomPolicy(room.id, localOnlyNow)
                                onDismiss()
                            }
                            .padding(horizontal = 11.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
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
                        // The checkmark follows the same selected test as the row background and
                        // border.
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
                    // The label and tint come from currentPolicy, so the pill shows the new value
                    // only after the state passed in is updated.
                    MiniPill(
                        label = if (currentPolicy.localOnly) "ON" else "OFF",
                        tint = if (currentPolicy.localOnly) p.amber else p.dim,
                    ) {
                        // Flips only the local-only flag on the policy the room has now and keeps
                        // the rest of that policy as it is.
                        viewModel.setRoomPolicy(room.id, currentPolicy.toggleLocalOnly(!currentPolicy.localOnly))
                    }
                }

                // The fingerprint row exists only for policies that require mutual identity
                // verification.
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
                            // A key change takes priority and is shown in the danger colour.
                            // Otherwise the row shows the current fingerprint from keyChange, and
                            // falls back to room.fingerprint when that value is blank.
                            Text(
                                if (state.keyChange.changed) "키가 바뀌었습니다 · 재확인 전에는 전송이 잠깁니다" else "지문 확인 후에만 전송이 풀립니다 · ${state.keyChange.currentFingerprint.ifBlank { room.fingerprint }}",
                                color = if (state.keyChange.changed) p.danger else p.dim,
                                fontSize = 7.8.sp,
                                lineHeight = 11.sp,
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        MiniPill(label = "확인", tint = p.mesh) {
                            viewModel.confirmPeerFingerprint(room.id)
                        }
                    }
                }

                Spacer(Modifier.height(8.dp))
                // A hash appears only when the room has its own entry in state.roomPolicies, and
                // it shows the first 10 characters of PolicyValidator.hash of that entry. A room
                // with no entry shows "기본값", even though policyFor still supplies a policy for it.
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

// The natural-language policy panel for a room: the input field, the examples, and the compiled
// result with its constitution check.
@Composable
private fun IntentPolicyComposer(
    room: Room,
    viewModel: PulsarViewModel,
) {
    val p = LocalPulsarPalette.current
    // rememberSaveable keyed by room.id keeps the typed text across configuration changes and
    // resets it to empty when the sheet switches to another room.
    val text = rememberSaveable(room.id) { mutableStateOf("") }
    // Plain remember, also keyed by room.id: the apply result note is lost on configuration change
    // and is cleared when the room changes.
    val note = remember(room.id) { mutableStateOf("") }
    val trimmed = readIntentText(text)
    // The key is the raw field text, so every edit, whitespace included, asks the view model for a
    // new preview. Blank text yields null, and that hides the whole preview block below.
    val compiled = remember(trimmed) {
        if (trimmed.isNotBlank()) viewModel.previewIntentPolicy(trimmed) else null
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(p.accent.copy(alpha = 0.06f), RoundedCornerShape(12.dp))
            .border(0.75.dp, p.accent.copy(alpha = 0.30f), RoundedCornerShape(12.dp))
            .padding(horizontal = 11.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "✨ 말로 정책 자동 세팅",
                color = p.accent, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            Text(
                "한 줄이면 됩니다",
                color = p.dim.copy(alpha = 0.8f),
                fontSize = 7.5.sp, fontFamily = FontFamily.Monospace,
            )
        }
        Spacer(Modifier.height(6.dp))

        // 입력줄
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(p.panelAlt, RoundedCornerShape(9.dp))
                .border(0.75.dp, p.line, RoundedCornerShape(9.dp))
                .padding(horizontal = 9.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("✎", color = p.dim, fontSize = 10.sp)
            Spacer(Modifier.width(6.dp))
            // Each edit also clears the note, so the result of an earlier apply is not shown next
            // to text that has changed since.
            BasicTextField(
                value = readIntentText(text),
                onValueChange = {
                    writeIntentText(text, it)
                    writeIntentNote(note, "")
                },
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(color = p.text, fontSize = 11.sp),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                cursorBrush = SolidColor(p.accent),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder is drawn only while the field is empty. Because it comes
                        // before inner(), the cursor and typed text are drawn on top of it.
                        if (readIntentText(text).isEmpty()) {
                            Text(
                                "예: 캡처 막고 30초 뒤 자동 삭제",
                                color = p.dim.copy(alpha = 0.7f), fontSize = 10.sp,
                            )
                        }
                        inner()
                    }
                },
            )
        }

        Spacer(Modifier.height(6.dp))
        // 예시 칩
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.Top,
        ) {
            // Tapping a chip replaces the field text and clears the note. The new text changes the
            // remember key, so a preview for the example is compiled right away.
            IntentPolicyCompiler.EXAMPLES.forEach { example ->
                Box(
                    modifier = Modifier
                        .padding(end = 6.dp)
                        .background(p.accent.copy(alpha = 0.10f), RoundedCornerShape(999.dp))
                        .border(0.75.dp, p.accent.copy(alpha = 0.35f), RoundedCornerShape(999.dp))
                        .clickable { applyExample(example, text, note) }
                        .padding(horizontal = 9.dp, vertical = 4.dp),
                ) {
                    Text(
                        example,
                        color = p.accent.copy(alpha = 0.95f), fontSize = 7.8.sp,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1,
                    )
                }
            }
        }

        // 미리보기
        compiled?.let { c ->
            Spacer(Modifier.height(9.dp))
            Text(
                c.summaryLine,
                color = p.text, fontSize = 9.5.sp, fontWeight = FontWeight.Medium,
                lineHeight = 13.sp,
            )
            Spacer(Modifier.height(4.dp))
            // At most six reasons are listed. For example, 9 reasons show six lines followed by "·
            // 외 3건".
            c.reasons.take(6).forEach { r ->
                Text(
                    "· $r",
                    color = p.dim, fontSize = 7.8.sp, lineHeight = 11.sp,
                )
            }
            if (c.reasons.size > 6) {
                Text(
                    "· 외 ${c.reasons.size - 6}건",
                    color = p.dim.copy(alpha = 0.7f), fontSize = 7.5.sp,
                )
            }
            Spacer(Modifier.height(7.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows the constitution code with passed/total checks, in mesh when
                // constitutionOk and in danger otherwise.
                Text(
                    "🏛️ ${c.constitutionCode} ${c.constitutionPassed}/${c.constitutionTotal}",
                    color = if (c.constitutionOk) p.mesh else p.danger,
                    fontSize = 7.5.sp, fontFamily = FontFamily.Monospace,
                )
                Spacer(Modifier.weight(1f))
                // When the constitution check fails, the apply button is dimmed and its click is
                // disabled, so only a preview that passed can be applied.
                Box(
                    modifier = Modifier
                        .background(
                            if (c.constitutionOk) p.accent else p.dim,
                            RoundedCornerShape(9.dp),
                        )
                        .clickable(enabled = c.constitutionOk) {
                            // Sends the field text as it stands at click time, not the compiled
                            // preview, so the view model compiles the intent again itself.
                            applyIntent(viewModel, room, text, note)
                        }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                ) {
                    Text(
                        "이 정책 바로 적용",
                        color = Color(0xFF061020), fontSize = 9.5.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // Only non-blank notes are shown. applyIntent sets the note, and edits and example
            // chips clear it.
            if (readIntentNote(note).isNotBlank()) {
                Spacer(Modifier.height(5.dp))
                Text(
                    readIntentNote(note),
                    color = p.mesh, fontSize = 8.sp, lineHeight = 11.sp,
                )
            }
        }
    }
}

/**
 * Small rounded action chip. tint is used for the 14% fill, the 45% border and the label.
 */
@Composable
private fun MiniPill(label: String, tint: Color, onClick: () -> Unit) {
    val p = LocalPulsarPalette.current
    Box(
        Modifier.background(tint.copy(alpha = 0.14f), RoundedCornerShape(999.dp))
            .border(0.75.dp, tint.copy(alpha = 0.45f), RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(label, color = tint, fontSize = 8.5.sp, fontFamily = FontFamily.Monospace)
    }
}

/**
 * Builds a status string in a fixed order: summary, then the key-change marker, then the queue
 * count. For example, identityChanged = true and pendingOffline = 2 give "<summary> · 키 변경 · 대기
 * 2", and pendingOffline = 0 leaves out the queue part.
 */
fun GhostPolicy.statusLine(pendingOffline: Int, identityChanged: Boolean): String = buildString {
    append(summaryLabel())
    if (identityChanged) append(" · 키 변경")
    if (pendingOffline > 0) append(" · 대기 $pendingOffline")
}

/**
 * Returns the plan's own statusLabel unchanged.
 */
fun planStatus(plan: GhostProtocolEngine.SendPlan): String = plan.statusLabel

// State accessors for the text and note fields of IntentPolicyComposer.
private fun readIntentText(textState: MutableState<String>): String = textState.value

private fun writeIntentText(textState: MutableState<String>, value: String) {
    textState.value = value
}

private fun readIntentNote(noteState: MutableState<String>): String = noteState.value

private fun writeIntentNote(noteState: MutableState<String>, value: String) {
    noteState.value = value
}

/**
 * Same effect as typing the example by hand: the text is replaced and any earlier apply note is
 * cleared.
 */
private fun applyExample(example: String, textState: MutableState<String>, noteState: MutableState<String>) {
    writeIntentText(textState, example)
    writeIntentNote(noteState, "")
}

/**
 * Applies the current intent text to the room and stores the returned note, which the preview
 * block then shows under the apply button.
 */
private fun applyIntent(
    viewModel: PulsarViewModel,
    room: Room,
    textState: MutableState<String>,
    noteState: MutableState<String>,
) {
    val result = viewModel.applyIntentPolicy(room.id, readIntentText(textState))
    writeIntentNote(noteState, result.note)
}
