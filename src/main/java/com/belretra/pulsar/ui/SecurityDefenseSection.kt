/*
 * Builds the defense part of the security tab. Each heading is followed by rows that show
 * PulsarState fields and buttons that call PulsarViewModel. Only the declaration flag and four
 * text inputs are local. The flag opens a full-width dialog drawn after the main column. The
 * inputs feed the calculator secret, the decoy and burn PINs and the backup passphrase. The
 * closed-gate settings sit inside an optical anti-capture layer. Its viewer is rebuilt when
 * spotlight blocking changes. The private Heading, Line, onOff and hms helpers give the rows
 * shared styles and formats.
 */
package com.belretra.pulsar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.belretra.pulsar.PulsarViewModel
import com.belretra.pulsar.advanced.DeadManSwitchEngine
import com.belretra.pulsar.core.CrashVault
import com.belretra.pulsar.core.PermissionLease
import com.belretra.pulsar.core.PulsarState
import com.belretra.pulsar.core.ThreatLevel
import com.belretra.pulsar.security.PrivacyShield
import com.belretra.pulsar.security.ReportEvidence
import com.belretra.pulsar.ui.theme.LocalPulsarPalette

/**
 * 보안 탭의 방어 절: 위협 등급, 프라이버시, 패닉·강압, 데드맨 스위치, 닫힌 게이트 설정, 백업.
 * 각 줄은 상태 필드를 그대로 보여 주고, 버튼은 ViewModel 멤버를 부른다.
 */
