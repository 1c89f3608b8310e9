/*
 * Extension functions on PulsarViewModel for the defensive half of the security tab. Each action
 * calls one security component (threat controller, dead-man engine and countdown, entry and PIN
 * gates, backups, auto-defense, constitution, sentinel, ledger, updater), then copies that
 * component's results into state through update. Settings that must survive a restart are written
 * to prefs before the matching sync runs, because the sync re-reads prefs. Actions that append to
 * the transparency ledger call syncLedger after the append, so the shown chain includes the new
 * entry.
 */
package com.belretra.pulsar

import android.util.Log
import com.belretra.pulsar.advanced.CalculatorDisguise
import com.belretra.pulsar.advanced.DeadManSwitchEngine
import com.belretra.pulsar.constitution.ConstitutionContext
import com.belretra.pulsar.core.ConstitutionRuleState
import com.belretra.pulsar.core.ConstitutionState
import com.belretra.pulsar.core.DeadManState
import com.belretra.pulsar.core.GazeGuardBlur
import com.belretra.pulsar.core.GazeState
import com.belretra.pulsar.core.LedgerEntryState
import com.belretra.pulsar.core.LedgerState
import com.belretra.pulsar.core.PermissionLease
import com.belretra.pulsar.core.SentinelSessionState
import com.belretra.pulsar.core.SentinelStateModel
import com.belretra.pulsar.core.TransparencyLedger
import com.belretra.pulsar.core.Direction
import com.belretra.pulsar.security.AbsenceEngine
import com.belretra.pulsar.security.ReportEvidence
import com.belretra.pulsar.security.SentinelEngine
import com.belretra.pulsar.core.ModuleState
import com.belretra.pulsar.core.ThreatLevel
import com.belretra.pulsar.core.ThreatLevelController
import com.belretra.pulsar.core.managers.BackupManager
import com.belretra.pulsar.crypto.SignatureVerifier
import com.belretra.pulsar.security.PrivacyShield
import com.belretra.pulsar.work.DeadManSwitch
import java.io.File

/*
 * 보안 탭의 방어 절반: 위협 등급, 프라이버시, 패닉·강압, 데드맨 스위치, 진입 게이트 설정, 백업.
 * 엔진이 판정하고, 여기서는 결과를 PulsarState 로 옮기고 설정을 저장한다.
 */

/** 위협 등급을 적용한다: 컨트롤러가 등급의 모듈 상태를 [applyModules]로 넘긴다. */
internal fun PulsarViewModel.setThreatLevelBody(level: ThreatLevel) {
    // The controller applies the level first. The module states it returns feed the state, and
    // threatController.applies is read only after that call.
    val applied = threatController.apply(level)
    // Persisted as the level's key string under the controller's STORE_KEY.
    prefs.edit().putString(ThreatLevelController.STORE_KEY, level.key).apply()
    update { it.copy(threatLevel = level.key, threatApplies = threatController.applies, threatModules = applied.modules) }
    log("${level.emoji} 위협 등급 ${level.label} · ${level.summary}")
}

/** 등급의 모듈 상태를 그 모듈들의 상태 필드로 옮긴다. */
internal fun PulsarViewModel.applyModules(m: ModuleState) = update {
    // Only these five fields change. tor copies just its enabled flag, so its other settings are
    // kept.
    it.copy(
        jitterEnabled = m.jitter,
        tor = it.tor.copy(enabled = m.tor),
        paranoidAirGap = m.airGap,
        spotlightBlock = m.spotlight,
        metadataForce = m.metadataForce,
    )
}

/** 프라이버시 설정(알림 노출·신호·클립보드)과 화면 캡처 허용을 상태로 옮긴다. */
internal fun PulsarViewModel.syncPrivacy(settings: PrivacyShield.Settings = privacySettings.settings) = update {
    // The stored flag means capture is blocked, so allowScreenshots is its negation. A missing key
    // reads as false, so capture is allowed by default.
    it.copy(
        privacyVisibility = settings.notificationVisibility,
        privacySignals = settings.signals.wireMask(),
        clipboardRestricted = settings.clipboardRestricted,
        // MainActivity reads the same setting before its first frame.
        allowScreenshots = !prefs.getBoolean(KEY_CAPTURE_BLOCK, false),
    )
}

