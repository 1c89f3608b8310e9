/*
 * Renders a video call's media pipeline as a header with a pass count, a three-by-three grid of
 * stage cells, and a one-line summary. The call's pipeline supplies the stages, passing count,
 * summary and last failure code, and LocalPulsarPalette supplies the colours. Each cell is drawn
 * by MediaStageCell with an order from 1 to 9.
 */
package com.belretra.pulsar.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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

// 9단계 미디어 검증 스트립: 머리줄, 3x3 단계 격자, 요약 한 줄.

@Composable
internal fun MediaPipelineStrip(call: VideoCallState) {
    val p = LocalPulsarPalette.current
    val stats = call.pipeline.stages
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "9단계 미디어 검증",
                color = p.dim,
                fontSize = 7.5.sp,
                fontFamily = FontFamily.Monospace,
            )
            // The weighted spacer pushes the pass count to the row's right edge.
            Spacer(Modifier.weight(1f))
            Text(
                text = "${call.pipeline.passing}/9 통과",
                color = if (call.pipeline.passing >= 9) p.mesh else p.dim,
                fontSize = 7.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
        }
        Spacer(Modifier.height(3.dp))
        // 3x3 격자 — 단계 순서(1~9)대로 칸을 채운다.
        repeat(3) { row ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                repeat(3) { col ->
                    val order = row * 3 + col + 1
                    // Stages are matched by their order field, not list position, so a missing
                    // stage falls back to the 대기 state; with duplicate orders the first match
                    // wins.
                    val stat = stats.firstOrNull { it.order == order }
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        MediaStageCell(
                            order = order,
                            label = (MEDIA_STAGE_LABELS.getOrNull(order - 1) ?: stat?.label ?: "—"),
                            state = stat?.state ?: "대기",
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(2.dp))
        Text(
            text = call.pipeline.summary,
            color = if (call.pipeline.lastFailureCode.isNotBlank()) p.amber else p.dim,
            fontSize = 7.sp,
            fontFamily = FontFamily.Monospace,
            maxLines = 1,
        )
    }
}
