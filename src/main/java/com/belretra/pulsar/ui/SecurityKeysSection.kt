/*
 * Builds the security tab's panel for identity, group keys, traffic hiding and the dedicated relay
 * in Compose. SecurityKeysSection reads what it shows from one PulsarState snapshot and sends its
 * actions to PulsarViewModel. Buttons are grouped into SmallRow rows of label-to-callback pairs.
 * Toggle buttons take both their label and the value they send from the same snapshot. Text fields
 * keep what is typed in remembered local state, and the view model only receives it when the
 * import or save button is pressed. LabRows builds its engines once each time it enters
 * composition and shares one log line across all its rows.
 */
package com.belretra.pulsar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belretra.pulsar.PulsarViewModel
import com.belretra.pulsar.core.DeepSleepBeacon
import com.belretra.pulsar.core.PulsarState
import com.belretra.pulsar.crypto.AcousticRoomFingerprint
import com.belretra.pulsar.crypto.BioCadenceLock
import com.belretra.pulsar.crypto.CausalChainEntanglement
import com.belretra.pulsar.crypto.CelestialEphemerisKey
import com.belretra.pulsar.crypto.HardwareEnclaveGuard
import com.belretra.pulsar.location.MagneticInductionWhisper
import com.belretra.pulsar.mesh.PolymorphicPacketMutator
import com.belretra.pulsar.net.TriChannelShardedEcho
import com.belretra.pulsar.ui.theme.Glass
import com.belretra.pulsar.ui.theme.LocalPulsarPalette

