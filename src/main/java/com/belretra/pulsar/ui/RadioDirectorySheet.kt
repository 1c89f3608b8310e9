/*
 * Composables for a disaster-alert banner, a radio directory bottom sheet and a disaster alert
 * list sheet, all drawn from one PulsarState snapshot with the shared palette. They keep no state
 * of their own except scroll position. Every action goes either to a PulsarViewModel method or to
 * a caller callback for dismissing, opening a URL or opening a channel. The new state comes back
 * as a fresh PulsarState and recomposes the views. Both sheets use the same layout: a near-opaque
 * backdrop that dismisses on tap, a card anchored at the bottom, and a height-capped scrolling
 * column that takes taps so they don't close the sheet.
 */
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
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import com.belretra.pulsar.PulsarViewModel
import com.belretra.pulsar.radio.PublicRadioCatalog
import androidx.compose.runtime.remember
import com.belretra.pulsar.core.DisasterAlertState

// Warning and emergency alerts are drawn in the danger tone, everything else in amber.
@Composable
fun DisasterBanner(
    state: PulsarState,
    onClick: () -> Unit,
    onDismiss: () -> Unit,
) {
    val p = LocalPulsarPalette.current
    // The banner is nullable. When it is null the row shows a fixed idle headline and hint and no
    // dismiss button, but it stays clickable, so onClick still fires.
    val b = state.disaster.banner
    // The null check comes first, so the idle state always gets warn = false and the amber tone. A
    // WATCH or ADVISORY banner is also amber.
    val warn = b != null && (b.level == AlertLevel.WARNING || b.level == AlertLevel.EMERGENCY)
    val tone = if (warn) p.danger else p.amber
    // Background and border are applied before clickable and padding, so the ripple and tap area
    // cover the whole tinted box and the padding only insets the content.
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(tone.copy(alpha = 0.09f), RoundedCornerShape(11.dp))
            .border(1.dp, tone.copy(alpha = 0.45f), RoundedCornerShape(11.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon glyph switches on the same warn flag as the tone, so icon and colour always
        // agree.
        Text(if (warn) "\uD83D\uDEA8" else "\u26C8\uFE0F", fontSize = 13.sp)
        Spacer(Modifier.width(7.dp))
        // Weight 1f gives the text column all width left over after the icon and the optional
        // dismiss button. maxLines = 1 cuts long titles and bodies to a single line each.
        Column(Modifier.weight(1f)) {
            // With a banner the headline is the source in brackets followed by the title. Its
            // colour is a fixed light tint chosen by warn rather than a palette entry.
            Text(
                if (b == null) "\uACF5\uC2DD \uC7AC\uB09C\u00B7\uAE30\uC0C1\uD2B9\uBCF4 \uB300\uAE30 \u00B7 \uACF5\uAC1C \uD53C\uB4DC"
                else "[${b.source}] ${b.title}",
                color = if (warn) Color(0xFFFFD9DE) else Color(0xFFFFE1B0),
                fontSize = 10.5.sp, fontWeight = FontWeight.Bold, maxLines = 1,
            )
            // The second line shows the banner body, or a fixed hint when there is no banner, in a
            // dimmer tint of the same tone.
            Text(
                if (b == null) "\uB20C\uB7EC\uC11C \uACF5\uAC1C \uCC44\uB110\u00B7\uD53C\uB4DC \uC5F4\uAE30"
                else b.body,
                color = if (warn) Color(0xFFFFB3BD) else Color(0xFFD8B57E),
                fontSize = 8.5.sp, maxLines = 1,
            )
        }
        // The dismiss button exists only for a real banner. It calls onDismiss, which is separate
        // from the row's onClick, so tapping the cross does not open the alert list.
        if (b != null) TextButton(onClick = onDismiss) {
            Text("\u2715", color = tone, fontSize = 12.sp)
        }
    }
}

// Radio directory sheet: dimmed backdrop, a card with the group tabs, the channel list
// and the status lines.
@Composable
internal fun RadioDirectorySheet(
    state: PulsarState,
    viewModel: PulsarViewModel,
    onDismiss: () -> Unit,
    onOpenUrl: (String) -> Unit,
    onOpenChannel: (String) -> Unit,
) {
    val palette = LocalPulsarPalette.current
    // Only channels of the current group are listed, so the header count is for that group, not
    // the whole catalog.
    val channels = PublicRadioCatalog.inGroup(state.radio.group)
    // The selection is looked up by id whatever the group, so the detail block can describe a
    // channel that is not in the visible list. An id with no match gives null and hides that
    // block.
    val selected = PublicRadioCatalog.byId(state.radio.selectedId)

    // BottomCenter puts the card at the bottom edge. Any tap on the dimmed area outside the card
    // calls onDismiss.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.85f))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Card(
            shape = RoundedCornerShape(22.dp, 22.dp, 0.dp, 0.dp),
            colors = CardDefaults.cardColors(containerColor = palette.panel),
        ) {
            // The height cap of 680dp comes before verticalScroll, so content taller than the cap
            // scrolls inside the card instead of growing it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 680.dp)
                    // Swallows taps so they don't reach the dismissing backdrop.
                    .pointerInput(Unit) {
                        detectTapGestures { }
                    }
                    .verticalScroll(rememberScrollState())
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The count is channels.size after group filtering. For example, with four
                    // channels in the chosen group it reads four even if the catalog holds more.
                    Text(
                        "🌍 합법 공개 채널 · ${channels.size}개",
                        color = palette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "PUBLIC ONLY",
                        color = palette.mesh,
                        fontSize = 8.sp,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier
                            .border(1.dp, palette.mesh.copy(alpha = 0.35f), RoundedCornerShape(5.dp))
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                    )
                }
                Text(
                    "공개 방송·공개 항공관제·아마추어 공개 수신·공식 공개 피드만 다룹니다. 경찰·소방·군 등 비공개/암호화 무전은 수록하지 않습니다. 수신 전용 · 전파법 준수.",
                    color = palette.dim, fontSize = 8.5.sp, lineHeight = 12.sp,
                )
                Text(
                    "채널을 누르면 바로 재생됩니다 · 스트림이 없는 수신기는 즉시 수신음이 켜집니다.",
                    color = palette.mesh, fontSize = 8.5.sp, lineHeight = 12.sp,
                )
                // The two buttons split the row equally through weight(1f). Their labels and
                // colours follow state.radio.enabled and state.radio.playing, and they only change
                // after the view model publishes new state.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    TextButton(
                        onClick = { viewModel.toggleRadioMode() },
                        modifier = Modifier
                            .weight(1f)
                            .border(1.dp, if (state.radio.enabled) palette.mesh.copy(alpha = 0.5f) else palette.line, RoundedCornerShape(9.dp)),
                    ) {
                        Text(
                            if (state.radio.enabled) "라디오 모드 ON" else "라디오 모드 OFF",
                            color = if (state.radio.enabled) palette.mesh else palette.text,
                            fontSize = 9.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                    TextButton(
                        onClick = { viewModel.toggleRadioPlayback() },
                        modifier = Modifier
                            .weight(1f)
                            .border(1.dp, palette.line, RoundedCornerShape(9.dp)),
                    ) {
                        Text(
                            if (state.radio.playing) "재생 중지" else "선택 채널 재생",
                            color = if (state.radio.playing) palette.danger else palette.accent,
                            fontSize = 9.sp,
                            fontFamily = FontFamily.Monospace,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp), modifier = Modifier.fillMaxWidth()) {
                    // Each group entry is destructured into its id and display label. Every tab
                    // takes an equal share of the width. A tab is highlighted when its id equals
                    // state.radio.group.
                    PublicRadioCatalog.groups.forEach { (groupId, label) ->
                        val active = state.radio.group == groupId
                        Box(
                            contentAlignment = Alignment.Center,
                            modifier = Modifier
                                .weight(1f)
                                .background(if (active) palette.accent.copy(alpha = 0.12f) else palette.panelAlt, RoundedCornerShape(8.dp))
                                .border(1.dp, if (active) palette.accent.copy(alpha = 0.55f) else palette.line, RoundedCornerShape(8.dp))
                                .clickable {
                                    // Selecting a group changes state.radio.group, which on
                                    // recomposition refilters the channel list and moves the
                                    // highlight.
                                    viewModel.selectRadioGroup(groupId)
                                }
                                .padding(horizontal = 2.dp, vertical = 7.dp),
                        ) {
                            Text(
                                label,
                                color = if (active) palette.text else palette.dim,
                                fontSize = 8.5.sp,
                                maxLines = 1,
                            )
                        }
                    }
                }
                // A row counts as active when its id equals state.radio.selectedId. That same id
                // drives the detail block below.
                channels.forEach { channel ->
                    val active = state.radio.selectedId == channel.id
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (active) palette.mesh.copy(alpha = 0.08f) else Color.Transparent, RoundedCornerShape(8.dp))
                            .border(1.dp, if (active) palette.mesh.copy(alpha = 0.4f) else palette.line, RoundedCornerShape(8.dp))
                            .clickable {
                                // The click runs in a fixed order. onOpenChannel always runs
                                // first. A channel with no stream whose sourceUrl starts with
                                // "http" (which also matches https) additionally opens its URL.
                                // onDismiss runs last, so the sheet closes only after both
                                // callbacks.
                                onOpenChannel(channel.id)
                                if (!channel.streamable && channel.sourceUrl.startsWith("http")) {
                                    // 스트림 없는 채널 = 수신기형. 공식 페이지를 열어 즉시 청취 유도.
                                    onOpenUrl(channel.sourceUrl)
                                }
                                onDismiss()
                            }
                            .padding(horizontal = 8.dp, vertical = 7.dp),
                    ) {
                        Text(
                            channel.group.let {
                                // Known group ids map to their own glyph, and any other group gets
                                // the fallback glyph.
                                when (it) { "world" -> "🌍"; "cosmic" -> "🌌"; "kr" -> "📻"; else -> "📡" }
                            },
                            fontSize = 12.sp,
                        )
                        Spacer(Modifier.width(7.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                channel.name,
                                color = if (active) palette.text else palette.text.copy(alpha = 0.8f),
                                fontSize = 10.5.sp,
                                maxLines = 1,
                            )
                            Text(
                                channel.frequency,
                                color = palette.dim, fontSize = 8.sp, fontFamily = FontFamily.Monospace, maxLines = 1,
                            )
                        }
                        // The play marker appears only on the selected row, and only while
                        // playback is on. A selected channel that is stopped shows just the
                        // highlight.
                        if (active && state.radio.playing) {
                            Text("▶", color = palette.mesh, fontSize = 9.sp, modifier = Modifier.padding(end = 5.dp))
                        }
                        // The kind is compared by its enum constant name as a string, so only the
                        // constant named OFFICIAL_FEED gets the badge. The detail block uses the
                        // same test.
                        if (channel.kind.name == "OFFICIAL_FEED") {
                            Text(
                                "공식", color = palette.mesh, fontSize = 7.5.sp,
                                modifier = Modifier
                                    .border(1.dp, palette.mesh.copy(alpha = 0.3f), RoundedCornerShape(4.dp))
                                    .padding(horizontal = 3.dp, vertical = 1.dp),
                            )
                        }
                    }
                }
                // The detail block shows name, frequency, country, band, legal source and source
                // URL for the selected channel, whether or not it is in the current group.
                selected?.let { s ->
                    Spacer(Modifier.height(2.dp))
                    Text(
                        "${s.name} · ${s.frequency} · ${s.country}",
                        color = palette.text, fontSize = 10.5.sp, fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "${s.band} · ${s.legalSource}",
                        color = palette.dim, fontSize = 8.sp,
                    )
                    Text(
                        "출처 ${s.sourceUrl}",
                        color = palette.mesh, fontSize = 7.5.sp, fontFamily = FontFamily.Monospace,
                    )
                    // The note depends on streamable. Streamable channels describe stream playback
                    // with an offline fallback, and the others describe opening the official page
                    // in a browser.
                    Text(
                        if (s.streamable) "Android: 라디오 모드 ON + 인터넷일 때 공개 스트림 재생 · 오프라인은 우주 신스 폴백"
                        else "Android: 공식 페이지를 브라우저로 열어 공개 청취 · 앱은 메타데이터만 보관",
                        color = palette.amber, fontSize = 8.sp, lineHeight = 11.5.sp,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                        // This button always opens the selected channel's sourceUrl through
                        // onOpenUrl, with no check on its prefix, unlike the row click.
                        TextButton(onClick = { onOpenUrl(s.sourceUrl) }) {
                            Text("선택 채널 열기", color = palette.accent, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                        }
                        // Official feed channels get a button that triggers the same
                        // refreshDisasterAlerts call as the alert list sheet.
                        if (s.kind.name == "OFFICIAL_FEED") {
                            TextButton(onClick = { viewModel.refreshDisasterAlerts() }) {
                                Text("구조대 피드 즉시 갱신", color = palette.accent, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(2.dp))
                // The status line always shows playbackMode. lastError is appended after a
                // separator only when it is not blank. The feed result goes on a second line only
                // when it is not blank. For example, a blank error and a result of R give the
                // mode, a newline, then the feed prefix and R.
                Text(
                    "상태 · ${state.radio.playbackMode}" +
                        (if (state.radio.lastError.isNotBlank()) " · ${state.radio.lastError}" else "") +
                        (if (state.disaster.lastResult.isNotBlank()) "\n피드 · ${state.disaster.lastResult}" else ""),
                    color = palette.dim, fontSize = 8.sp, fontFamily = FontFamily.Monospace, lineHeight = 12.sp,
                )
                // This notice is fixed text and does not read any state, so it shows whether or
                // not that mode is on.
                Text(
                    "Paranoid Air-Gap이 켜져 있으면 스트림·영상통화·인터넷을 모두 차단하고 오프라인 메시와 Li-Fi만 허용합니다.",
                    color = palette.danger.copy(alpha = 0.8f), fontSize = 8.sp, lineHeight = 11.5.sp,
                )
            }
        }
    }
}

// Full-screen scrim with a bottom card that lists disaster alerts, feed controls and source notes.
@Composable
fun DisasterAlertListSheet(state: PulsarState, viewModel: PulsarViewModel, onDismiss: () -> Unit) {
    // This sheet uses the same backdrop, card and tap-consuming scroll column as the radio sheet,
    // with the height capped at 620dp.
    val p = LocalPulsarPalette.current
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.85f)).clickable(onClick = onDismiss), contentAlignment = Alignment.BottomCenter) {
        Card(shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp), colors = CardDefaults.cardColors(containerColor = p.panel)) {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 620.dp).pointerInput(Unit) { detectTapGestures { } }.verticalScroll(rememberScrollState()).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("⛈️ 공식 재난·기상특보", color = p.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // The close button and a tap on the backdrop both call onDismiss.
                    TextButton(onClick = onDismiss) { Text("닫기", color = p.cyan, fontSize = 9.sp) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // remember(viewModel) keeps one lambda instance across recompositions while
                    // the view model stays the same, so the buttons get a stable onClick. The
                    // toggle label names the action, so the off label shows while the feed is
                    // enabled.
                    TextButton(onClick = remember(viewModel) { { viewModel.toggleDisasterFeed() } }, modifier = Modifier.border(1.dp, p.line, RoundedCornerShape(8.dp))) {
                        Text(if (state.disaster.enabled) "끄기" else "켜기", color = if (state.disaster.enabled) p.green else p.cyan, fontSize = 9.sp)
                    }
                    TextButton(onClick = remember(viewModel) { { viewModel.refreshDisasterAlerts() } }, modifier = Modifier.border(1.dp, p.line, RoundedCornerShape(8.dp))) { Text("갱신", color = p.cyan, fontSize = 9.sp) }
                    // The test button injects a demo alert. Such alerts carry the demo flag, which
                    // AlertRow shows as a DEMO marker.
                    TextButton(onClick = remember(viewModel) { { viewModel.injectDisasterDemo() } }, modifier = Modifier.border(1.dp, p.line, RoundedCornerShape(8.dp))) { Text("테스트", color = p.muted, fontSize = 9.sp) }
                }
                // lastResult is shown as is, even when blank, unlike the radio sheet which hides a
                // blank result.
                Text(state.disaster.lastResult, color = p.dim, fontSize = 8.5.sp)
                // The key notice appears only while state.disaster.needsKey is set.
                if (state.disaster.needsKey) Text("행정안전부·기상청 공개 API는 공공데이터포털 서비스키가 필요합니다. 키를 넣기 전에는 NOAA/NWS와 캐시만 표시됩니다.", color = p.amber, fontSize = 8.sp, lineHeight = 11.5.sp)
                // An empty alert list shows a single placeholder line. Otherwise each alert gets
                // one AlertRow in list order.
                if (state.disaster.alerts.isEmpty()) Text("수신된 공개 경보가 없습니다.", color = p.dim, fontSize = 9.sp)
                state.disaster.alerts.forEach { alert -> AlertRow(alert) }
                Text("공식 출처: 기상청 날씨누리 · 행정안전부 재난안전데이터 · NOAA/NWS. 로컬 500m 광장 글은 출처를 별도로 표시합니다.", color = p.dim.copy(alpha = 0.7f), fontSize = 7.5.sp, lineHeight = 11.sp)
            }
        }
    }
}

