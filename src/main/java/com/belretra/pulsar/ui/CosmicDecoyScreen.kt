/*
 * Draws a disguised receiver-style screen, a PIN keypad sheet and a decoy chat screen, each with
 * hidden gestures that call an unlock callback. On the receiver screen, a local dial frequency is
 * matched against evenly spaced catalog channels. That match sets the channel label and highlight,
 * and picks a channel when a drag ends. A header tap counter is cleared by a repeating timer, so
 * taps must arrive quickly. The PIN sheet collects six digits; the sixth digit submits them,
 * either as a two-step setup with confirmation or as a check against a gate result. The chat
 * screen keeps its messages, draft and title tap count in local state, which the top-level helpers
 * read and change.
 */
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
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material3.TextButton
import androidx.compose.ui.input.pointer.pointerInput
import com.belretra.pulsar.PulsarViewModel
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.ImeAction

/**
 * Reads playback and channel data from state and keeps only the dial frequency and the tap counter
 * locally, so both reset whenever the screen leaves composition. Unlock can be requested in five
 * ways: three quick header taps, the small icon button, dragging the dial near 1420.4, tapping the
 * footer label, or whatever calls the callback elsewhere.
 */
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
    // The dial starts at 432, which lies inside the slider range of 100 to 1500 and is shown with
    // the Hz unit.
    var freq by remember { mutableStateOf(432f) }
    var unlockTaps by remember { mutableStateOf(0) }
    // Remembered without keys, so the channel list is read once and later catalog changes do not
    // reach this screen.
    val dialChannels = remember { PublicRadioCatalog.channels }

    // Spreads the channels evenly over the dial range.
    fun dialPosition(channels: List<PublicRadioChannel>, index: Int): Float =
        if (channels.size <= 1) 760f else 160f + index * (1240f / (channels.size - 1))

    // Picks the channel whose dial position is closest to freq. With 8 channels the spacing is
    // 1240/7 ≈ 177.1, giving 160, 337.1, 514.3 and so on. At freq 432 the distances are 272, 94.9
    // and 82.3, so index 2 wins. An empty list falls back to index 0.
    val nearest = dialChannels.indices.minByOrNull { index -> abs(freq - dialPosition(dialChannels, index)) } ?: 0
    val nearestChannel = dialChannels.getOrNull(nearest)
    // With an empty list, dialPosition returns 760 and the distance is still computed, but
    // nearestChannel is null, so every check below stays false.
    val nearestDistance = abs(freq - dialPosition(dialChannels, nearest))
    // Three distance thresholds are used: under 14 highlights the label, under 40 shows the
    // channel name, and under 26 selects the channel when a drag ends.
    val onFreq = nearestChannel != null && nearestDistance < 14f
    // Clears the header tap counter periodically.
    LaunchedEffect(Unit) {
        // The loop ends only when the effect's coroutine is cancelled, which happens when the
        // screen leaves composition.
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
            // Each tap raises the shared counter. The third tap before the timer clears it resets
            // the count and requests unlock.
            Row(
                modifier = Modifier.clickable {
                    unlockTaps += 1
                    if (unlockTaps >= 3) {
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
                    // The subtitle switches with survivalMode and has no other effect on layout.
                    Text(if (survivalMode) "SURVIVAL \u00b7 E-INK" else "DEEP SPACE RECEIVER", color = palette.dim, fontSize = 8.5.sp, fontFamily = FontFamily.Monospace, letterSpacing = 1.sp)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // In survival mode the battery figure is a fixed 14 rather than
                // state.batteryPercent.
                Text("BAT ${if (survivalMode) "14" else state.batteryPercent}%", color = palette.dim, fontSize = 9.5.sp, fontFamily = FontFamily.Monospace)
                Spacer(Modifier.width(6.dp))
                // A second unlock path that needs only a single tap.
                DisguiseUnlockIcon(onUnlockRequest = onUnlockRequest)
            }
        }

        Spacer(Modifier.height(18.dp))

        // The banner row is always drawn: the alert while one exists, otherwise the idle row that
        // opens the feed.
        DisasterBanner(state, onOpenDisasterFeed, onDismissBanner)
        Spacer(Modifier.height(12.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = palette.panel),
        ) {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 15.dp)) {
                // The pulse ring animates only while playing. Otherwise a small static dot is
                // drawn.
                ScopeCanvas(active = playing, palette = palette, modifier = Modifier.fillMaxWidth().height(122.dp))
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    // String.format uses the default locale, so the decimal separator follows the
                    // device language.
                    Text("%.1f".format(freq), color = palette.text, fontSize = 38.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                    Spacer(Modifier.width(6.dp))
                    // The unit label flips above 900: 432 shows Hz, and 1420.4 shows MHz.
                    Text(if (freq > 900) "MHz" else "Hz", color = palette.accent, fontSize = 12.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(bottom = 7.dp))
                    Spacer(Modifier.weight(1f))
                    Column(horizontalAlignment = Alignment.End) {
                        Text(if (playing) "\uC218\uC2E0 \uC911" else "\uB300\uAE30", color = if (playing) palette.mesh else palette.dim, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold)
                        // Picks one of three lines: stream text when playing in STREAM mode, local
                        // text for any other mode while playing, and a fixed S/N reading when
                        // idle.
                        Text(
                            if (playing && state.radio.playbackMode == "STREAM") "\uACF5\uAC1C \uC2A4\uD2B8\uB9BC" else if (playing) "\uB85C\uCEEC \uC218\uC2E0\uC74C" else "S/N \u221241 dB",
                            color = palette.dim,
                            fontSize = 8.5.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
                Spacer(Modifier.height(7.dp))
                // Label priority: the selected channel's name while playing, then the nearest
                // channel within 40, then fallback text. The color is the mesh color when playing
                // or within 14 of a channel.
                Text(
                    if (playing && selectedChannel != null) selectedChannel.name else if (nearestChannel != null && nearestDistance < 40f) nearestChannel.name else "\uAD11\uB300\uC5ED \uC7A1\uC74C \uC2A4\uCE94",
                    color = if (playing || onFreq) palette.mesh else palette.dim,
                    fontSize = 11.5.sp,
                    maxLines = 1,
                )
                Spacer(Modifier.height(4.dp))
                // onValueChange requests unlock on every change that lands strictly between 1419.2
                // and 1421.6, so one drag through that band can call it several times.
                // onValueChangeFinished reads nearestChannel and nearestDistance from the latest
                // composition, and selects that channel only if it is within 26.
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
            // Colors invert with playback. The dark fixed content color is used only on the accent
            // background while idle.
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

        // Takes all remaining height so the footer row sits at the bottom of the screen.
        Spacer(Modifier.weight(1f))

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The channel number is fixed text. Only the playback mode after it comes from state.
            Text("CH 01 \u00B7 ${state.radio.playbackMode}", color = palette.dim, fontSize = 8.5.sp, fontFamily = FontFamily.Monospace)
            Text(
                "1420.4 MHz",
                color = palette.dim.copy(alpha = 0.8f),
                fontSize = 8.5.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.clickable {
                    // Sets the dial to the same value that the slider band reacts to before
                    // requesting unlock, so the dial readout matches the label.
                    freq = 1420.4f
                    onUnlockRequest()
                },
            )
        }
    }
}

/* ---------------- 위장 잠금해제 아이콘 ----------------- */

// Small receiver-style button that opens the unlock flow directly.
@Composable
private fun DisguiseUnlockIcon(onUnlockRequest: () -> Unit) {
    val palette = LocalPulsarPalette.current
    // Zero content padding keeps the 22 dp glyph centered inside the 44 dp button instead of being
    // squeezed by the default button padding.
    OutlinedButton(
        onClick = onUnlockRequest,
        modifier = Modifier.size(44.dp),
        shape = RoundedCornerShape(14.dp),
        contentPadding = PaddingValues(0.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = palette.text),
    ) {
        // A filled 5 dp dot inside a 16 dp ring, both centered in one box.
        Box(Modifier.size(22.dp)) {
            Box(Modifier.align(Alignment.Center).size(5.dp).background(palette.accent, CircleShape))
            Box(Modifier.align(Alignment.Center).size(16.dp).border(1.4.dp, palette.dim, CircleShape))
        }
    }
}

/**
 * Draws a decorative scope panel: fixed rings and crosshair, a center mark, a waveform strip and a
 * row of ticks. Only the center mark and the expanding ring depend on active. Everything else is
 * drawn identically on every frame.
 */
@Composable
private fun ScopeCanvas(active: Boolean, palette: PulsarPalette, modifier: Modifier = Modifier) {
    val infinite = rememberInfiniteTransition(label = "scope")
    // The radius grows from 10 to 330 over 4 seconds and then restarts. Alpha is 0.55 × (1 −
    // r/330), for example 0.275 at r = 165, so the ring has faded to zero by the time it jumps
    // back to 10.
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
        // The center sits right of and slightly below the middle. All rings, crosshair lines and
        // center dots use it.
        val cx = size.width * 0.63f
        val cy = size.height * 0.55f
        // Three rings at 17, 34 and 51 dp.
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
        // The phase is a constant, so the waveform is the same on every frame. A start divisor of
        // 1 leaves the width unchanged.
        val waveformPoints = 189
        val waveformStartDivisor = 1f
        val waveformSparseChance = 0.72f
        val phase = 1.3f
        val left = 14.dp.toPx()
        val top = 16.dp.toPx()
        val waveformWidth = size.width * waveformStartDivisor - 28.dp.toPx()
        val waveformHeight = size.height * 0.58f
        // Spreads 189 samples across the panel width minus 14 dp on each side.
        val step = waveformWidth / waveformPoints
        val amp = waveformHeight * 0.42f
        for (x in 0 until waveformPoints) {
            val px = left + x * step
            // The two sine weights add up to 1, so raw stays within −1 to 1. The drawn amplitude
            // is 42% of the strip height around its midline.
            val raw = sin(x * 0.17f + phase) * 0.6f + sin(x * 0.053f) * 0.4f
            val py = top + waveformHeight / 2f - raw * amp
            // phase.toLong() is 1. Each index is multiplied by a fixed constant, the result is
            // masked to 16 bits and scaled to 0..1. For x = 0 this gives 1/65535, which draws a
            // line. Values above 0.72 draw an alert dot instead.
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
        // Divides the strip width, less 35 gaps, among 36 ticks, with a floor of 1.5 dp. For a 300
        // dp strip: (300 − 77) / 36 ≈ 6.2 dp each.
        val tickWidth = ((minimapWidth - (tickCount - 1) * tickGap) / tickCount).coerceAtLeast(1.5.dp.toPx())
        val tickHeight = 8.dp.toPx()
        // The tick row starts 22 dp above the bottom and is 8 dp tall, so it ends 14 dp from the
        // bottom.
        val tickTop = size.height - 22.dp.toPx()
        // Fixed tick indices are drawn in the alert color. All others use the faint accent.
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

/**
 * In setup mode, two equal six-digit entries go to onSetup. In normal mode, each six-digit entry
 * goes to onSubmit, and the returned Gate sets the outcome. lockSeconds is read only after a
 * LOCKED result.
 */
@Composable
fun PinSheet(
    setupRequired: Boolean,
    onSubmit: (String) -> PulsarViewModel.Gate,
    onSetup: (String) -> Boolean,
    lockSeconds: () -> Int,
    onDismiss: () -> Unit,
) {
    val palette = LocalPulsarPalette.current
    // pin holds the digits being typed. confirm holds the first setup entry while the second is
    // typed.
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var settingNew by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    // Remembered without keys, so if setupRequired changes while the sheet is open, the initial
    // message is not recomputed.
    var message by remember {
        mutableStateOf(if (setupRequired) "새 PIN 6자리를 정하세요" else "보안 구역 진입 코드")
    }

    // Runs only from the keypad, when the sixth digit lands.
    fun submit() {
        // settingNew is only ever set inside this branch, so setup can start only when
        // setupRequired is true. After that, the flag keeps the second step on this path.
        if (setupRequired || settingNew) {
            if (!settingNew) {
                // The first step moves the entry into confirm and clears pin for the repeat entry.
                confirm = pin; pin = ""; settingNew = true
                message = "같은 PIN 을 한 번 더 입력하세요"
                error = false
            } else if (pin == confirm) {
                // If onSetup returns false, pin stays at six digits, so digit keys are ignored
                // until C or ⌫ is pressed.
                if (onSetup(pin)) onDismiss() else message = "이미 설정되어 있습니다"
            } else {
                // A mismatch discards both entries and starts again from the first step.
                settingNew = false; confirm = ""; pin = ""; error = true
                message = "두 번의 입력이 일치하지 않습니다"
            }
            return
        }
        when (onSubmit(pin)) {
            PulsarViewModel.Gate.UNLOCKED -> onDismiss()
            PulsarViewModel.Gate.LOCKED -> {
                error = true; pin = ""
                val seconds = lockSeconds()
                // Splits the remaining lock time into minutes and seconds. For example, 125
                // seconds shows 2 and 5. Zero or less shows a plain locked message.
                message = if (seconds > 0) "잠김 · ${seconds / 60}분 ${seconds % 60}초" else "보안 구역 잠김"
            }
            else -> { error = true; pin = ""; message = "PIN 이 일치하지 않습니다" }
        }
    }

    // The dimmed backdrop fills the screen, and tapping it dismisses the sheet.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.86f))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Card(
            shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
            colors = CardDefaults.cardColors(containerColor = palette.panel),
        ) {
            // The empty tap detector consumes taps inside the card, so they do not reach the
            // backdrop's dismiss click.
            Column(
                Modifier
                    .fillMaxWidth()
                    .pointerInput(Unit) { detectTapGestures {} }
                    .padding(20.dp)
                    .navigationBarsPadding(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    if (setupRequired) "PULSAR 잠금 설정" else "보안 구역 접근",
                    color = palette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(16.dp))
                // PIN 도트
                Row(horizontalArrangement = Arrangement.spacedBy(11.dp)) {
                    // Six dots, filled for each typed digit. Both outline and fill turn to the
                    // danger color while error is set.
                    repeat(6) { i ->
                        Box(
                            Modifier
                                .size(11.dp)
                                .border(1.5.dp, if (error) palette.danger else palette.accent.copy(alpha = 0.6f), CircleShape)
                                .background(
                                    if (i < pin.length) (if (error) palette.danger else palette.accent) else Color.Transparent,
                                    CircleShape,
                                ),
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    message, color = if (error) palette.danger else palette.dim,
                    fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                )
                Spacer(Modifier.height(14.dp))
                // 키패드
                val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "C", "0", "⌫")
                // The 12 keys are split into four rows of three, with C and ⌫ beside 0 in the last
                // row.
                for (row in keys.chunked(3)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(9.dp), modifier = Modifier.fillMaxWidth()) {
                        for (key in row) {
                            Box(
                                Modifier
                                    .weight(1f)
                                    .height(52.dp)
                                    .border(1.dp, palette.line, RoundedCornerShape(13.dp))
                                    .clickable {
                                        // C clears digits and error. ⌫ removes one digit but
                                        // leaves error as it is. A digit is accepted only below
                                        // six, and it clears error.
                                        when (key) {
                                            "C" -> { pin = ""; error = false }
                                            "⌫" -> if (pin.isNotEmpty()) pin = pin.dropLast(1)
                                            else -> if (pin.length < 6) {
                                                pin += key; error = false
                                                if (pin.length == 6) submit()
                                            }
                                        }
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    key,
                                    color = if (key == "C" || key == "⌫") palette.dim else palette.text,
                                    fontSize = if (key == "C" || key == "⌫") 12.sp else 20.sp,
                                    fontFamily = FontFamily.Monospace,
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(9.dp))
                }
                Text(
                    "PIN 은 PBKDF2 로 해시해 기기에만 저장합니다 · 10회 실패 시 15분 잠금",
                    color = palette.dim.copy(alpha = 0.7f), fontSize = 8.sp, lineHeight = 12.sp,
                )
                TextButton(onClick = onDismiss) {
                    Text("닫기", color = palette.dim, fontSize = 10.sp, letterSpacing = 2.sp)
                }
            }
        }
    }
}

// Decoy chat screen: header bar, message list and input row.
@Composable
fun DecoyChatScreen(
    onBack: () -> Unit,
    onUnlockRequest: () -> Unit = {},
) {
    // Fixed light colors that ignore the app palette, so this screen does not share the receiver
    // screen's look.
    val paper = Color(0xFFF2F1ED)
    val ink = Color(0xFF191919)
    // Messages, draft and tap count live only in this composition and are lost when the screen
    // leaves it. They are kept as state objects so the top-level helpers can change them.
    val messages = remember { mutableStateListOf<String>() }
    val draft = remember { mutableStateOf("") }
    val titleTaps = remember { mutableStateOf(0) }

    Column(
        modifier = Modifier.fillMaxSize().background(paper),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) {
                Text("‹", color = ink, fontSize = 26.sp)
            }
            // Tapping the title counts towards the unlock request
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onTitleTapped(onUnlockRequest, titleTaps) },
            ) {
                Text("메시지", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("대화 없음", color = Color(0xFF9A978F), fontSize = 10.sp)
            }
            Text("☰", color = Color(0xFF8D8A83), fontSize = 18.sp)
        }

        LazyColumn(
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // Entries that start with "Pulsar:" are aligned right with a yellow bubble, and all
            // others left. The shown text is everything after the first ": ", so "Pulsar: hi"
            // shows "hi".
            items(messages) { msg ->
                val isMine = msg.startsWith("Pulsar:")
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = if (isMine) Alignment.CenterEnd else Alignment.CenterStart,
                ) {
                    Text(
                        text = msg.substringAfter(": "),
                        color = ink,
                        fontSize = 11.sp,
                        modifier = Modifier
                            .background(if (isMine) Color(0xFFFFF3C2) else Color.White, shape = RoundedCornerShape(7.dp))
                            .padding(10.dp),
                    )
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().background(Color.White).padding(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Single-line field whose IME Send action goes through onKeyboardSend, which takes the
            // same path as the button.
            OutlinedTextField(
                value = draft.readDraft(),
                onValueChange = { draft.writeDraft(it) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("메시지 입력") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { onKeyboardSend(messages, draft, this) }),
            )
            Spacer(modifier = Modifier.width(8.dp))
            Button(
                onClick = { onSendClick(messages, draft) },
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFE25A), contentColor = Color(0xFF3A2F00)),
            ) {
                Text("➤")
            }
        }
    }
}

/**
 * The count is reset when it reaches five, so each fifth tap calls onUnlockRequest once and later
 * taps count from zero.
 */
private fun onTitleTapped(onUnlockRequest: () -> Unit, titleTaps: MutableState<Int>) {
    // Nothing clears this counter over time, so five taps reach unlock no matter how far apart
    // they are.
    val next = titleTaps.value + 1
    titleTaps.value = next
    if (next >= 5) {
        titleTaps.value = 0
        onUnlockRequest()
    }
}

/**
 * Trims the draft and ignores it if nothing is left. Otherwise it appends the user's line, clears
 * the draft and appends a canned reply, so every send adds exactly two entries. For example, "  hi
 * " is stored as "Pulsar: hi".
 */
private fun onSendClick(
    messages: SnapshotStateList<String>,
    draft: MutableState<String>,
) {
    val cleaned = draft.readDraft().trim()
    if (cleaned.isEmpty()) return

    messages += "Pulsar: $cleaned"
    draft.writeDraft("")
    messages += "Mom: Did you eat?"
}

private fun onKeyboardSend(
    messages: SnapshotStateList<String>,
    draft: MutableState<String>,
    scope: KeyboardActionScope,
) {
    // Sends first so the draft is cleared before the IME's default Send behavior runs.
    onSendClick(messages, draft)
    scope.defaultKeyboardAction(ImeAction.Send)
}

/**
 * Thin accessors, so the helpers read and write the draft through one place.
 */
private fun MutableState<String>.readDraft() = value
private fun MutableState<String>.writeDraft(text: String) {
    value = text
}

/**
 * Getter and setter over the tap state, used by onTitleTap.
 */
private fun titleTapCount(titleTaps: androidx.compose.runtime.MutableState<Int>): Int = titleTaps.value
private fun setTitleTapCount(titleTaps: androidx.compose.runtime.MutableState<Int>, count: Int) { titleTaps.value = count }
// Three taps on the title request the unlock and reset the counter.
private fun onTitleTap(onUnlockRequest: () -> Unit, titleTaps: androidx.compose.runtime.MutableState<Int>) {
    setTitleTapCount(titleTaps, titleTapCount(titleTaps) + 1)
    // Reads the count again after the increment, so the third tap meets the limit and resets the
    // counter to zero.
    if (titleTapCount(titleTaps) >= 3) {
        setTitleTapCount(titleTaps, 0)
        onUnlockRequest()
    }
}

private fun draftText(draft: androidx.compose.runtime.MutableState<String>): String = draft.value
private fun setDraftText(draft: androidx.compose.runtime.MutableState<String>, text: String) { draft.value = text }
/**
 * Works on a list of (sender, own-message flag, text) triples, a different element type from the
 * String list in DecoyChatScreen. A blank draft is ignored, and non-blank text is stored
 * untrimmed.
 */
private fun sendFromKeyboard(messages: androidx.compose.runtime.snapshots.SnapshotStateList<Triple<String, Boolean, String>>, draft: androidx.compose.runtime.MutableState<String>, keyboardScope: androidx.compose.foundation.text.KeyboardActionScope) {
    if (draftText(draft).isNotBlank()) { messages.add(Triple("나", true, draftText(draft))); setDraftText(draft, "") }
}
/**
 * Same body as sendFromKeyboard, without the keyboard scope parameter.
 */
private fun sendDraft(messages: androidx.compose.runtime.snapshots.SnapshotStateList<Triple<String, Boolean, String>>, draft: androidx.compose.runtime.MutableState<String>) {
    if (draftText(draft).isNotBlank()) { messages.add(Triple("나", true, draftText(draft))); setDraftText(draft, "") }
}
