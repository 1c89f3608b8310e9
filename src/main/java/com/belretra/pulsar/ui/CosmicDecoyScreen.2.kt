package com.belretra.pulsar.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import com.belretra.pulsar.ui.theme.PulsarPalette
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.sin

// Animates a wave trace over a grid on a background.
@Composable
private fun ScopeCanvas(playing: Boolean, palette: PulsarPalette, modifier: Modifier = Modifier) {
    val phase = remember { mutableStateOf(0f) }
    // Keyed on Unit, so this loop runs for as long as the canvas is composed; 33 ms steps give
    // about 30 phase updates per second.
    LaunchedEffect(Unit) {
        while (true) {
            delay(33)
            phase.value += if (playing) 0.09f else 0.03f
        }
    }
    Canvas(modifier) {
        drawRect(color = palette.background)
        val gridColor = Color(0x1A67E0FF)
        var x = 0f
        while (x < size.width) {
            drawLine(gridColor, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1f)
            x += size.width / 12f
        }
        var y = 0f
        while (y < size.height) {
            drawLine(gridColor, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
            y += size.height / 5f
        }
        val path = Path()
        val amp = size.height * if (playing) 0.22f else 0.09f
        var px = 0f
        while (px <= size.width) {
            // t spans 0 to 9 radians across the width.
            val t = px / size.width * 9f
            val envelope = cos(0.4f * t - phase.value * 0.35f)
            // Peak |v| is at most 1.25 × amp, e.g. 27.5% of the height when playing, so the trace
            // stays inside the canvas.
            val v = sin(t + phase.value) * amp * envelope +
                sin(t * 2.7f - phase.value * 1.6f) * amp * 0.25f
            val py = size.height / 2f + v
            // The first sample starts the path; later ones join it.
            if (px == 0f) path.moveTo(px, py) else path.lineTo(px, py)
            px += 3f
        }
        drawPath(path, palette.accent, style = Stroke(width = 2f))
    }
}