/** One disaster alert, tinted by its level. */
@Composable
private fun AlertRow(alert: DisasterAlertState) {
    val p = LocalPulsarPalette.current
    // EMERGENCY and WARNING map to danger, WATCH and ADVISORY map to amber, and any other level
    // falls back to accent.
    val levelColor = when (alert.level) {
        AlertLevel.EMERGENCY,
        AlertLevel.WARNING -> p.danger
        AlertLevel.WATCH,
        AlertLevel.ADVISORY -> p.amber
        else -> p.accent
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(levelColor.copy(alpha = 0.06f), RoundedCornerShape(8.dp))
            .border(1.dp, levelColor.copy(alpha = 0.25f), RoundedCornerShape(8.dp))
            .padding(8.dp),
    ) {
        // SpaceBetween pushes the level label to the right edge, opposite the bracketed source and
        // title.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("[${alert.source}] ${alert.title}",
                color = levelColor, fontSize = 9.5.sp, fontWeight = FontWeight.Bold)
            Text(alert.level.label,
                color = levelColor, fontSize = 7.5.sp, fontFamily = FontFamily.Monospace)
        }
        Text(alert.body, color = p.text.copy(alpha = 0.85f),
            fontSize = 9.sp, lineHeight = 13.sp)
        // The footer is built from three parts. The region and a separator appear only when the
        // region is not blank, a DEMO marker appears for demo alerts, and an official or local
        // label always ends it. For example, a blank region with demo = true and official = false
        // gives the DEMO marker followed by the local label.
        Text(
            "${if (alert.region.isNotBlank()) alert.region + " · " else ""}" +
            "${if (alert.demo) "DEMO · " else ""}" +
            "${if (alert.official) "공식 공개" else "로컬 광장"}",
            color = p.dim, fontSize = 7.5.sp,
        )
    }
}