internal fun PulsarViewModel.setAllowScreenshotsBody(allow: Boolean) {
    // The inverted value is written before syncPrivacy because syncPrivacy re-reads prefs; in the
    // reverse order the state would show the old setting.
    prefs.edit().putBoolean(KEY_CAPTURE_BLOCK, !allow).apply()
    syncPrivacy()
    log(if (allow) "화면 캡처 허용" else "화면 캡처 차단 · FLAG_SECURE")
}

/** 흔들기 패닉: 모든 방을 소각하고 금고를 닫아 위장 화면으로 돌아간다. */
internal fun PulsarViewModel.onPanic(reason: String) {
    // Rooms go through forgetRooms first. Then the visible rooms, messages, invite code and draft
    // are emptied, and the panic wipe counter rises by one.
    forgetRooms("패닉 · $reason")
    update {
        it.copy(
            rooms = emptyList(), messages = emptyList(), inviteCode = "", draft = "",
            panic = it.panic.copy(wipes = it.panic.wipes + 1, lastReason = reason, lastMagnitude = panicDetector.lastMagnitude),
        )
    }
    // The gate is closed only if it is open, so a panic while the gate is already closed only
    // wipes.
    if (_state.value.gateOpen) closeGate()
    log("🚨 패닉 · $reason · 전체 소각")
}

internal fun PulsarViewModel.syncPanic() = update {
    // Copies the detector's armed flag, last magnitude and sensor attachment into the panic state
    // without touching its wipe count.
    it.copy(panic = it.panic.copy(armed = panicDetector.armed, lastMagnitude = panicDetector.lastMagnitude, sensorAttached = panicDetector.isAttached))
}

// ── 데드맨 스위치 ──────────────────────────────────────────────
/** 무장: 엔진(마지막 진짜 PIN 기준 시간)과 체크인 카운트다운(work/DeadManSwitch)을 함께 건다. */
internal fun PulsarViewModel.armDeadManBody(interval: DeadManSwitchEngine.Interval) {
    // The emergency code is taken from the engine's current state, so re-arming keeps it. With no
    // active room, an empty room id is passed.
    deadMan.arm(interval, deadMan.getState().emergencyCode, _state.value.activeRoom?.id.orEmpty())
    // The countdown's worker belongs to WorkManager; without it the engine still judges at the gate.
    runCatching { DeadManSwitch.arm(app, interval.hours * 60) }.onFailure { Log.w(PulsarViewModel.TAG, "데드맨 예약 실패", it) }
    // The dispatch callback on the shared DeadManSwitch object is set on every arm and routes
    // payloads to dispatchDeadManAlert.
    DeadManSwitch.dispatch = { payload -> dispatchDeadManAlert(payload) }
    syncDeadMan()
    // syncDeadManCountdown runs last, so its armed, due time and remaining seconds are the values
    // left in the state.
    syncDeadManCountdown()
    log("☠️ 데드맨 무장 · ${interval.label}")
}

internal fun PulsarViewModel.deadManCheckInBody() {
    // Check-in takes its interval from the state's v7DeadManHours, not from the engine, and the
    // engine is not called here.
    runCatching { DeadManSwitch.checkIn(app, _state.value.v7DeadManHours * 60) }.onFailure { Log.w(PulsarViewModel.TAG, "데드맨 체크인 예약 실패", it) }
    syncDeadMan()
    syncDeadManCountdown()
    log("데드맨 체크인")
}

internal fun PulsarViewModel.disarmDeadManBody() {
    // The engine is disarmed before the countdown is cancelled. A failed cancel is only logged.
    deadMan.disarm()
    runCatching { DeadManSwitch.disarm(app) }.onFailure { Log.w(PulsarViewModel.TAG, "데드맨 예약 취소 실패", it) }
    syncDeadMan()
    syncDeadManCountdown()
    log("데드맨 해제")
}

/** 체크인 카운트다운(work/DeadManSwitch)을 [DeadManState]로 옮긴다. */
internal fun PulsarViewModel.syncDeadManCountdown() {
    // A due time of zero or less means there is no countdown, and the remaining time is then 0.
    val due = DeadManSwitch.dueAt(app)
    // Example: a due time 90,500 ms after now gives 90 seconds through integer division. A due
    // time already past clamps to 0.
    update {
        it.copy(deadMan = it.deadMan.copy(
            armed = DeadManSwitch.isArmed(app),
            dueAtMillis = due,
            remainingSeconds = if (due > 0) ((due - System.currentTimeMillis()) / 1000L).coerceAtLeast(0L) else 0L,
            thresholdPercent = DeadManSwitch.BATTERY_FLOOR,
        ))
    }
}

