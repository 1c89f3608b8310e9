package com.belretra.pulsar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belretra.pulsar.PulsarViewModel
import com.belretra.pulsar.core.PulsarState
import com.belretra.pulsar.ui.theme.LocalPulsarPalette

// Full-screen scrim with a bottom card that lists disaster alerts, feed controls and source notes.
@Composable
fun DisasterAlertListSheet(state: PulsarState, viewModel: PulsarViewModel, onDismiss: () -> Unit) {
    val p = LocalPulsarPalette.current
    // The whole dimmed backdrop is clickable and calls onDismiss, so a tap outside the card closes
    // the sheet; BottomCenter keeps the card pinned to the bottom edge.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.85f)).clickable(onClick = onDismiss), contentAlignment = Alignment.BottomCenter) {
        Card(shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp), colors = CardDefaults.cardColors(containerColor = p.panel)) {
            // Height is capped at 620dp and the column scrolls, so a long alert list scrolls
            // inside the card instead of pushing it off screen.
            Column(
                Modifier.fillMaxWidth().heightIn(max = 620.dp).pointerInput(Unit) {}.verticalScroll(rememberScrollState()).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("⛈️ 공식 재난·기상특보", color = p.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    TextButton(onClick = onDismiss) { Text("닫기", color = p.cyan, fontSize = 9.sp) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // remember(viewModel) keeps the same click lambda across recompositions and
                    // rebuilds it only when the view model instance changes.
                    TextButton(onClick = remember(viewModel) { { viewModel.toggleDisasterFeed() } }, modifier = Modifier.border(1.dp, p.line, RoundedCornerShape(8.dp))) {
                        // The label names the action the tap performs, so an enabled feed shows
                        // "끄기".
                        Text(if (state.disaster.enabled) "끄기" else "켜기", color = if (state.disaster.enabled) p.green else p.cyan, fontSize = 9.sp)
                    }
                    TextButton(onClick = remember(viewModel) { { viewModel.refreshDisasterAlerts() } }, modifier = Modifier.border(1.dp, p.line, RoundedCornerShape(8.dp))) { Text("갱신", color = p.cyan, fontSize = 9.sp) }
                    TextButton(onClick = remember(viewModel) { { viewModel.injectDisasterDemo() } }, modifier = Modifier.border(1.dp, p.line, RoundedCornerShape(8.dp))) { Text("테스트", color = p.muted, fontSize = 9.sp) }
                }
                Text(state.disaster.lastResult, color = p.dim, fontSize = 8.5.sp)
                if (state.disaster.needsKey) Text("행정안전부·기상청 공개 API는 공공데이터포털 서비스키가 필요합니다. 키를 넣기 전에는 NOAA/NWS와 캐시만 표시됩니다.", color = p.amber, fontSize = 8.sp, lineHeight = 11.5.sp)
                // With no alerts this placeholder is the only row, because the forEach below then
                // draws nothing.
                if (state.disaster.alerts.isEmpty()) Text("수신된 공개 경보가 없습니다.", color = p.dim, fontSize = 9.sp)
                // Every alert is composed at once inside the scrolling column, with no lazy list.
                state.disaster.alerts.forEach { alert -> AlertRow(alert) }
                Text("공식 출처: 기상청 날씨누리 · 행정안전부 재난안전데이터 · NOAA/NWS. 로컬 500m 광장 글은 출처를 별도로 표시합니다.", color = p.dim.copy(alpha = 0.7f), fontSize = 7.5.sp, lineHeight = 11.sp)
            }
        }
    }
}
