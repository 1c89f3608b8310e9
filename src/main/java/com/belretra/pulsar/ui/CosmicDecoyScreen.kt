package com.belretra.pulsar.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belretra.pulsar.core.PublicRadioChannel
import com.belretra.pulsar.core.PulsarState
import com.belretra.pulsar.radio.PublicRadioCatalog
import com.belretra.pulsar.ui.theme.LocalPulsarPalette
import com.belretra.pulsar.ui.theme.PulsarPalette
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.sin

@Composable
fun CosmicDecoyScreen(
    state: PulsarState,
    onUnlockRequest: () -> Unit,
    onOpenRadioDirectory: () -> Unit,
    onOpenDisasterFeed: () -> Unit,
    onDismissBanner: () -> Unit,
    onTogglePlayback: () -> Unit,
    onSelectChannel: (String) -> Unit,
    survivalMode: Boolean,
) {
    val palette = LocalPulsarPalette.current
    val playing = state.radio.playing
    val selectedChannel = PublicRadioCatalog.byId(state.radio.selectedId)
    // Plain remember, so the dial and tap count reset whenever this screen leaves composition.
    var freq by remember { mutableStateOf(432f) }
    var unlockTaps by remember { mutableStateOf(0) }
    val dialChannels = remember { PublicRadioCatalog.channels }

    // Spreads the channels evenly over the dial range.
    fun dialPosition(channels: List<PublicRadioChannel>, index: Int): Float =
        if (channels.size <= 1) 760f else 160f + index * (1240f / (channels.size - 1))

    // On an empty catalog, minByOrNull returns null and index 0 is used. getOrNull then yields no
    // channel, and the distance falls back to the single-channel 760 position, so nothing throws.
    val nearest = dialChannels.indices.minByOrNull { index -> abs(freq - dialPosition(dialChannels, index)) } ?: 0
    val nearestChannel = dialChannels.getOrNull(nearest)
    val nearestDistance = abs(freq - dialPosition(dialChannels, nearest))
    val onFreq = nearestChannel != null && nearestDistance < 14f
    // Clears the header tap counter periodically.
    LaunchedEffect(Unit) {
        while (true) {
            delay(900)
            if (unlockTaps > 0) {
                unlockTaps = 0
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier.clickable {
                    unlockTaps += 1
                    if (unlockTaps >= 3) {
                        // Cleared before the callback so a fourth tap starts a new count instead
                        // of unlocking again.
                        unlockTaps = 0
                        onUnlockRequest()
                    }
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .border(1.dp, palette.accent.copy(alpha = 0.55f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(modifier = Modifier.size(6.dp).background(palette.accent, CircleShape))
                }
                Spacer(Modifier.width(10.dp))
                Column {
                    Text("COSMIC NOISE", color = palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace, letterSpacing = 2.sp)
                    Text(if (survivalMode) "SURVIVAL \u00b7 E-INK" else "DEEP SPACE RECEIVER", color = palette.dim, fontSize = 8.5.sp, fontFamily = FontFamily.Monospace, letterSpacing = 1.sp)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Survival mode always shows a fixed 14% instead of the real battery level.
                Text("BAT ${if (survivalMode) "14" else state.batteryPercent}%", color = palette.dim, fontSize = 9.5.sp, fontFamily = FontFamily.Monospace)
                Spacer(Modifier.width(6.dp))
                DisguiseUnlockIcon(onUnlockRequest = onUnlockRequest)
            }
        }

        Spacer(Modifier.height(18.dp))

        // The banner and its spacer appear only while a banner exists, so the card shifts down
        // when it does.
        if (state.disaster.banner != null) {
            DisasterBanner(state, onOpenDisasterFeed, onDismissBanner)
            Spacer(Modifier.height(12.dp))
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = palette.panel),
        ) {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 15.dp)) {
                ScopeCanvas(active = playing, palette = palette, modifier = Modifier.fillMaxWidth().height(122.dp))
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    Text("%.1f".format(freq), color = palette.text, fontSize = 38.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                    Spacer(Modifier.width(6.dp))
                    // Only the unit label switches above 900; the number keeps the same scale.
                    Text(if (freq > 900) "MHz" else "Hz", color = palette.accent, fontSize = 12.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(bottom = 7.dp))
                    Spacer(Modifier.weight(1f))
                    Column(horizontalAlignment = Alignment.End) {
                        Text(if (playing) "\uC218\uC2E0 \uC911" else "\uB300\uAE30", color = if (playing) palette.mesh else palette.dim, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            if (playing && state.radio.playbackMode == "STREAM") "\uACF5\uAC1C \uC2A4\uD2B8\uB9BC" else if (playing) "\uB85C\uCEEC \uC218\uC2E0\uC74C" else "S/N \u221241 dB",
                            color = palette.dim,
                            fontSize = 8.5.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
                Spacer(Modifier.height(7.dp))
                Text(
                    if (playing && selectedChannel != null) selectedChannel.name else if (nearestChannel != null && nearestDistance < 40f) nearestChannel.name else "\uAD11\uB300\uC5ED \uC7A1\uC74C \uC2A4\uCE94",
                    color = if (playing || onFreq) palette.mesh else palette.dim,
                    fontSize = 11.5.sp,
                    maxLines = 1,
                )
                Spacer(Modifier.height(4.dp))
                // onValueChange calls onUnlockRequest on every change inside 1419.2..1421.6, so
                // one drag through that band can request unlock several times.
                Slider(
                    value = freq,
                    onValueChange = {
                        freq = it
                        if (abs(it - 1420.4f) < 1.2f) onUnlockRequest()
                    },
                    valueRange = 100f..1500f,
                    onValueChangeFinished = {
                        if (nearestChannel != null && nearestDistance < 26f) onSelectChannel(nearestChannel.id)
                    },
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                onClick = onOpenRadioDirectory,
                modifier = Modifier.weight(1f).height(50.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = palette.text),
            ) {
                Text("\uACF5\uAC1C \uB77C\uB514\uC624\nPUBLIC RADIO", fontSize = 8.5.sp, textAlign = TextAlign.Center, fontFamily = FontFamily.Monospace, letterSpacing = 0.8.sp)
            }
            Button(
                onClick = onTogglePlayback,
                modifier = Modifier.weight(1f).height(50.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (playing) palette.panelAlt else palette.accent,
                    contentColor = if (playing) palette.text else Color(0xFF08131F),
                ),
            ) {
                Text(if (playing) "\u25A0 \uC815\uC9C0" else "\u25B6 \uC218\uC2E0", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        // Takes the remaining height so the footer row sits at the bottom of the screen.
        Spacer(Modifier.weight(1f))

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("CH 01 \u00B7 ${state.radio.playbackMode}", color = palette.dim, fontSize = 8.5.sp, fontFamily = FontFamily.Monospace)
            Text(
                "1420.4 MHz",
                color = palette.dim.copy(alpha = 0.8f),
                fontSize = 8.5.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.clickable {
                    // Moves the dial to the label's value before requesting unlock, so the readout
                    // matches when the screen is shown again.
                    freq = 1420.4f
                    onUnlockRequest()
                },
            )
        }
    }
}

// Small receiver-style button that opens the unlock flow directly.
@Composable
private fun DisguiseUnlockIcon(onUnlockRequest: () -> Unit) {
    val palette = LocalPulsarPalette.current
    OutlinedButton(
        onClick = onUnlockRequest,
        modifier = Modifier.size(44.dp),
        shape = RoundedCornerShape(14.dp),
        contentPadding = PaddingValues(0.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = palette.text),
    ) {
        Box(Modifier.size(22.dp)) {
            Box(Modifier.align(Alignment.Center).size(5.dp).background(palette.accent, CircleShape))
            Box(Modifier.align(Alignment.Center).size(16.dp).border(1.4.dp, palette.dim, CircleShape))
        }
    }
}

@Composable
private fun ScopeCanvas(active: Boolean, palette: PulsarPalette, modifier: Modifier = Modifier) {
    val infinite = rememberInfiniteTransition(label = "scope")
    // Radius is in raw pixels, not dp, so the pulse covers a different share of the canvas on
    // different densities.
    val radius by infinite.animateFloat(
        initialValue = 10f,
        targetValue = 330f,
        animationSpec = infiniteRepeatable(tween(4000), RepeatMode.Restart),
        label = "scope_radius",
    )
    val accent = palette.accent
    val alert = palette.alert
    Canvas(modifier = modifier) {
        drawRoundRect(color = palette.panelAlt, cornerRadius = CornerRadius(14.dp.toPx()), size = size)
        // Centre is off to the right and slightly below middle. The rings at 17, 34 and 51 dp are
        // drawn around it.
        val cx = size.width * 0.63f
        val cy = size.height * 0.55f
        for (ring in 1..3) {
            drawCircle(color = accent.copy(alpha = 0.18f), radius = ring * 17.dp.toPx(), center = Offset(cx, cy), style = Stroke(width = 1.dp.toPx()))
        }
        drawLine(color = accent.copy(alpha = 0.2f), start = Offset(cx, 9.dp.toPx()), end = Offset(cx, size.height - 9.dp.toPx()), strokeWidth = 1.dp.toPx())
        drawLine(color = accent.copy(alpha = 0.2f), start = Offset(17.dp.toPx(), cy), end = Offset(size.width - 17.dp.toPx(), cy), strokeWidth = 1.dp.toPx())
        if (active) {
            drawCircle(accent, 3.dp.toPx(), Offset(cx, cy))
            drawCircle(
                color = accent.copy(alpha = 0.55f * (1f - radius / 330f)),
                radius = radius,
                center = Offset(cx, cy),
                style = Stroke(width = 1.5.dp.toPx()),
            )
        } else {
            drawCircle(accent.copy(alpha = 0.38f), 2.dp.toPx(), Offset(cx, cy))
        }
        val waveformPoints = 189
        val waveformStartDivisor = 1f
        val waveformSparseChance = 0.72f
        val phase = 1.3f
        val left = 14.dp.toPx()
        val top = 16.dp.toPx()
        val waveformWidth = size.width * waveformStartDivisor - 28.dp.toPx()
        val waveformHeight = size.height * 0.58f
        // With 189 points the last one starts one step short of the right inset.
        val step = waveformWidth / waveformPoints
        val amp = waveformHeight * 0.42f
        for (x in 0 until waveformPoints) {
            val px = left + x * step
            // The weights 0.6 and 0.4 sum to 1, so raw stays within -1..1. Each point then stays
            // within 0.42 of the band height from its midline.
            val raw = sin(x * 0.17f + phase) * 0.6f + sin(x * 0.053f) * 0.4f
            val py = top + waveformHeight / 2f - raw * amp
            // Multiplying in Long keeps the hash exact: 188 * 2654435761 is about 5.0e11, which
            // overflows Int. phase.toLong() truncates 1.3 to 1. The low 16 bits over 65535 give a
            // value in 0..1, so roughly 28% of points land above 0.72 and draw as dots. The
            // pattern is the same on every frame.
            val sparse = ((x * 2654435761L + phase.toLong()) and 0xFFFFL) / 65535f
            if (sparse > waveformSparseChance) {
                drawCircle(alert, 2.2.dp.toPx(), Offset(px, py))
            } else {
                drawLine(
                    color = accent.copy(alpha = 0.7f),
                    start = Offset(px, top + waveformHeight / 2f),
                    end = Offset(px, py),
                    strokeWidth = 1.2.dp.toPx(),
                )
            }
        }
        val minimapLeft = 14.dp.toPx()
        val tickCount = 36
        val tickGap = 2.2.dp.toPx()
        val minimapWidth = size.width - 28.dp.toPx()
        // E.g. 300 dp of width minus 35 gaps of 2.2 dp leaves 223 dp, or about 6.2 dp per tick.
        // Narrow canvases are held at 1.5 dp.
        val tickWidth = ((minimapWidth - (tickCount - 1) * tickGap) / tickCount).coerceAtLeast(1.5.dp.toPx())
        val tickHeight = 8.dp.toPx()
        val tickTop = size.height - 22.dp.toPx()
        // Indices must stay below tickCount (36) to be drawn.
        val hotTicks = setOf(5, 6, 14, 19, 20, 27, 34)
        for (x in 0 until tickCount) {
            drawRoundRect(
                color = if (x in hotTicks) alert.copy(alpha = 0.7f) else accent.copy(alpha = 0.16f),
                topLeft = Offset(minimapLeft + x * (tickWidth + tickGap), tickTop),
                size = Size(tickWidth, tickHeight),
                cornerRadius = CornerRadius(1.5.dp.toPx()),
            )
        }
    }
}