/** 보안 탭의 신원·키·트래픽 은닉·릴레이 설정·실험실 섹션. */
@Composable
fun SecurityKeysSection(state: PulsarState, viewModel: PulsarViewModel) {
    // p.dim is used for counter lines and p.text for result lines throughout.
    val p = LocalPulsarPalette.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // ── 신원 ──
        Text("🆔 신원", color = Glass.Gold, fontSize = 13.sp)
        Text("유령 ID ${state.identity.code} · ${state.identity.callsign} · 남은 ${state.identity.countdown}", color = p.text, fontSize = 11.sp)
        Text("서명 지문 ${state.signatureFingerprint}", color = p.dim, fontSize = 10.sp)
        // Each pair's callback is a bound view-model function reference, and SmallRow shows the
        // buttons in this order.
        SmallRow("ID 회전" to viewModel::rotateIdentity, "여권 발급" to viewModel::issuePassport, "여권 검증" to viewModel::verifyPassport, "변조 여권" to viewModel::tamperPassport)
        Text("여권 ${state.passport.trust}등급 · 서명 ${state.passport.signature} · 검증 ${state.passport.verifies} · 거부 ${state.passport.rejects}", color = p.dim, fontSize = 10.sp)
        Text(state.passport.lastResult, color = p.text, fontSize = 10.sp)
        // This is held with remember, not rememberSaveable, so the typed card survives
        // recomposition but is lost when the activity is recreated.
        var cardText by remember { mutableStateOf("") }
        // The import lambda reads cardText when it is clicked, so it sends what the field holds at
        // that moment, not what it held at composition.
        SmallRow("카드 내보내기" to viewModel::exportIdentityCard, "카드 가져오기" to { viewModel.importIdentityCard(cardText) })
        OutlinedTextField(cardText, { cardText = it }, Modifier.fillMaxWidth(), placeholder = { Text("신원 카드 JSON", fontSize = 11.sp) })
        // ifBlank shows — while the fingerprint is empty or whitespace only.
        Text("카드 지문 ${state.portableIdentity.fingerprint.ifBlank { "—" }} · 내보냄 ${state.portableIdentity.exports} · 거부 ${state.portableIdentity.rejects}", color = p.dim, fontSize = 10.sp)
        Text(state.portableIdentity.lastResult, color = p.text, fontSize = 10.sp)

        // ── 실험실 ──
        LabRows()

        SmallRow("채널 결속" to viewModel::bindChannels, "채널 점검" to viewModel::checkChannels, "신뢰 갱신" to viewModel::refreshTrust, "지문 확인" to viewModel::verifyTrust)
        // Each bound channel shows as label:code, separated by spaces; for example, channels A
        // with code 12 and B with code 34 read A:12 B:34.
        Text("결속 ${state.binding.channels.joinToString(" ") { "${it.label}:${it.code}" }} · 일치 ${state.binding.matches} · 불일치 ${state.binding.mismatches}", color = p.dim, fontSize = 10.sp)
        Text(state.binding.lastResult, color = p.text, fontSize = 10.sp)
        // One line is drawn per trusted peer, in list order; with no peers nothing is drawn here.
        state.trust.peers.forEach { Text("신뢰 ${it.code} · ${it.status} · ${it.fingerprint}", color = p.dim, fontSize = 10.sp) }
        Text("신뢰 관찰 ${state.trust.observations} · 검증 ${state.trust.verified} · 변경 ${state.trust.changed} · ${state.trust.log}", color = p.dim, fontSize = 10.sp)
        SmallRow("배지 서명" to viewModel::signLiveBadge, "배지 재전송" to viewModel::replayLiveBadge)
        Text("배지 ${state.securityBadges.badges.joinToString(" ")} · ${state.securityBadges.evidence}", color = p.dim, fontSize = 10.sp)
        Text("라이브 배지 ${state.liveBadge.enclave} · ${state.liveBadge.rollingCode} · 서명 ${state.liveBadge.signed} · 거부 ${state.liveBadge.rejects} · ${state.liveBadge.log}", color = p.dim, fontSize = 10.sp)

        // ── 그룹 키 ──
        Text("🔑 그룹 키 (MLS)", color = Glass.Gold, fontSize = 13.sp)
        // With no excluded member the joined text is blank, so 없음 shows instead.
        Text("에포크 ${state.mlsEpoch} · 키 ${state.mlsKeyFingerprint} · 제외 ${state.mlsExcluded.joinToString().ifBlank { "없음" }}", color = p.text, fontSize = 11.sp)
        // The two fixed buttons come first, then one exclusion button per member not starting with
        // me:. Members are read as id:name: x9:Nova gives the label ✕ Nova and calls
        // mlsExclude("x9"). Without a colon, both parts are the whole string. The list becomes an
        // array to fill SmallRow's vararg.
        SmallRow(
            *(listOf("멤버 추가" to viewModel::mlsAddMember, "항목 봉인" to viewModel::mlsSealItem) +
                state.mlsMembers.filterNot { it.startsWith("me:") }.map { m -> "✕ ${m.substringAfter(':')}" to { viewModel.mlsExclude(m.substringBefore(':')) } })
                .toTypedArray(),
        )
        // Items marked bad show 열 수 없음 in place of their text; the id and hash are shown either
        // way.
        state.spaceItems.forEach { Text("${it.id} · ${if (it.bad) "열 수 없음" else it.text} · ${it.hash}", color = p.dim, fontSize = 10.sp) }
        Text("공간 v${state.spaceVersion} · 점검 ${state.spaceVerifies} · 실패 ${state.spaceFails} · ${state.spaceLog}", color = p.dim, fontSize = 10.sp)
        // The 5 is fixed in this label; only the threshold comes from state.
        Text("🧩 샤미르 ${state.shamirThreshold}/5", color = Glass.Gold, fontSize = 13.sp)
        SmallRow("조각 만들기" to viewModel::shamirSplit, "비밀 복원" to viewModel::shamirCombine)
        // Shares are indexed from 0 here but from 1 in shamirSelected and shamirToggle. So the
        // third share (i = 2) toggles 3, and it gets a ✓ prefix when 3 is selected.
        SmallRow(*state.shamirShares.mapIndexed { i, s -> (if (i + 1 in state.shamirSelected) "✓ $s" else s) to { viewModel.shamirToggle(i + 1) } }.toTypedArray())
        Text(state.shamirResult, color = p.text, fontSize = 10.sp)

        // Lists the aliases of pending drops, separated by spaces, beside the sent and fetched
        // counts.
        Text("사서함 ${state.deadDrop.pending.joinToString(" ") { it.alias }} · 넣음 ${state.deadDrop.sentCount} · 꺼냄 ${state.deadDrop.fetchedCount}", color = p.dim, fontSize = 10.sp)
        SmallRow("패드 생성" to viewModel::generatePad, "OTP 봉인·개봉" to viewModel::otpRoundTrip, "장소 키" to viewModel::capturePlace, "방 격리 점검" to viewModel::checkIsolation)
        Text("OTP 패드 ${state.otp.pads} · ${state.otp.bytesAvailable}B · ${state.otp.lastResult}", color = p.dim, fontSize = 10.sp)
        // The 센서 tag is appended only when sensorBacked is true.
        Text("장소 ${state.place.magneticLabel} · ${state.place.pressureLabel} · ${state.place.altitudeLabel} · 키 ${state.place.fingerprint}${if (state.place.sensorBacked) " · 센서" else ""}", color = p.dim, fontSize = 10.sp)
        // Shows passes over checks; for example, four checks with one failure read 3/4.
        Text("격리 ${state.isolation.passes}/${state.isolation.checks} · ${state.isolation.log}", color = p.dim, fontSize = 10.sp)

        // ── 트래픽 은닉 ──
        Text("🌫️ 트래픽 은닉", color = Glass.Gold, fontSize = 13.sp)
        // Each toggle's label and the value it sends both come from the same state snapshot, so a
        // click asks for the opposite of what the label shows. The new label appears only after
        // the state changes and this recomposes.
        SmallRow(
            (if (state.coverTraffic) "위장 트래픽 끄기" else "위장 트래픽 켜기") to { viewModel.setCoverTraffic(!state.coverTraffic) },
            (if (state.v7ChaffEnabled) "채프 끄기" else "채프 켜기") to { viewModel.setChaff(!state.v7ChaffEnabled) },
            (if (state.ghostBeacons) "유령 노드 끄기" else "유령 노드 켜기") to { viewModel.setGhostBeacons(!state.ghostBeacons) },
            "유령 주기" to viewModel::tickGhostBeacons,
            (if (state.paranoidAirGap) "✓ 에어갭" else "에어갭") to { viewModel.setParanoidAirGap(!state.paranoidAirGap) },
        )
        Text("위장 ${state.coverPacketsSent}개 · 채프 송신 ${state.v7ChaffSent} · 수신 ${state.v7ChaffReceived} · 메타 제거 ${state.strippedPackets} · 패딩 ${state.paddedBytes}B · 대기 ${state.jitterPending}", color = p.dim, fontSize = 10.sp)
        // Shows how many ghost nodes exist against ghostNodeCount, followed by their codes.
        Text("유령 노드 ${state.ghostNodes.size}/${state.ghostNodeCount} ${state.ghostNodes.joinToString(" ") { it.code }}", color = p.dim, fontSize = 10.sp)
        // The Tor button chooses connect or disconnect by the tor.enabled value this composition
        // saw, while Sphinx has a single toggle function that takes no value.
        SmallRow(
            (if (state.onionEnabled) "양파 끄기" else "양파 켜기") to { viewModel.setOnion(!state.onionEnabled) },
            "양파 시험" to viewModel::onionTest,
            (if (state.tor.enabled) "Tor 끄기" else "Tor 찾기") to { if (state.tor.enabled) viewModel.disconnectTor() else viewModel.connectTor() },
            (if (state.sphinx.running) "Sphinx 멈춤" else "Sphinx 시작") to viewModel::toggleSphinx,
        )
        // Route hops are joined with arrows; for example, a three-hop route reads A → B → C.
        Text("양파 ${if (state.onionEnabled) "ON" else "OFF"} · ${state.onionRoute.joinToString(" → ")}", color = p.dim, fontSize = 10.sp)
        Text("Tor ${state.tor.bridgeLabel} · ${state.tor.shortAddress} · SOCKS ${state.tor.socksPort} · ${state.tor.lastError}", color = p.dim, fontSize = 10.sp)
        Text(
            "Sphinx ${state.sphinx.packetSize}B · 위장 ${state.sphinx.coverSent} · 실제 ${state.sphinx.realSent} · ${state.sphinx.lastIntervalMillis}ms · ${state.sphinx.lastRoute} · ${state.sphinx.lastPacketHex}",
            color = p.dim, fontSize = 10.sp,
        )

        // ── 전용 릴레이 ──
        Text("🛰️ 전용 릴레이", color = Glass.Gold, fontSize = 13.sp)
        // The five relay fields are seeded from state.proRelay on the first composition only.
        // Because remember has no key, later changes to the saved settings do not refill them
        // while this section stays composed.
        var base by remember { mutableStateOf(state.proRelay.relayBaseUrl) }
        var token by remember { mutableStateOf(state.proRelay.bearerToken) }
        var stun by remember { mutableStateOf(state.proRelay.stunHost) }
        var turn by remember { mutableStateOf(state.proRelay.turnHost) }
        var exclusive by remember { mutableStateOf(state.proRelay.exclusive) }
        OutlinedTextField(base, { base = it }, Modifier.fillMaxWidth(), placeholder = { Text("릴레이 주소 https://", fontSize = 11.sp) }, singleLine = true)
        OutlinedTextField(token, { token = it }, Modifier.fillMaxWidth(), placeholder = { Text("Bearer 토큰", fontSize = 11.sp) }, singleLine = true)
        OutlinedTextField(stun, { stun = it }, Modifier.fillMaxWidth(), placeholder = { Text("STUN 호스트", fontSize = 11.sp) }, singleLine = true)
        OutlinedTextField(turn, { turn = it }, Modifier.fillMaxWidth(), placeholder = { Text("TURN 호스트", fontSize = 11.sp) }, singleLine = true)
        // Toggling exclusive changes only the local copy; nothing reaches the view model until 릴레이
        // 저장 sends all five values together.
        SmallRow(
            (if (exclusive) "✓ 전용만" else "전용만") to { exclusive = !exclusive },
            "릴레이 저장" to { viewModel.saveProRelay(base, token, stun, turn, exclusive) },
        )
        // This line shows the saved settings, not the fields above, so its 전용만 tag follows
        // state.proRelay.exclusive; 기본 shows when no ICE endpoint is listed.
        Text("릴레이 ${state.proRelay.relayHostLabel}${if (state.proRelay.exclusive) " · 전용만" else ""} · ICE ${state.proRelay.iceEndpoints().joinToString { it.label }.ifBlank { "기본" }}", color = p.dim, fontSize = 10.sp)
        Text(state.lastEvent, color = p.text, fontSize = 10.sp)

    }
}

