package com.belretra.pulsar.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.belretra.pulsar.ui.theme.LocalPulsarPalette

/* ---------------- 위장 잠금해제 아이콘 ----------------- */

@Composable
private fun DisguiseUnlockIcon(onClick: () -> Unit) {
    val p = LocalPulsarPalette.current
    Box(
        Modifier
            .size(26.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        androidx.compose.foundation.Canvas(Modifier.size(width = 11.dp, height = 13.dp)) {
            // Stroke width is 15% of the canvas width, so about 1.65dp at 11dp wide.
            val w = size.width; val h = size.height; val sw = w * 0.15f
            // Upper half-arc as the shackle, centred because 0.24 + 0.52 + 0.24 = 1. Its top sits
            // half a stroke down so the round stroke is not clipped at the canvas edge.
            drawArc(p.accent.copy(alpha = 0.45f), 180f, 180f, false,
                Offset(w * 0.24f, sw * 0.5f), Size(w * 0.52f, h * 0.54f), style = Stroke(sw, cap = StrokeCap.Round))
            drawRoundRect(p.dim.copy(alpha = 0.55f), topLeft = Offset(0f, h * 0.46f),
                size = Size(w, h * 0.54f), cornerRadius = CornerRadius(w * 0.22f))
            // A background-coloured dot at 70% height reads as a keyhole in the body, which spans
            // 46% to 100% of the height.
            drawCircle(p.background, radius = w * 0.085f, center = Offset(w / 2f, h * 0.7f))
        }
    }
}

private fun titleTapCount(titleTaps: androidx.compose.runtime.MutableState<Int>): Int = titleTaps.value
private fun setTitleTapCount(titleTaps: androidx.compose.runtime.MutableState<Int>, count: Int) { titleTaps.value = count }
// Three taps on the title request the unlock and reset the counter.
private fun onTitleTap(onUnlockRequest: () -> Unit, titleTaps: androidx.compose.runtime.MutableState<Int>) {
    setTitleTapCount(titleTaps, titleTapCount(titleTaps) + 1)
    if (titleTapCount(titleTaps) >= 3) {
        // The counter is zeroed before the callback runs, so later taps count from zero even if
        // the callback throws.
        setTitleTapCount(titleTaps, 0)
        onUnlockRequest()
    }
}

private fun draftText(draft: androidx.compose.runtime.MutableState<String>): String = draft.value
private fun setDraftText(draft: androidx.compose.runtime.MutableState<String>, text: String) { draft.value = text }
private fun sendFromKeyboard(messages: androidx.compose.runtime.snapshots.SnapshotStateList<Triple<String, Boolean, String>>, draft: androidx.compose.runtime.MutableState<String>, keyboardScope: androidx.compose.foundation.text.KeyboardActionScope) {
    // Blank or whitespace-only drafts are ignored; sent text keeps its surrounding whitespace.
    if (draftText(draft).isNotBlank()) { messages.add(Triple("나", true, draftText(draft))); setDraftText(draft, "") }
}
private fun sendDraft(messages: androidx.compose.runtime.snapshots.SnapshotStateList<Triple<String, Boolean, String>>, draft: androidx.compose.runtime.MutableState<String>) {
    if (draftText(draft).isNotBlank()) { messages.add(Triple("나", true, draftText(draft))); setDraftText(draft, "") }
}