// ── 진입 게이트 설정 ───────────────────────────────────────────
/** 계산기 위장과 그 비밀 수식: 저장하고 게이트에 건다. 다음에 닫힌 게이트가 이를 따른다. */
internal fun PulsarViewModel.setCalculatorDisguiseBody(enabled: Boolean, secret: String): Boolean {
    // An invalid secret returns false before anything changes, so neither the gate nor prefs ever
    // hold it.
    if (!CalculatorDisguise.isValidSecret(secret)) return false
    entryGate.configureDisguise(enabled, secret)
    // The secret saved is read back from entryGate.secretFormula after configuring, not taken from
    // the raw argument.
    prefs.edit().putBoolean(PulsarViewModel.KEY_CALCULATOR_DISGUISE, enabled)
        .putString(PulsarViewModel.KEY_CALCULATOR_SECRET, entryGate.secretFormula).apply()
    applyEntry(null)
    log(if (enabled) "계산기 위장 켬" else "계산기 위장 끔")
    return true
}

/** 다음에 읽히는 NFC 태그를 열쇠로 등록한다. */
internal fun PulsarViewModel.registerNextNfcTag() {
    // This only raises nfcRegistering and logs a prompt. No tag is read here.
    nfcRegistering = true
    log("NFC 열쇠 등록 · 태그를 대세요")
}

/** 위장 PIN · 소각 PIN 설정(빈 값이면 지움). */
internal fun PulsarViewModel.setDecoyPinBody(pin: String): Boolean =
    pinGate.setDecoyPin(pin).also { ok -> log(if (ok) "위장 PIN ${if (pin.isBlank()) "지움" else "설정"}" else "위장 PIN 거절 · 6~12자리 숫자") }

/**
 * Success is whatever the PIN gate returns, and a blank pin counts as clearing. The rejection
 * message states the rule: 6 to 12 digits, different from the real and decoy PINs.
 */
internal fun PulsarViewModel.setBurnPinBody(pin: String): Boolean =
    pinGate.setBurnPin(pin).also { ok -> log(if (ok) "소각 PIN ${if (pin.isBlank()) "지움" else "설정"}" else "소각 PIN 거절 · 6~12자리, 진짜·위장 PIN 과 달라야 함") }

// ── 백업 ───────────────────────────────────────────────────────
private fun PulsarViewModel.backupFile() = File(app.filesDir, "PULSAR-backup.pb")

/** 프라이버시 설정과 방 정책을 암호문 백업으로 내보낸다(앱 저장소). */
internal fun PulsarViewModel.exportBackupBody(passphrase: String): Boolean {
    // The snapshot holds the public key as lowercase hex with two digits per byte, its
    // fingerprint, the encoded privacy settings and the room policies. The private key is not
    // among its fields.
    val snapshot = BackupManager.Snapshot(
        identityPublicHex = signer.publicKey.joinToString("") { "%02x".format(it) },
        identityFingerprint = SignatureVerifier.fingerprint(signer.publicKey),
        privacyEncoded = privacySettings.settings.encode(),
        policies = _state.value.roomPolicies,
    )
    // A null package from create means the export was refused. The log gives the reason as a
    // passphrase shorter than 8 characters.
    val pkg = backups.create(snapshot, passphrase) ?: run {
        log("백업 실패 · 암호는 8자 이상")
        return false
    }
    // The bytes go to app storage under the package's own file name.
    File(app.filesDir, pkg.fileName).writeBytes(pkg.bytes)
    log("💾 백업 내보냄 · ${pkg.fileName} · ${pkg.entries}항목 · ${pkg.humanSize}")
    return true
}

/** 백업을 암호로 풀어 프라이버시 설정과 방 정책을 되돌린다. 틀린 암호는 거절한다. */
internal fun PulsarViewModel.restoreBackupBody(passphrase: String): Boolean {
    // A missing file and a failed restore both reach the same false result and log line.
    val bytes = backupFile().takeIf { it.exists() }?.readBytes()
    val restored = bytes?.let { backups.restore(it, passphrase) } ?: run {
        log("복원 거절 · 암호가 틀렸거나 백업 없음")
        return false
    }
    // Privacy settings are replaced only when the backup carries encoded settings. syncPrivacy
    // runs either way.
    restored.privacyEncoded?.let { encoded -> privacySettings.update { PrivacyShield.Settings.decode(encoded) } }
    syncPrivacy()
    // Each restored policy is applied with fromPeer = false, as a local change rather than one
    // from a peer.
    restored.policies.forEach { (roomId, policy) -> setRoomPolicyBody(roomId, policy, fromPeer = false) }
    log("💾 백업 복원 · 방 정책 ${restored.policies.size}개 · ${restored.fingerprint}")
    return true
}

