package com.belretra.pulsar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belretra.pulsar.ui.theme.LocalPulsarPalette

// A rounded, bordered button with an icon above a text label, whose colours change with its on state.
@Composable
private fun CallControl(icon: String, label: String, on: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Colours come from the composition's palette, so they follow the active theme.
    val p = LocalPulsarPalette.current
    // Padding comes after clickable, so the padded edge also takes taps. Background and border use
    // the same 11.dp shape so the fill meets the outline.
    Box(
        modifier
            .background(if (on) p.mesh.copy(alpha = 0.10f) else p.panelAlt, RoundedCornerShape(11.dp))
            .border(1.dp, if (on) p.mesh.copy(alpha = 0.45f) else p.line, RoundedCornerShape(11.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(icon, fontSize = 13.sp)
            // One line only, so a long label is cut rather than making the control taller.
            Text(label, color = if (on) p.text else p.dim, fontSize = 7.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
        }
    }
}
