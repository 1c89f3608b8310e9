package com.belretra.pulsar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belretra.pulsar.PulsarViewModel
import com.belretra.pulsar.core.Room
import com.belretra.pulsar.ghost.GhostPolicy
import com.belretra.pulsar.ghost.GhostProtocolEngine
import com.belretra.pulsar.ghost.SecurityProfile
import com.belretra.pulsar.ghost.summaryLabel
import com.belretra.pulsar.ui.theme.LocalPulsarPalette
import com.belretra.pulsar.ui.theme.PulsarPalette

@Composable
private fun MiniPill(label: String, tint: Color, onClick: () -> Unit) {
    val p = LocalPulsarPalette.current
    // A 999.dp corner radius is more than half the pill's height, so both ends stay fully round.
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
 * Suffixes follow the summary label in fixed order; a pending count of zero or below adds nothing.
 */
fun GhostPolicy.statusLine(pendingOffline: Int, identityChanged: Boolean): String = buildString {
    append(summaryLabel())
    if (identityChanged) append(" · 키 변경")
    if (pendingOffline > 0) append(" · 대기 $pendingOffline")
}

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
 * Clears the note so a result from an earlier apply does not sit beside the newly inserted
 * example.
 */
private fun applyExample(example: String, textState: MutableState<String>, noteState: MutableState<String>) {
    writeIntentText(textState, example)
    writeIntentNote(noteState, "")
}

private fun applyIntent(
    viewModel: PulsarViewModel,
    room: Room,
    textState: MutableState<String>,
    noteState: MutableState<String>,
) {
    // Applies the text as typed and leaves the field unchanged; only the note is replaced by the
    // result's note.
    val result = viewModel.applyIntentPolicy(room.id, readIntentText(textState))
    writeIntentNote(noteState, result.note)
}
