package com.belretra.pulsar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belretra.pulsar.PulsarViewModel
import com.belretra.pulsar.core.Room
import com.belretra.pulsar.ghost.IntentPolicyCompiler
import com.belretra.pulsar.ui.theme.LocalPulsarPalette

// This part of the RoomPolicySheet file holds the composable that draws the
// natural-language policy panel for a room: the input field, the examples,
// and the compiled result with its constitution check. It uses these members
// declared in other parts of the file:
//   private fun textValue(text: MutableState<String>): String
//   private fun setTextValue(text: MutableState<String>, value: String)
//   private fun noteValue(note: MutableState<String>): String
//   private fun setNoteValue(note: MutableState<String>, value: String)
//   private fun applyExample(example: String, text: MutableState<String>, note: MutableState<String>): Unit
//   private fun applyCompiled(viewModel: PulsarViewModel, room: Room, text: MutableState<String>, note: MutableState<String>): Unit
@Composable
private fun IntentPolicyComposer(
    room: Room,
    viewModel: PulsarViewModel,
) {
    val p = LocalPulsarPalette.current
    // The text is saveable and keyed by room id, so a draft survives configuration changes and
    // starts empty when the room changes. The note uses plain remember, so it is lost on
    // recreation and also resets per room.
    val text = rememberSaveable(room.id) { mutableStateOf("") }
    val note = remember(room.id) { mutableStateOf("") }
    val trimmed = textValue(text)
    // Keyed on the current text, so the compiler runs again only when the text changes, not on
    // every recomposition. Blank or whitespace-only input gives null, which hides the whole
    // preview section below.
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
            // This takes the remaining width, pushing the hint to the right edge.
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
            BasicTextField(
                value = textValue(text),
                onValueChange = {
                    setTextValue(text, it)
                    setNoteValue(note, "")
                },
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(color = p.text, fontSize = 11.sp),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                cursorBrush = SolidColor(p.accent),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder checks for empty rather than blank, so whitespace hides
                        // it even though no preview is produced.
                        if (textValue(text).isEmpty()) {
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
            // The chips scroll sideways instead of wrapping, so any number of examples keeps this
            // row to one line.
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
            // At most six reasons are listed. With 9 reasons, six lines are shown and then "외 3건"
            // for the other three.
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
                // The badge shows passed/total, coloured mesh when the check is ok and danger
                // otherwise.
                Text(
                    "🏛️ ${c.constitutionCode} ${c.constitutionPassed}/${c.constitutionTotal}",
                    color = if (c.constitutionOk) p.mesh else p.danger,
                    fontSize = 7.5.sp, fontFamily = FontFamily.Monospace,
                )
                Spacer(Modifier.weight(1f))
                Box(
                    modifier = Modifier
                        .background(
                            if (c.constitutionOk) p.accent else p.dim,
                            RoundedCornerShape(9.dp),
                        )
                        .clickable(enabled = c.constitutionOk) {
                            applyCompiled(viewModel, room, text, note)
                        }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                ) {
                    // The label colour is fixed rather than taken from the palette, to stay
                    // legible on both the accent and dim backgrounds.
                    Text(
                        "이 정책 바로 적용",
                        color = Color(0xFF061020), fontSize = 9.5.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // The note sits inside the preview block, so it is shown only while a non-blank
            // compiled preview exists.
            if (noteValue(note).isNotBlank()) {
                Spacer(Modifier.height(5.dp))
                Text(
                    noteValue(note),
                    color = p.mesh, fontSize = 8.sp, lineHeight = 11.sp,
                )
            }
        }
    }
}