/** 실험실 행: 엔진은 한 번 만들고, 행마다 한 줄과 함께 쓰는 기록 한 줄을 보여 준다. */
@Composable
private fun LabRows() {
    val p = LocalPulsarPalette.current
    val context = LocalContext.current
    // One log is shared by every lab row below. Each row gets the same State object, and the last
    // text written is shown at the bottom.
    val log = remember { mutableStateOf("") }
    // Computed once from the wall clock when LabRows first composes; it is not recomputed as time
    // passes while LabRows stays composed.
    val window = remember { CelestialEphemerisKey.windowAt(System.currentTimeMillis()) }
    // The engines are remembered without keys, so each is built once per entry into composition
    // and reused across recompositions. Those that take a Context get LocalContext's.
    val deepSleep = remember { DeepSleepBeacon(context) }
    val enclave = remember { HardwareEnclaveGuard(context) }
    val bio = remember { BioCadenceLock() }
    val causal = remember { CausalChainEntanglement() }
    val mutator = remember { PolymorphicPacketMutator() }
    val room = remember { AcousticRoomFingerprint() }
    val tri = remember { TriChannelShardedEcho() }
    val whisper = remember { MagneticInductionWhisper(context) }
    // Each row writes its own status into one of these, and that status is shown as a line under
    // the row.
    val dsLine = remember { mutableStateOf("") }
    val enclLine = remember { mutableStateOf("") }
    // Unlike the others this is an Int starting at 0, and no line of its own is shown under its
    // row.
    val survLang = remember { mutableStateOf(0) }
    val bioLine = remember { mutableStateOf("") }
    val causalLine = remember { mutableStateOf("") }
    val polyLine = remember { mutableStateOf("") }
    val roomLine = remember { mutableStateOf("") }
    val shadowLine = remember { mutableStateOf("") }
    val triLine = remember { mutableStateOf("") }
    val whisperLine = remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("🧪 실험실", color = Glass.Gold, fontSize = 13.sp)
        // For CelestialRow, DeepSleepRow, EnclaveRow and SurvivalLanguageRow, the call's result is
        // invoked at once with the trailing ().
        CelestialRow(window, log)()
        DeepSleepRow(deepSleep, dsLine, log)()
        Text("깊은 잠 ${dsLine.value}", color = p.dim, fontSize = 10.sp)
        // this is the Column's scope, passed on to EnclaveRow.
        EnclaveRow(this, enclave, enclLine, log)()
        Text("엔클레이브 ${enclLine.value}", color = p.dim, fontSize = 10.sp)
        SurvivalLanguageRow(survLang, log)()
        // The TenTech calls are composed directly, without the trailing () used above.
        TenTechBioSection(bio, bioLine, log)
        Text("리듬 ${bioLine.value}", color = p.dim, fontSize = 10.sp)
        TenTechCausalRow(causal, causalLine, log)
        Text("인과 ${causalLine.value}", color = p.dim, fontSize = 10.sp)
        TenTechPolymorphicRow(mutator, polyLine, log)
        Text("다형 ${polyLine.value}", color = p.dim, fontSize = 10.sp)
        TenTechRoomSection(room, roomLine, log)
        Text("방 지문 ${roomLine.value}", color = p.dim, fontSize = 10.sp)
        TenTechShadowRow(shadowLine, log)
        Text("그림자 ${shadowLine.value}", color = p.dim, fontSize = 10.sp)
        TenTechTriSection(tri, triLine, log)
        Text("3채널 ${triLine.value}", color = p.dim, fontSize = 10.sp)
        TenTechWhisperRow(whisper, whisperLine, log)
        Text("자기 속삭임 ${whisperLine.value}", color = p.dim, fontSize = 10.sp)
        // Placed last, so the shared log sits below every row.
        Text("기록 ${log.value}", color = p.text, fontSize = 10.sp)
    }
}
