/*
 * Shows the radar tab from one PulsarState: links, compass and pulse, SOS, the local channel,
 * LoRa, routing and power, and the satellite and one-way queue controls. While the tab is
 * composed, it keeps the compass sensor running and asks the view model to refresh radar data in a
 * loop, so the values it reads stay current. Every button calls one view model method. Every
 * section is drawn by the private Section helper as a titled panel.
 */
package com.belretra.pulsar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belretra.pulsar.PulsarViewModel
import com.belretra.pulsar.core.PowerMode
import com.belretra.pulsar.core.PulsarState
import com.belretra.pulsar.mesh.BleSerialLoRaBridge
import com.belretra.pulsar.mesh.LocalBroadcastChannel
import com.belretra.pulsar.mesh.SimulatedLoRaBridge
import com.belretra.pulsar.mesh.UsbSerialLoRaBridge
import com.belretra.pulsar.net.RelayErrorStatus
import com.belretra.pulsar.ui.theme.GlassPanel
import com.belretra.pulsar.ui.theme.LocalPulsarPalette
import kotlinx.coroutines.delay
import androidx.compose.ui.platform.LocalContext

/** 레이더 탭: 링크와 상대, 나침반·펄스, SOS, 500m 채널, LoRa, 경로. */
@Composable
fun RadarTab(state: PulsarState, viewModel: PulsarViewModel) {
    val p = LocalPulsarPalette.current
    val context = LocalContext.current
    // The rotation sensor runs while the tab shows; the heading and the rest are read twice a second.
    DisposableEffect(Unit) {
        viewModel.startCompass()
        onDispose { viewModel.stopCompass() }
    }
    // The loop runs in the effect's coroutine, so it is cancelled at delay when the tab leaves
    // composition. Keying on Unit keeps it from restarting on each recomposition.
    LaunchedEffect(Unit) {
        while (true) {
            viewModel.refreshRadar()
            delay(500)
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(state.lastEvent, color = p.dim, fontSize = 10.sp)
        val mesh = state.hyperMesh
        Section("📡 링크 · ${mesh.qualityLine()}") {
            Text("경로 ${mesh.activeMedium} · 점수 ${mesh.activeScore} · 신뢰 ${mesh.confidence}% · ${mesh.pathLine}", color = p.dim, fontSize = 10.sp)
            // A filled dot marks a connected link. A link with no RTT shows a fallback text
            // instead of milliseconds.
            mesh.links.forEach { l ->
                Text(
                    "${if (l.connected) "●" else "○"} ${l.name} · ${l.medium} · 신뢰 ${l.confidence}% · ${l.rttMillis?.let { "${it}ms" } ?: "RTT 없음"} · ${l.source}",
                    color = p.text, fontSize = 11.sp,
                )
            }
            // Shows confirmed sends over attempts, for example 3/5 when three of five sends were
            // confirmed.
            Text("송신 ${mesh.sendConfirmed}/${mesh.sendAttempts} · ${mesh.relayLine}", color = p.dim, fontSize = 10.sp)
            ChatButton("제3자 중계", selected = mesh.thirdPartyRelay) { viewModel.setThirdPartyRelay(!mesh.thirdPartyRelay) }
        }
        val compass = state.compass
        // toInt truncates the azimuth, so 359.7 shows as 359.
        Section("🧭 나침반 · 방위 ${compass.azimuthDegrees.toInt()}° · ${if (compass.hasFix) "내 좌표 있음" else "내 좌표 없음"}") {
            // Worked case: a target at bearing 90 with azimuth 30 gets 60. The difference is not
            // wrapped into 0–360 here, so bearing 10 with azimuth 350 hands −340 to the label. The
            // changed copy is used only to produce this text.
            compass.targets.forEach { t ->
                // The arrow points from the heading: the target's bearing minus the azimuth.
                Text("${t.name} ${t.copy(bearingDegrees = t.bearingDegrees - compass.azimuthDegrees).label}", color = p.text, fontSize = 12.sp)
            }
            Text("${state.pulse.label} · 보냄 ${state.pulse.beatsSent} · 받음 ${state.pulse.beatsReceived} · ${state.pulse.reason}", color = p.dim, fontSize = 10.sp)
            ChatButton("♥ 펄스 보내기") { viewModel.sendPulse() }
        }
        Section("🆘 SOS${if (state.sos.active) " · 발신함" else ""}") {
            state.sos.log.forEach { Text(it, color = p.text, fontSize = 11.sp) }
            // This button always sends the same fixed request text.
            ChatButton("🆘 SOS 발신") { viewModel.sendSos("구조 요청") }
            val optical = state.optical
            Text("🔦 ${optical.status} · 손전등 ${if (optical.torchAvailable) "있음" else "없음"} · ${optical.sentCount}회", color = p.dim, fontSize = 10.sp)
            ChatButton("🔦 SOS 모스") { viewModel.blinkMorse("SOS") }
        }
        val local = state.localChannel
        Section("📢 ${local.radiusMeters}m 채널 · 보냄 ${local.sent} · 받음 ${local.heard}") {
            local.posts.forEach { Text("${if (it.mine) "나" else it.sender} · ${it.category} · ${it.text}", color = p.text, fontSize = 11.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only categories with a non-empty preset get a button, and clicking one posts
                // that category.
                LocalBroadcastChannel.Category.entries.filter { it.preset.isNotEmpty() }.forEach { c -> ChatButton(c.title) { viewModel.postLocal(c) } }
            }
        }
        val lora = state.loRa
        Section("📶 LoRa · ${if (lora.connected) "연결" else "연결 안 됨"} · ${lora.adapterName}") {
            Text("${lora.frequencyMhz}MHz · SF${lora.spreadingFactor} · ${lora.bandwidthKhz}kHz · ${lora.rssi}dBm · ${lora.distanceKm}km · 프레임 ${lora.sentFrames}", color = p.dim, fontSize = 10.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each click builds a new bridge and hands it to connectLoRa. Only the BLE bridge
                // takes the Android context.
                ChatButton("시뮬레이션") { viewModel.connectLoRa(SimulatedLoRaBridge()) }
                ChatButton("USB 동글") { viewModel.connectLoRa(UsbSerialLoRaBridge()) }
                ChatButton("BLE 동글") { viewModel.connectLoRa(BleSerialLoRaBridge(context)) }
            }
        }
        Section("🛰 경로 · ${state.route.label}${if (state.jammingDetected) " · 재밍" else ""}") {
            Text("${state.transport.label} · ${state.transport.reason}", color = p.dim, fontSize = 10.sp)
            state.pathLog.forEach { Text(it, color = p.text, fontSize = 11.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ChatButton("재밍 감지") { viewModel.reportJamming() }
                ChatButton("재밍 해제") { viewModel.clearJamming() }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                PowerMode.entries.forEach { m -> ChatButton(m.name, selected = state.powerMode == m) { viewModel.setPowerMode(m) } }
            }
            Text("${state.powerMode.title} · 듀티 ${state.dutyPercent}% · ${if (state.scanning) "스캔 중" else "휴면"}", color = p.dim, fontSize = 10.sp)
            // The round-trip time is shown only after the field test has passed.
            Text(
                "현장 시험 ${if (state.fieldTestPassed) "통과 · 왕복 ${state.fieldTestRttMillis}ms" else "대기"} · 릴레이 ${if (state.globalRelay.online) "연결" else "끊김"}",
                color = p.dim, fontSize = 10.sp,
            )
            ChatButton("현장 시험") { viewModel.runFieldTest() }
            // The last relay error is appended through RelayErrorStatus.line only when it is not
            // blank. Otherwise takeIf yields null and orEmpty adds nothing.
            Text(
                "릴레이 보냄 ${state.globalRelay.sent} · 받음 ${state.globalRelay.received} · 세션 유지 ${state.sessionRestored}" +
                    state.globalRelay.lastError.takeIf { it.isNotBlank() }?.let { " · ${RelayErrorStatus.line(it)}" }.orEmpty(),
                color = p.dim, fontSize = 10.sp,
            )
        }
        // A blank ultrasonic status falls back to a waiting text.
        Section("🛰 위성 · ${if (state.satBridge) "발사함" else "대기"} · 큐 ${state.satQueued}건 · 🔊 ${state.v7Ultrasonic.ifBlank { "초음파 대기" }}") {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ChatButton("위성 통과창") { viewModel.fireSatellite() }
                ChatButton("NTN 코드북", selected = state.ntn.mode) { viewModel.toggleNtnMode() }
                ChatButton("🔊 초음파 코드") { viewModel.playUltrasonicCode() }
                ChatButton("🎧 초음파 수신") { viewModel.listenUltrasonicCode() }
            }
            Text("단방향 큐 · 송신 ${state.queueTxId} · 수신 ${state.queueRxId} ${if (state.queueRxAlive) "살아 있음" else "파기됨"} · ${state.queueLastCode} · 수락 ${state.queueAccepted} · 거절 ${state.queueRejected}", color = p.dim, fontSize = 10.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // These three buttons act on the one-way queue whose ids, liveness and counters
                // are shown in the line above.
                ChatButton("큐 파기") { viewModel.severQueue() }
                ChatButton("큐 재연결") { viewModel.reconnectQueue() }
                ChatButton("새 수신 큐") { viewModel.newQueue() }
            }
        }
    }
}

/**
 * Wraps a section in a full-width glass panel. The title sits in the text colour above the
 * content, inside a padded column with 6dp spacing.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    val p = LocalPulsarPalette.current
    GlassPanel(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = p.text, fontSize = 13.sp)
            content()
        }
    }
}