/**
 * The stored value is true when capture is blocked.
 */
internal const val KEY_CAPTURE_BLOCK = "capture_block_enabled"

// ── 방어 · 감시 · 기록 ─────────────────────────────────────────
/** RASP 점검: 루팅·디버거·캡처 위험을 보고 투명성 원장에 남긴다. */
internal fun PulsarViewModel.raspCheckBody() {
    val report = autoDefense.raspReport()
    ledger.append(if (report.threat) TransparencyLedger.Kind.RASP_LOCKDOWN else TransparencyLedger.Kind.RASP_CHECK, report.detail)
    // scans rises on every check, but lockdowns rises only when the report flags a threat.
    update { it.copy(defense = it.defense.copy(rasp = if (report.threat) "THREAT" else "OK", raspDetail = report.detail, scans = it.defense.scans + 1, lockdowns = it.defense.lockdowns + if (report.threat) 1 else 0)) }
    syncDefense()
    syncLedger()
}

internal fun PulsarViewModel.toggleDefenseHoneypotBody() {
    // Whether a honeypot channel exists is the toggle state: null opens one, and anything else
    // closes it.
    if (autoDefense.honeypotChannel() == null) autoDefense.openHoneypot() else autoDefense.closeHoneypot()
    syncDefense()
}

internal fun PulsarViewModel.syncDefense() = update {
    it.copy(defense = it.defense.copy(
        blacklist = autoDefense.blacklist(), warnings = autoDefense.warningsSent, honeypotOpen = autoDefense.honeypotChannel() != null,
        honeypotHits = autoDefense.honeypotHits, rekeyEpoch = autoDefense.rekeyEpoch,
    ))
}

/** 보안 헌법: 지금 상태로 8대 규칙을 검사하고 규칙마다 결과를 보인다. */
internal fun PulsarViewModel.checkConstitutionBody() {
    val st = _state.value
    // Only the operation name and the key-change flag are passed in. The rows, counts and
    // summaries shown afterwards are read back from constitution after validate.
    val verdict = constitution.validate(ConstitutionContext(operation = "보안 탭 점검", peerKeyChanged = st.keyChange.changed))
    ledger.append(if (verdict.ok) TransparencyLedger.Kind.CONSTITUTION_CHECK else TransparencyLedger.Kind.CONSTITUTION_VIOLATION, verdict.summary)
    update {
        it.copy(constitution = ConstitutionState(
            checks = constitution.checks, violations = constitution.violations, lastCode = constitution.lastCode,
            lastSummary = constitution.lastSummary, rows = constitution.rows().map { r -> ConstitutionRuleState(r.code, r.title, r.status, r.detail) },
            recent = constitution.recentSummaries(), wireInspections = constitution.wireInspections,
        ))
    }
    syncLedger()
}

internal fun PulsarViewModel.syncSentinel() {
    // The overall label puts quarantine first: any quarantined session gives QUARANTINED even when
    // there are warnings, and zero of both gives HEALTHY.
    val snap = sentinel.snapshot()
    update {
        it.copy(sentinel = SentinelStateModel(
            state = when { snap.quarantined > 0 -> "QUARANTINED"; snap.warnings > 0 -> "WARNING"; else -> "HEALTHY" },
            sessions = snap.sessions.map { s -> SentinelSessionState(s.sessionId, s.state.name, s.score, s.incidents, s.reason, s.trust.name) },
            incidents = snap.incidents, quarantined = snap.quarantined, warnings = snap.warnings, faults = snap.faults,
            lastReason = snap.lastReason, policyDenials = sentinel.policyDenials(),
            recent = sentinel.recentIncidents().map { i -> "${i.type.label} · ${i.detail}" },
        ))
    }
}

/** 시선 가림: 자동 블러 켜고 끄기, 손으로 가리기·풀기. */
internal fun PulsarViewModel.gazeBody(action: (GazeGuardBlur) -> Unit) {
    // The action runs on gazeGuard first, and status is read afterwards so the state holds the
    // result.
    action(gazeGuard)
    val s = gazeGuard.status()
    update { it.copy(gaze = GazeState(s.enabled, s.blurPercent, s.reason.label, s.frames, s.triggers, s.lastEvent)) }
}

