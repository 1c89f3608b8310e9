package com.belretra.pulsar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belretra.pulsar.core.AlertLevel
import com.belretra.pulsar.core.PulsarState
import com.belretra.pulsar.ui.theme.LocalPulsarPalette

// Warning and emergency alerts are drawn in the danger tone, everything else in amber.
@Composable
fun DisasterBanner(
    state: PulsarState,
    onClick: () -> Unit,
    onDismiss: () -> Unit,
) {
    val p = LocalPulsarPalette.current
    val b = state.disaster.banner
    // A null banner counts as not warning, so the idle placeholder row is drawn in amber.
    val warn = b != null && (b.level == AlertLevel.WARNING || b.level == AlertLevel.EMERGENCY)
    val tone = if (warn) p.danger else p.amber
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(tone.copy(alpha = 0.09f), RoundedCornerShape(11.dp))
            .border(1.dp, tone.copy(alpha = 0.45f), RoundedCornerShape(11.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(if (warn) "\uD83D\uDEA8" else "\u26C8\uFE0F", fontSize = 13.sp)
        Spacer(Modifier.width(7.dp))
        // Weight 1f gives the text column only the width left beside the icon and close button, so
        // long text is cut to one line instead of pushing the button out.
        Column(Modifier.weight(1f)) {
            // With a banner, the source is shown in brackets before the title, as "[source]
            // title".
            Text(
                if (b == null) "\uACF5\uC2DD \uC7AC\uB09C\u00B7\uAE30\uC0C1\uD2B9\uBCF4 \uB300\uAE30 \u00B7 \uACF5\uAC1C \uD53C\uB4DC"
                else "[${b.source}] ${b.title}",
                color = if (warn) Color(0xFFFFD9DE) else Color(0xFFFFE1B0),
                fontSize = 10.5.sp, fontWeight = FontWeight.Bold, maxLines = 1,
            )
            Text(
                if (b == null) "\uB20C\uB7EC\uC11C \uACF5\uAC1C \uCC44\uB110\u00B7\uD53C\uB4DC \uC5F4\uAE30"
                else b.body,
                color = if (warn) Color(0xFFFFB3BD) else Color(0xFFD8B57E),
                fontSize = 8.5.sp, maxLines = 1,
            )
        }
        // The dismiss button only appears when a banner exists; the idle row can only be tapped
        // through onClick.
        if (b != null) TextButton(onClick = onDismiss) {
            Text("\u2715", color = tone, fontSize = 12.sp)
        }
    }
}
