package com.belretra.pulsar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belretra.pulsar.core.AlertLevel
import com.belretra.pulsar.core.DisasterAlertState
import com.belretra.pulsar.ui.theme.LocalPulsarPalette

/** One disaster alert, tinted by its level. */
@Composable
private fun AlertRow(alert: DisasterAlertState) {
    val p = LocalPulsarPalette.current
    // EMERGENCY and WARNING share one color, so only the level label tells them apart. Any other
    // level falls back to accent.
    val levelColor = when (alert.level) {
        AlertLevel.EMERGENCY,
        AlertLevel.WARNING -> p.danger
        AlertLevel.WATCH,
        AlertLevel.ADVISORY -> p.amber
        else -> p.accent
    }
    // Background comes before padding, so the faint tint fills the padded area inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(levelColor.copy(alpha = 0.06f), RoundedCornerShape(8.dp))
            .border(1.dp, levelColor.copy(alpha = 0.25f), RoundedCornerShape(8.dp))
            .padding(8.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("[${alert.source}] ${alert.title}",
                color = levelColor, fontSize = 9.5.sp, fontWeight = FontWeight.Bold)
            Text(alert.level.label,
                color = levelColor, fontSize = 7.5.sp, fontFamily = FontFamily.Monospace)
        }
        Text(alert.body, color = p.text.copy(alpha = 0.85f),
            fontSize = 9.sp, lineHeight = 13.sp)
        // A blank region is dropped together with its separator, and the last label is always
        // present, so this line is never empty. With region "Busan" and demo set, it reads "Busan
        // · DEMO · " followed by the official or local label.
        Text(
            "${if (alert.region.isNotBlank()) alert.region + " · " else ""}" +
            "${if (alert.demo) "DEMO · " else ""}" +
            "${if (alert.official) "공식 공개" else "로컬 광장"}",
            color = p.dim, fontSize = 7.5.sp,
        )
    }
}
