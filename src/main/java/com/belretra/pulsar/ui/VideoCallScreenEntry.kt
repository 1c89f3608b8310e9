/*
 * Builds the video call screen from the shared state. While a call is active it shows only the
 * in-call view. Otherwise it shows a call mode header above the panel for the chosen mode. The
 * mode is held in this composable's remembered state and starts as secure. The file also defines a
 * labelled control button that takes its colours from a style and dims itself when disabled.
 */
package com.belretra.pulsar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.belretra.pulsar.PulsarViewModel
import com.belretra.pulsar.core.PulsarState
import com.belretra.pulsar.ui.theme.LocalPulsarPalette

@Composable
fun VideoCallScreen(
    state: PulsarState,
    viewModel: PulsarViewModel,
    onClose: () -> Unit,
    onOpenChat: () -> Unit = {},
    onOpenPtt: () -> Unit = {}
) {
    val p = LocalPulsarPalette.current
    val call = state.videoCall
    // Plain remember keeps the mode across recompositions and during a call, so the last chosen
    // mode returns when the call ends, but it is lost if the composable leaves composition.
    var mode by remember { mutableStateOf(CallMode.SECURE) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(p.background)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // An active call replaces the whole pre-call layout, including the mode header.
        if (call.active) {
            InCall(state, viewModel, onClose, onOpenPtt)
        } else {
            // Before a call starts, the header lets the user pick between a secure call and a phone call.
            Column(modifier = Modifier.fillMaxSize()) {
                CallModeHeader(mode, { mode = it })
                // The weight gives the mode panel all the height left below the header.
                Box(modifier = Modifier.weight(1f)) {
                    when (mode) {
                        CallMode.SECURE -> BeforeCall(state, viewModel, onOpenChat)
                        CallMode.PHONE -> GeneralCallPanel(state, viewModel, onOpenChat)
                    }
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Botón de control
// ---------------------------------------------------------------------------

/** Estilo visual de un botón de control de la llamada. */
enum class CallControlStyle { NEUTRAL, ACTIVE, DANGER }

@Composable
fun CallControlButton(
    icon: ImageVector,
    label: String,
    style: CallControlStyle,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    val palette = LocalPulsarPalette.current
    // Each style maps to a container and content colour pair; for example, ACTIVE fills with the
    // accent colour and tints the icon with the background colour.
    val (container, content) = when (style) {
        CallControlStyle.NEUTRAL -> palette.surfaceVariant to palette.textPrimary
        CallControlStyle.ACTIVE -> palette.accent to palette.background
        CallControlStyle.DANGER -> palette.danger to palette.textPrimary
    }
    val shape = RoundedCornerShape(14.sdp)
    Column(
        modifier = modifier.width(74.sdp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Clipping before the background makes the fill follow the rounded shape, and only NEUTRAL
        // gets a 1dp outline on that shape.
        IconButton(
            onClick = onClick,
            enabled = enabled,
            modifier = Modifier
                .size(48.sdp)
                .clip(shape)
                .background(container)
                .then(
                    if (style == CallControlStyle.NEUTRAL) Modifier.border(1.dp, palette.outline, shape)
                    else Modifier
                )
                .applyIf(!enabled) { alpha(0.4f) }
        ) {
            // The label doubles as the icon's content description, so the text shown below is also
            // the accessible name.
            Icon(
                imageVector = icon,
                contentDescription = label,
                tint = content,
                modifier = Modifier.size(24.sdp)
            )
        }
        Spacer(Modifier.height(6.sdp))
        MonoLabel(label, color = palette.textSecondary)
    }
}

/**
 * The block runs on an empty Modifier and is chained after the receiver, so the existing chain is
 * kept. When the condition is false the receiver is returned unchanged; a disabled button gets
 * alpha 0.4 this way.
 */
private fun Modifier.applyIf(condition: Boolean, modifier: Modifier.() -> Modifier): Modifier =
    if (condition) then(modifier(Modifier)) else this