@Composable
fun SecurityDefenseSection(state: PulsarState, viewModel: PulsarViewModel) {
    val p = LocalPulsarPalette.current
    // Only this flag uses rememberSaveable, so it survives activity recreation. The four inputs
    // below use remember and are lost on recreation.
    var declaration by rememberSaveable { mutableStateOf(false) }
    var secret by remember { mutableStateOf("") }
    var decoyPin by remember { mutableStateOf("") }
    var burnPin by remember { mutableStateOf("") }
    var passphrase by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // threatLevel holds a key, not the enum. fromKey maps it back, and a null result shows the
        // unset text. The buttons below compare against level.key.
        Heading("🛡 위협 등급 · ${ThreatLevel.fromKey(state.threatLevel)?.label ?: "미설정"} · 적용 ${state.threatApplies}회")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ThreatLevel.entries.forEach { level ->
                ChatButton("${level.emoji} ${level.label}", selected = state.threatLevel == level.key) { viewModel.setThreatLevel(level) }
            }
        }
        // The module line appears only when there is at least one module.
        if (state.threatModules.isNotEmpty()) Line(state.threatModules.joinToString(" · "))
        Line("지터 ${onOff(state.jitterEnabled)} · Tor ${onOff(state.tor.enabled)} · Air-Gap ${onOff(state.paranoidAirGap)} · 스포트라이트 차단 ${onOff(state.spotlightBlock)} · 메타데이터 강제 ${onOff(state.metadataForce)}")

        Heading("🔏 프라이버시")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ChatButton("화면 캡처 허용", selected = state.allowScreenshots) { viewModel.setAllowScreenshots(!state.allowScreenshots) }
            ChatButton("클립보드 제한", selected = state.clipboardRestricted) { viewModel.setClipboardRestricted(!state.clipboardRestricted) }
            // Sets the local flag that shows the declaration dialog drawn after the column.
            ChatButton("📜 개인정보 선언") { declaration = true }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The three notification visibility values are offered in this fixed order. The one
            // equal to privacyVisibility is marked.
            listOf(PrivacyShield.VISIBILITY_PRIVATE, PrivacyShield.VISIBILITY_SECRET, PrivacyShield.VISIBILITY_PUBLIC).forEach { mode ->
                ChatButton("알림 $mode", selected = state.privacyVisibility == mode) { viewModel.setNotificationVisibility(mode) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // privacySignals is a bit set indexed by each signal's ordinal. With value 5 (binary
            // 101), the signals at ordinals 0 and 2 are on. Kotlin's infix and binds tighter than
            // !=, so the mask is applied before the comparison. A click asks for the opposite of
            // the current bit.
            PrivacyShield.Signal.entries.forEach { signal ->
                val on = state.privacySignals and (1 shl signal.ordinal) != 0
                ChatButton(signal.label, selected = on) { viewModel.setPrivacySignal(signal, !on) }
            }
        }
        Line("알림 ${state.privacyVisibility} · 신호 ${state.privacySignals} · 클립보드 제한 ${onOff(state.clipboardRestricted)} · 캡처 ${if (state.allowScreenshots) "허용" else "차단"}")

        Heading("🚨 패닉 · 강압")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            ChatButton("흔들기 패닉", selected = state.panic.armed) { viewModel.setPanicArmed(!state.panic.armed) }
            Line("센서 ${onOff(state.panic.sensorAttached)} · 소각 ${state.panic.wipes}회${if (state.panic.lastReason.isNotBlank()) " · ${state.panic.lastReason}" else ""}")
        }
        // Remaining time is shown in whole seconds by integer division, so 2500 ms reads 2.
        Line("자폭 ${if (state.duress.armed) "무장 · ${state.duress.remainingMillis / 1000}초" else "대기"} · 집행 ${state.duress.fires} · ${state.duress.lastEvent}")
        Line("무음 강압 신호 ${state.duressAlerts}회${if (state.duressLastReason.isNotBlank()) " · ${state.duressLastReason}" else ""}")

        Heading("☠️ 데드맨 스위치")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // An interval button is marked only when the switch is armed and its hours equal the
            // armed hours. So nothing is marked while the switch is disarmed.
            DeadManSwitchEngine.Interval.entries.forEach { interval ->
                ChatButton(interval.label, selected = state.v7DeadManArmed && state.v7DeadManHours == interval.hours) { viewModel.armDeadMan(interval) }
            }
            ChatButton("체크인") { viewModel.deadManCheckIn() }
            ChatButton("해제") { viewModel.disarmDeadMan() }
        }
        Line(
            if (state.v7DeadManArmed) "무장 · ${state.v7DeadManHours}시간 · 남은 시간 ${hms(state.v7DeadManRemainingSeconds)} · 발동 ${state.v7DeadManFires}회"
            else "해제됨 · 발동 ${state.v7DeadManFires}회",
        )
        // This countdown comes from state.deadMan, which is separate from the fields above. It
        // shows only while that switch is armed.
        if (state.deadMan.armed) Line("체크인 카운트다운 ${hms(state.deadMan.remainingSeconds)} · 배터리 ${state.deadMan.thresholdPercent}% 이하 발송")

        Heading("🚪 닫힌 게이트")
        // Under the SECRET level's spotlight-blocking viewer only a slit of these settings is clear.
        val viewer = remember(state.spotlightBlock) { OpticalAntiCaptureViewer(state.spotlightBlock) }
        OpticalAntiCaptureLayer(viewer) { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Toggling uses the typed secret, or the stored one when the field is blank. So
            // turning the disguise on or off does not require typing the formula again.
            ChatButton("계산기 위장", selected = state.v7CalculatorDisguise) {
                viewModel.setCalculatorDisguise(!state.v7CalculatorDisguise, secret.ifBlank { state.v7CalculatorSecret })
            }
            OutlinedTextField(secret, { secret = it }, Modifier.weight(1f), placeholder = { Text("비밀 수식", fontSize = 11.sp) }, singleLine = true)
            // Saving keeps the current disguise flag. It clears the field only when the view model
            // returns true, so a rejected formula stays in place for editing.
            ChatButton("수식 저장") { if (viewModel.setCalculatorDisguise(state.v7CalculatorDisguise, secret)) secret = "" }
        }
        Line("계산기 위장 ${onOff(state.v7CalculatorDisguise)} · 비밀 수식 ${state.v7CalculatorSecret}")
        Line("손상 화면 ${if (state.v7FakeCorrupt) "표시 중" else "대기"} · PIN 실패 ${state.v7PinFailures}회 (5회면 손상 화면)")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            ChatButton("NFC 열쇠 등록") { viewModel.registerNfcKey() }
            // A blank registration shows the none text.
            Line("NFC 열쇠 ${state.v7NfcRegistered.ifBlank { "없음" }} · 열림 ${state.v7NfcUnlocks} · 거부 ${state.v7NfcRejections}")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(decoyPin, { decoyPin = it }, Modifier.weight(1f), placeholder = { Text("위장 PIN", fontSize = 11.sp) }, singleLine = true, visualTransformation = PasswordVisualTransformation())
            // As with the formula, each PIN field is cleared only when its setter returns true.
            ChatButton("위장 PIN 저장") { if (viewModel.setDecoyPin(decoyPin)) decoyPin = "" }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(burnPin, { burnPin = it }, Modifier.weight(1f), placeholder = { Text("소각 PIN", fontSize = 11.sp) }, singleLine = true, visualTransformation = PasswordVisualTransformation())
            ChatButton("소각 PIN 저장") { if (viewModel.setBurnPin(burnPin)) burnPin = "" }
        }
        Line("티어 ${state.v7Tier} · 진입 ${state.v7EntryState}${if (state.v7GateNote.isNotBlank()) " · ${state.v7GateNote}" else ""}")
        } }

        Heading("💾 암호 백업")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(passphrase, { passphrase = it }, Modifier.weight(1f), placeholder = { Text("백업 암호", fontSize = 11.sp) }, singleLine = true, visualTransformation = PasswordVisualTransformation())
            // The passphrase is passed exactly as typed. The field is not cleared after either
            // export or restore.
            ChatButton("내보내기") { viewModel.exportBackup(passphrase) }
            ChatButton("복원") { viewModel.restoreBackup(passphrase) }
        }
        Heading("🧱 방어 · 감시")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ChatButton("RASP 점검") { viewModel.raspCheck() }
            ChatButton("허니팟", selected = state.defense.honeypotOpen) { viewModel.toggleDefenseHoneypot() }
            ChatButton("감시 새로고침") { viewModel.refreshSentinel() }
        }
        Line("RASP ${state.defense.rasp} · ${state.defense.raspDetail} · 점검 ${state.defense.scans} · 잠금 ${state.defense.lockdowns} · 차단 ${state.defense.blacklist.size} · 허니팟 적중 ${state.defense.honeypotHits}")
        Line("SENTINEL ${state.sentinel.headline} · 사건 ${state.sentinel.incidents} · 격리 ${state.sentinel.quarantined} · 정책 거부 ${state.sentinel.policyDenials}")
        // Every report kind except UNKNOWN gets a button, three per row. For example, seven kinds
        // give rows of 3, 3 and 1.
        ReportEvidence.Kind.entries.filter { it != ReportEvidence.Kind.UNKNOWN }.chunked(3).forEach { kinds ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                kinds.forEach { kind -> ChatButton("🚩 ${kind.label}") { viewModel.reportIncident(kind) } }
            }
        }
        state.sentinel.recent.forEach { Line(it) }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            ChatButton("보안 헌법 검사") { viewModel.checkConstitution() }
            Line("${state.constitution.lastSummary} · 검사 ${state.constitution.checks} · 위반 ${state.constitution.violations}")
        }
        state.constitution.rows.forEach { r -> Line("${if (r.ok) "✓" else "✗"} ${r.title} · ${r.status} · ${r.detail}") }

        Heading("🙈 시선 가림")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ChatButton("자동 블러", selected = state.gaze.enabled) { viewModel.toggleGazeGuard() }
            ChatButton("가리기") { viewModel.coverScreen(true) }
            ChatButton("풀기") { viewModel.coverScreen(false) }
        }
        Line("블러 ${state.gaze.blurPercent}% · ${state.gaze.reason} · ${state.gaze.lastEvent}")

        Heading("📋 기록")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            ChatButton("무생성 감사") { viewModel.auditAbsence() }
            Line("${if (state.absenceClean) "✓" else "✗"} ${state.absenceNote}")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A scope counts as selected when its label occurs anywhere in the lease summary text.
            // This is a substring test, not a lookup of a lease field.
            PermissionLease.Scope.entries.forEach { scope ->
                ChatButton(scope.label, selected = scope.label in state.leaseSummary) { viewModel.toggleLease(scope) }
            }
        }
        Line("권한 임대 · ${state.leaseSummary}")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Both buttons call ingestUpdate and differ only in the tampered flag they pass.
            ChatButton("업데이트 받기") { viewModel.ingestUpdate(tampered = false) }
            ChatButton("변조 꾸러미 시험") { viewModel.ingestUpdate(tampered = true) }
        }
        Line("업데이트 ${state.updater.version} · 규칙 r${state.updater.rules} · 코드북 ${state.updater.codebookVersion} · 적용 ${state.updater.applied} · 거부 ${state.updater.rejected} · ${state.updater.lastResult}")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            ChatButton("원장 검증") { viewModel.verifyLedger() }
            Line("원장 ${state.ledger.chain} · ${state.ledger.lastCheck}")
        }
        // Only the last five ledger entries are listed, or all of them when there are fewer.
        state.ledger.entries.takeLast(5).forEach { e -> Line("#${e.seq} ${e.kind} · ${e.detail} · ${e.hash}") }
        val context = LocalContext.current
        // remember without a key reads the crash summary once, when this section is first
        // composed. A null summary adds no line.
        remember { CrashVault.summary(context) }?.let { Line("직전 오류 · $it") }
        if (state.lastEvent.isNotBlank()) Text(state.lastEvent, color = p.amber, fontSize = 10.sp, modifier = Modifier.fillMaxWidth())
    }
    // The dialog sits outside the column and uses full width instead of the platform default. Both
    // dismiss paths clear the flag.
    if (declaration) Dialog(onDismissRequest = { declaration = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        PrivacyDeclarationSheet(onDismiss = { declaration = false })
    }
}

/**
 * Bold 13sp heading in the palette's text colour.
 */
@Composable
private fun Heading(text: String) = Text(text, color = LocalPulsarPalette.current.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)

/**
 * Secondary 10sp line in the palette's dim colour, used for every status row.
 */
@Composable
private fun Line(text: String) = Text(text, color = LocalPulsarPalette.current.dim, fontSize = 10.sp)

/**
 * Maps a flag to the on or off word used in the status lines.
 */
private fun onOff(on: Boolean) = if (on) "켬" else "끔"

/**
 * Formats seconds as hours, minutes and seconds, with two-digit minutes and seconds. For example,
 * 3725 gives 1:02:05. Hours are not wrapped, so 90000 gives 25:00:00.
 */
private fun hms(seconds: Long) = "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