/** 무생성 감사: 기기에 남기는 항목에 개인정보·평문·초대 코드가 없는지 본다. */
internal fun PulsarViewModel.absenceAuditBody() {
    val report = AbsenceEngine.baselineReport()
    update { it.copy(absenceClean = report.clean, absenceNote = report.summary) }
}

/** 권한 임대: 켜면 30분 임대, 다시 누르면 회수한다. */
internal fun PulsarViewModel.toggleLeaseBody(scope: PermissionLease.Scope) {
    // A lease is revoked only when check returns OK. Any other verdict grants a new one.
    if (leases.check(scope) == PermissionLease.Verdict.OK) leases.revoke(scope) else leases.grant(scope)
    update { it.copy(leaseSummary = leases.summary()) }
}

/** 서명 업데이트: 이웃이 건넨 꾸러미를 신뢰 키로 검증한다. 변조 꾸러미는 거절된다. */
internal fun PulsarViewModel.ingestUpdateBody(tampered: Boolean) {
    // tampered only chooses the packet builder, and both builders are given nextManifest. The
    // displayed version comes from currentManifest, read after verify.
    val packet = if (tampered) updater.tamperedPacket(updater.nextManifest()) else updater.gossipPacket(updater.nextManifest())
    val result = updater.verify(packet)
    ledger.append(if (result.accepted) TransparencyLedger.Kind.SIGNED_UPDATE else TransparencyLedger.Kind.SIGNED_UPDATE_REJECT, result.reason)
    val current = updater.currentManifest()
    update {
        it.copy(updater = it.updater.copy(
            version = current.version, rules = current.rules, codebookVersion = current.codebookVersion, verified = result.accepted,
            applied = updater.applied, rejected = updater.rejected, signatureLabel = result.signatureLabel, lastResult = result.reason,
        ))
    }
    syncLedger()
}

internal fun PulsarViewModel.verifyLedgerBody() {
    // The verify result is not used here. syncLedger re-reads the chain status and last check from
    // the ledger.
    ledger.verify()
    syncLedger()
}

internal fun PulsarViewModel.syncLedger() = update {
    it.copy(ledger = LedgerState(
        entries = ledger.entries().map { e -> LedgerEntryState(e.seq, e.kind.label, e.detail, e.shortHash, e.shortPrev) },
        head = ledger.headShort, appends = ledger.appends, verifies = ledger.verifies, lastCheck = ledger.lastCheck,
        chain = ledger.chainStatus(), log = ledger.summary(),
    ))
}

/**
 * 사건 신고: 열린 방에서 마지막으로 받은 메시지를 증거로, 이 기기 키로 서명한 신고서를 만든다.
 * ReportEvidence 가 받아들이고 IncidentThrottle 이 허락한 신고만 SENTINEL 에 사건으로 들어간다.
 */
internal fun PulsarViewModel.reportIncidentBody(kind: ReportEvidence.Kind) {
    // With no active room, the function logs and returns before building anything.
    val room = _state.value.activeRoom ?: return log("신고할 방 없음")
    // The evidence is the last incoming message's id, cipher tag and text joined by '|' as bytes.
    // With no incoming message it is empty.
    val evidence = messagesByRoom[room.id].orEmpty().lastOrNull { it.direction == Direction.IN }
        ?.let { "${it.id}|${it.cipherTag}|${it.text}".toByteArray() } ?: ByteArray(0)
    val draft = ReportEvidence.Report(signer.publicKey, room.id, kind, evidence, ByteArray(0), atMillis = System.currentTimeMillis())
    // The draft is built with an empty signature. Its signedPayload is signed with the device key
    // and copied into the report.
    val report = draft.copy(signature = SignatureVerifier.sign(signer.privateKey, draft.signedPayload()))
    val verdict = ReportEvidence.review(report, seen = incidentsSeen)
    // Both gates must pass. Because of &&, the throttle is consulted only for accepted reports.
    if (verdict.accepted && incidentThrottle.allow(room.id, kind.name)) {
        sentinel.observe(SentinelEngine.Event(room.id, ReportEvidence.toEventType(kind), verdict.note))
        ledger.append(TransparencyLedger.Kind.SENTINEL_INCIDENT, "${kind.label} · ${room.name}")
    }
    // The sentinel and ledger sync even when the report is rejected, and the review note is logged
    // either way.
    syncSentinel()
    syncLedger()
    log("🚩 ${verdict.note}")
}
