/*
 * Draws two small parts of the video call screen with colors from the current palette: a numbered
 * step row and a pill-shaped target chip. The chip's fill, border and text color depend on the
 * selected flag. It keeps no selection state of its own and only reports taps through onClick.
 * selectCallTarget passes a room's id to the view model.
 */
package com.belretra.pulsar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belretra.pulsar.PulsarViewModel
import com.belretra.pulsar.core.Room
import com.belretra.pulsar.ui.theme.LocalPulsarPalette

// This file holds part of the top-level functions of the video call screen: a call step
// badge with its label, a selectable call target chip, and a helper that sets the call target.

private fun selectCallTarget(viewModel: PulsarViewModel, room: Room) {
    viewModel.setVideoCallTarget(room.id)
}

@Composable
internal fun CallStep(number: String, text: String) {
    val p = LocalPulsarPalette.current
    // Top alignment keeps the badge level with the first line when the step text wraps.
    Row(verticalAlignment = Alignment.Top) {
        // The badge is fixed at 17dp, so a longer number string does not widen it.
        Box(Modifier.size(17.dp).background(p.accent.copy(alpha = 0.18f), CircleShape), contentAlignment = Alignment.Center) {
            Text(number, color = p.accent, fontFamily = FontFamily.Monospace, fontSize = 8.5.sp)
        }
        Spacer(Modifier.width(8.dp))
        Text(text, color = p.text.copy(alpha = 0.88f), fontSize = 10.sp, lineHeight = 15.sp)
    }
}

@Composable
internal fun CallTargetChip(title: String, selected: Boolean, onClick: () -> Unit) {
    val p = LocalPulsarPalette.current
    Box(
        modifier = Modifier
            .background(if (selected) p.accent.copy(alpha = 0.14f) else Color.Transparent, RoundedCornerShape(50))
            .border(1.dp, if (selected) p.accent.copy(alpha = 0.55f) else p.line, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        // A single line keeps every chip the same height.
        Text(title, color = if (selected) p.text else p.dim, fontSize = 10.5.sp, maxLines = 1)
    }
}
