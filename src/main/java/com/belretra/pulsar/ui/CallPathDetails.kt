/*
 * Builds the small pieces of a call path detail panel: composables that draw a numbered stage
 * status cell and a right-aligned key/value row, plus plain functions that turn a VideoCallState
 * into short path and quality strings. The composables take their colors from LocalPulsarPalette,
 * while the string functions read only the call state and can be used outside composition.
 */
package com.belretra.pulsar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belretra.pulsar.core.VideoCallState
import com.belretra.pulsar.ui.theme.LocalPulsarPalette

@Composable
internal fun MediaStageCell(order: Int, label: String, state: String) {
    val p = LocalPulsarPalette.current
    // Only "통과", "실패" and "부분" get their own palette color; "대기" and any unrecognized state fall
    // back to the dim color at 55% alpha.
    val tint = when (state) { "통과" -> p.mesh; "실패" -> p.danger; "부분" -> p.amber; else -> p.dim.copy(alpha = .55f) }
    Row(Modifier.padding(vertical = 1.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(4.dp).background(tint, CircleShape))
        Spacer(Modifier.width(3.dp))
        Text("$order", color = tint, fontSize = 6.5.sp, fontFamily = FontFamily.Monospace)
        Spacer(Modifier.width(2.dp))
        // Only "대기" dims the label itself, so an unrecognized state shows a dim dot next to
        // normal-colored text.
        Text(label, color = if (state == "대기") p.dim else p.text, fontSize = 7.sp)
        Spacer(Modifier.width(2.dp))
        Text(
            when (state) { "통과" -> "✓"; "실패" -> "✕"; "부분" -> "△"; else -> "·" },
            color = tint, fontSize = 7.sp,
        )
    }
}

/** 경로 1행: 좌측 key · 우측 value(한 줄). */
@Composable
internal fun PathRow(key: String, value: String) {
    val p = LocalPulsarPalette.current
    Row(Modifier.fillMaxWidth().padding(vertical = 1.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(key, color = p.dim.copy(alpha = 0.85f), fontSize = 8.sp, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
        // The weighted spacer pushes the value to the right edge, and maxLines = 1 keeps a long
        // value from wrapping.
        Spacer(Modifier.weight(1f))
        Text(
            value,
            color = p.text.copy(alpha = 0.9f),
            fontSize = 8.sp,
            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
            maxLines = 1,
        )
    }
}

/**
 * Any path string not matched below, including empty, shows the connecting label.
 */
internal fun pathShort(call: VideoCallState): String = when (call.path) {
    "DIRECT" -> "⚡ P2P 직통"
    "RELAY" -> "🌐 릴레이 경유"
    "RECOVERING" -> "📶 복구 중"
    "OFFLINE" -> "📡 근거리"
    else -> "연결 중"
}

internal fun qualityLabel(call: VideoCallState): String {
    // A positive direct RTT takes precedence: with directRttMillis 0 and rttMillis 150, rtt
    // becomes 150 and the result is "보통 · 150ms".
    val rtt = if (call.directRttMillis > 0) call.directRttMillis else call.rttMillis
    return when {
        // The RECOVERING check comes first, so it overrides any measured RTT.
        call.path == "RECOVERING" -> "회선 복구 중"
        rtt <= 0 -> "측정 중"
        // The bounds are inclusive: 80 gives "좋음", 81 through 200 give "보통", and 201 gives "느림".
        rtt <= 80 -> "좋음 · ${rtt}ms"
        rtt <= 200 -> "보통 · ${rtt}ms"
        else -> "느림 · ${rtt}ms"
    }
}
