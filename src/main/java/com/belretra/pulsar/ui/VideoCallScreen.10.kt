package com.belretra.pulsar.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Placeholder avatar: body, head, visor and eyes drawn relative to the canvas size.
@Composable
private fun AvatarStage(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // Radii scale with width only, so circles stay round when the aspect ratio changes.
        val w = size.width
        val h = size.height
        drawRect(color = Color(0xFF050D12))
        drawRoundRect(
            color = Color(0xFF123243),
            topLeft = Offset(w * 0.26f, h * 0.42f),
            size = Size(w * 0.48f, h * 0.48f),
            cornerRadius = CornerRadius(w * 0.08f, w * 0.08f)
        )
        // Drawn after the body so the head covers its top. On a 100×100 canvas the head spans y 12
        // to 48 and the body starts at 42, so they overlap by 6.
        drawCircle(
            color = Color(0xFF2BD6A4),
            radius = w * 0.18f,
            center = Offset(w * 0.5f, h * 0.3f)
        )
        drawRoundRect(
            color = Color(0xFF04231A),
            topLeft = Offset(w * 0.36f, h * 0.25f),
            size = Size(w * 0.28f, h * 0.08f),
            cornerRadius = CornerRadius(w * 0.04f, w * 0.04f)
        )
        // The eyes sit at 0.29 h, inside the visor band (0.25 to 0.33 h), and are drawn after it
        // so they stay visible.
        drawCircle(
            color = Color(0xFF38BDF8),
            radius = w * 0.018f,
            center = Offset(w * 0.44f, h * 0.29f)
        )
        drawCircle(
            color = Color(0xFF38BDF8),
            radius = w * 0.018f,
            center = Offset(w * 0.56f, h * 0.29f)
        )
    }
}

@Composable
private fun StageBadge(text: String, color: Color) {
    Box(
        modifier = Modifier
            .background(Color(0xCC04121A), RoundedCornerShape(6.dp))
            .border(1.dp, color.copy(alpha = 0.35f), RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 3.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = text,
            color = color,
            fontSize = 7.5.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}
