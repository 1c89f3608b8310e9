package com.belretra.pulsar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belretra.pulsar.core.VideoCallState
import com.belretra.pulsar.ui.theme.LocalPulsarPalette

@Composable
private fun CallPathCard(
    call: VideoCallState,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    val p = LocalPulsarPalette.current
    // RECOVERING shares the amber of RELAY; any other path value, including unknown ones, falls
    // back to the dim colour.
    val badgeColor = when (call.path) {
        "DIRECT" -> p.mesh
        "RELAY", "RECOVERING" -> p.amber
        else -> p.dim
    }
    // This label is fixed text and does not depend on any field of call.
    val encryptedLabel = "AES-256-GCM · 코드 열쇠 (E2EE)"
    // The first padding sits outside the background, leaving a margin around the card. The
    // clickable comes before the inner padding, so taps on the padded edge still toggle.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .background(p.panel.copy(alpha = 0.72f), RoundedCornerShape(11.dp))
            .border(0.75.dp, p.line, RoundedCornerShape(11.dp))
            .clickable(onClick = onToggle)
            .padding(horizontal = 11.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("통신 경로", color = p.dim, fontSize = 8.5.sp, fontFamily = FontFamily.Monospace)
            Spacer(Modifier.width(8.dp))
            // RoundedCornerShape(50) is 50 percent, which gives a pill shape.
            Box(
                modifier = Modifier
                    .background(
                        badgeColor.copy(alpha = 0.14f),
                        RoundedCornerShape(50),
                    )
                    .border(0.75.dp, badgeColor.copy(alpha = 0.5f), RoundedCornerShape(50))
                    .padding(horizontal = 7.dp, vertical = 2.dp),
            ) {
                // Only DIRECT and RELAY get fixed labels; RECOVERING and every other path show
                // call.pathBadge as given.
                val badgeLabel = when (call.path) {
                    "DIRECT" -> "직접 연결(P2P)"
                    "RELAY" -> "중계 연결(릴레이)"
                    else -> call.pathBadge
                }
                Text(
                    badgeLabel,
                    color = badgeColor,
                    fontSize = 8.sp,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The weighted spacer pushes the arrow to the far end of the row.
            Spacer(Modifier.weight(1f))
            Text(if (expanded) "▴" else "▾", color = p.dim, fontSize = 10.sp)
        }
        MediaPipelineStrip(call)
        if (expanded) {
            Spacer(Modifier.height(7.dp))
            PathRow("네트워크 품질", qualityLabel(call))
            PathRow("암호화", encryptedLabel)
            // Detail rows with blank or non-positive values are skipped rather than shown empty.
            if (call.localEndpoint.isNotBlank()) PathRow("내 주소", call.localEndpoint)
            if (call.remoteEndpoint.isNotBlank()) PathRow("상대 주소", call.remoteEndpoint)
            // The row shows if either counter is positive, and both counts print even when one is
            // zero.
            if (call.directAudioFrames > 0 || call.directVideoFrames > 0) {
                PathRow("직통 수신", "음성 ${call.directAudioFrames} · 영상 ${call.directVideoFrames}")
            }
            if (call.recoveryCount > 0) PathRow("회선 복구", "${call.recoveryCount}회")
            if (call.failureCode.isNotBlank()) PathRow("사유 코드", call.failureCode)
            if (call.directRttMillis > 0) PathRow("직통 왕복", "${call.directRttMillis}ms")
        }
    }
}
