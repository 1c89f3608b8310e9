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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belretra.pulsar.PulsarViewModel
import com.belretra.pulsar.core.PulsarState
import com.belretra.pulsar.ui.theme.Glass
import com.belretra.pulsar.ui.theme.GlassBackdrop
import com.belretra.pulsar.ui.theme.GlassPanel
import com.belretra.pulsar.ui.theme.GlassStrip
import com.belretra.pulsar.ui.theme.LocalPulsarPalette

/**
 * 열린 금고(보안 구역)의 틀 — 위 막대(이름 · 금고 닫기), 탭 내용 영역, 아래 [ShellTab] 막대.
 * 탭 내용은 각 기능이 들어올 자리다. [onCloseVault]는 금고를 닫고 닫힌 게이트로 돌아간다.
 */
@Composable
fun MeshShell(
    state: PulsarState,
    viewModel: PulsarViewModel,
    onCloseVault: () -> Unit,
) {
    val palette = LocalPulsarPalette.current
    // Saveable, so the chosen tab survives an activity recreation while the vault stays open.
    var tab by rememberSaveable { mutableStateOf(ShellTab.CHAT) }

    Box(Modifier.fillMaxSize()) {
        GlassBackdrop()
        Column(Modifier.fillMaxSize()) {
            GlassStrip(Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column {
                        Text("PULSAR", color = palette.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 3.sp)
                        Text("보안 구역 · 배터리 ${state.batteryPercent}%", color = palette.dim, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
                    }
                    Text(
                        "🔒 금고 닫기",
                        color = Glass.Gold,
                        fontSize = 11.sp,
                        modifier = Modifier
                            .border(1.dp, Glass.Gold.copy(alpha = 0.45f), RoundedCornerShape(10.dp))
                            .clickable(onClick = onCloseVault)
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                    )
                }
            }
            // Each tab's content comes with its own feature; until then the area names the tab.
            GlassPanel(Modifier.weight(1f).fillMaxWidth().padding(12.dp)) {
                when (tab) {
                    ShellTab.CHAT -> ChatTab(state, viewModel)
                    ShellTab.PTT -> PttTab(state, viewModel)
                    ShellTab.SECURITY -> SecurityTab(state, viewModel)
                    else -> Text(
                        tab.label,
                        color = palette.dim,
                        fontSize = 16.sp,
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
            }
            GlassStrip(Modifier.fillMaxWidth(), strong = true) {
                Row(
                    modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 10.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    ShellTab.entries.forEach { t ->
                        val active = t == tab
                        Box(
                            contentAlignment = Alignment.Center,
                            modifier = Modifier
                                .weight(1f)
                                .background(if (active) Glass.Sky.copy(alpha = 0.14f) else Color.Transparent, RoundedCornerShape(12.dp))
                                .clickable { tab = t }
                                .padding(vertical = 10.dp),
                        ) {
                            Text(t.label, color = if (active) Glass.Sky else palette.dim, fontSize = 12.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
                        }
                    }
                }
            }
        }
    }
}
