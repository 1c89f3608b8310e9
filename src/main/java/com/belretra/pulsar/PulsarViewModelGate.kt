package com.belretra.pulsar

import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.belretra.pulsar.service.MeshRelayService
import androidx.lifecycle.viewModelScope
import com.belretra.pulsar.advanced.CoercionTiers
import com.belretra.pulsar.advanced.EntryGateMachine
import com.belretra.pulsar.core.DuressState
import com.belretra.pulsar.core.PinGate
import com.belretra.pulsar.core.PulsarState
import com.belretra.pulsar.core.RadioDirectoryState
import com.belretra.pulsar.core.SilentDuressDetector
import com.belretra.pulsar.service.PulsarRelayService
import com.belretra.pulsar.work.DeadManSwitchStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 진입 게이트 보고를 상태로 옮긴다. [report]가 null 이면 게이트의 현재 단계만 옮긴다.
 * PIN 단계는 PulsarState 의 기본값과 같은 "PIN", 나머지는 단계 이름(WIPE, CALCULATOR ...)이다.
 */
internal fun PulsarViewModel.applyEntry(report: EntryGateMachine.Report?) {
    val entry = report?.state ?: entryGate.state
    val corrupt = fakeCorrupt.snapshot()
    update {
        it.copy(
            v7EntryState = if (entry == EntryGateMachine.State.PIN_TIER) "PIN" else entry.name,
            v7GateNote = report?.note ?: it.v7GateNote,
            v7Tier = tiers.tier.name,
            v7PinFailures = corrupt.failures,
            v7FakeCorrupt = corrupt.corruptVisible,
            v7CalculatorDisguise = entryGate.disguiseEnabled,
            v7CalculatorSecret = entryGate.secretFormula,
            locked = report?.guardTripped ?: it.locked,
            // Only a gate that stands open on the real PIN keeps the vault open.
            gateOpen = it.gateOpen && entry == EntryGateMachine.State.OPEN_REAL,
        )
    }
    // A dead-man verdict that fired during this check is carried out here: the engine only judges.
    val verdict = entryGate.lastDeadManVerdict
    if (report != null && entry == EntryGateMachine.State.WIPE && verdict?.fire == true && tiers.tier != CoercionTiers.Tier.BURN) {
        Log.w(PulsarViewModel.TAG, deadMan.emergencyNotice(verdict))
        tiers.burn(emptyList(), emptyList(), 0)
        duressSelfDestruct.fire("데드맨 스위치")
        wipeToEmpty()
    }
    syncDeadMan()
}

/** PIN 판정: PinGate 가 PIN 종류를 가리고, 진입 게이트가 단계를 옮긴다. */
internal fun PulsarViewModel.verifyPinBody(pin: String): PulsarViewModel.Gate {
    // A lock already running means this entry is refused unread, so it is not counted again.
    val lockedBefore = pinGate.remainingLockMillis() > 0L
    return when (pinGate.verify(pin)) {
        PinGate.Result.OK -> {
            // The decoy is left only through the PIN stage, as the gate has no other way out of it.
            if (entryGate.state == EntryGateMachine.State.OPEN_DECOY) entryGate.lock()
            val report = submit(EntryGateMachine.PinKind.REAL)
            when (report.state) {
                EntryGateMachine.State.OPEN_REAL -> {
                    coercionVault.disengage(realPinVerified = true)
                    if (duressSelfDestruct.armed) duressSelfDestruct.disarm("진짜 PIN")
                    if (_state.value.decoyMode) runCatching { PulsarRelayService.syncDecoyMode(app, false) }
                    update { it.copy(decoyMode = false) }
                    syncDuress()
                    PulsarViewModel.Gate.REAL
                }
                EntryGateMachine.State.LOCKED -> PulsarViewModel.Gate.LOCKED
                else -> PulsarViewModel.Gate.WRONG
            }
        }
        PinGate.Result.DECOY -> {
            val report = submit(EntryGateMachine.PinKind.DECOY)
            if (report.state != EntryGateMachine.State.OPEN_DECOY) return PulsarViewModel.Gate.WRONG
            enterDecoy("위장 PIN")
            PulsarViewModel.Gate.DECOY
        }
        PinGate.Result.BURN -> {
            val report = submit(EntryGateMachine.PinKind.BURN)
            if (report.state != EntryGateMachine.State.WIPE) return PulsarViewModel.Gate.WRONG
            duressSelfDestruct.fire("소각 PIN")
            wipeToEmpty()
            PulsarViewModel.Gate.BURN
        }
        PinGate.Result.WRONG, PinGate.Result.TOO_SHORT -> {
            submit(EntryGateMachine.PinKind.WRONG)
            PulsarViewModel.Gate.WRONG
        }
        PinGate.Result.LOCKED -> {
            // The failure that starts a wait reports LOCKED too; that one still counts as wrong.
            if (!lockedBefore) submit(EntryGateMachine.PinKind.WRONG)
            PulsarViewModel.Gate.LOCKED
        }
        PinGate.Result.NEED_SETUP -> PulsarViewModel.Gate.NEED_SETUP
    }
}

private fun PulsarViewModel.submit(kind: EntryGateMachine.PinKind): EntryGateMachine.Report =
    entryGate.submitPin(kind).also { applyEntry(it) }

/** 위장 전환: 위장 금고를 켜고 자폭 카운트다운을 조용히 무장한다. 금고는 닫는다. */
internal fun PulsarViewModel.enterDecoy(reason: String) {
    coercionVault.engage(reason)
    duressSelfDestruct.arm()
    // The relay service silences its bell and clears what earlier notices left (DecoyResidue).
    runCatching { PulsarRelayService.syncDecoyMode(app, true) }
    update { it.copy(decoyMode = true, gateOpen = false) }
    syncDuress()
    watchDuressCountdown()
}

/** 무음 강압 신호(볼륨 3연타·노크): 횟수를 세고 위장으로 넘어간다. */
internal fun PulsarViewModel.onSilentDuress(trigger: SilentDuressDetector.Trigger) {
    update { it.copy(duressAlerts = it.duressAlerts + 1, duressLastReason = trigger.reason) }
    if (_state.value.gateOpen) applyEntry(entryGate.lock())
    enterDecoy(trigger.reason)
}

// Ticks once a second while armed, so the countdown both shows and fires without a screen event.
private fun PulsarViewModel.watchDuressCountdown() {
    viewModelScope.launch {
        while (duressSelfDestruct.armed) {
            delay(1_000L)
            if (duressSelfDestruct.tick()) onDuressFired()
            syncDuress()
        }
    }
}

/** 자폭 집행: 메모리에 있는 방·메시지·초대 정보를 0으로 비운다. 위장 화면은 그대로 둔다. */
internal fun PulsarViewModel.onDuressFired() {
    forgetRooms("강압 자폭")
    update {
        it.copy(rooms = emptyList(), messages = emptyList(), inviteCode = "", pendingInvite = "", draft = "")
    }
    syncDuress()
}

/** 소각: 상태를 첫 실행처럼 비우고(배터리·진입 단계만 남김) 라디오를 끈다. */
internal fun PulsarViewModel.wipeToEmpty() {
    runCatching { if (_state.value.radio.playing) radioPlayer.stop() }
    forgetRooms("소각 PIN")
    // The burn outlives a restart: no PIN opens anything and the next launch stands burned again.
    pinGate.reset()
    prefs.edit().putBoolean(PulsarViewModel.KEY_BURNED, true).apply()
    update { PulsarState(batteryPercent = it.batteryPercent, radio = RadioDirectoryState(channelCount = it.radio.channelCount)) }
    applyEntry(null)
    syncDuress()
    // The burn tier's own notice, so the screen reads like a fresh install rather than a wipe.
    update { it.copy(lastEvent = tiers.view().notice) }
}

/** 앱 진입 판정. 소각된 프로필은 게이트의 소각 경로로 다시 WIPE 에 선다. */
internal fun PulsarViewModel.launchEntry(): EntryGateMachine.Report {
    val report = entryGate.onLaunch()
    if (!prefs.getBoolean(PulsarViewModel.KEY_BURNED, false) || report.state != EntryGateMachine.State.PIN_TIER) return report
    return entryGate.submitPin(EntryGateMachine.PinKind.BURN)
}

/** 소각 뒤 새 프로필: PIN·게이트·티어·위장·데드맨을 처음 상태로 되돌리고 다시 진입한다. */
internal fun PulsarViewModel.restartAfterBurnBody() {
    pinGate.reset()
    prefs.edit().remove(PulsarViewModel.KEY_BURNED).apply()
    tiers.reset()
    coercionVault.reset()
    fakeCorrupt.reset()
    deadMan.reset()
    runCatching { DeadManSwitchStore.clear(app) }
    entryGate.resetTransitions()
    update { PulsarState(batteryPercent = it.batteryPercent) }
    applyEntry(entryGate.onLaunch())
}

/** 포그라운드 진입: 무음 강압 감지를 켜고, 스플래시 뒤라면 열린 게이트를 다시 판정한다. */
internal fun PulsarViewModel.onEnterForegroundBody() {
    silentDuress.attach(app)
    panicDetector.attach()
    syncPanic()
    // The screen takes the relay stream back from the background service and reads what came meanwhile.
    if (linksStarted) relay.resumeStream(" · 앱 화면 수신")
    app.stopService(Intent(app, MeshRelayService::class.java))
    if (hasPassedSplash()) applyEntry(entryGate.onForegroundRestart())
}

/** 백그라운드 전환: 감지를 끄고 금고를 닫는다(돌아오면 게이트를 다시 거친다). */
internal fun PulsarViewModel.onEnterBackgroundBody() {
    silentDuress.detach()
    panicDetector.detach()
    syncPanic()
    if (linksStarted) relay.pauseStream(" · 백그라운드 인계")
    // Relaying for others (consented on the RADAR tab) goes on in the background under its own service.
    if (_state.value.hyperMesh.thirdPartyRelay) runCatching { ContextCompat.startForegroundService(app, Intent(app, MeshRelayService::class.java)) }
    if (!_state.value.gateOpen) return
    leaveRoom(_state.value.activeRoomId)
    update { it.copy(gateOpen = false) }
}

internal fun PulsarViewModel.syncDuress() {
    val s = duressSelfDestruct.status()
    update {
        it.copy(
            duress = DuressState(
                armed = s.armed,
                remainingMillis = s.remainingMillis,
                durationMillis = s.durationMillis,
                fires = s.fires,
                notified = s.notified,
                lastEvent = s.lastEvent,
                lastNotice = s.lastNotice,
            ),
        )
    }
}

/** 데드맨 스위치 상태를 저장하고 v7DeadMan* 필드로 옮긴다. */
internal fun PulsarViewModel.syncDeadMan() {
    val snapshot = deadMan.getState()
    // Written only when the engine changed it (a real PIN, a fire, a reset), not on every check.
    if (snapshot != savedDeadMan) {
        runCatching { DeadManSwitchStore.save(app, snapshot) }
            .onFailure { Log.w(PulsarViewModel.TAG, "데드맨 상태 저장 실패", it) }
        savedDeadMan = snapshot
    }
    update {
        it.copy(
            v7DeadManArmed = snapshot.configured,
            v7DeadManHours = snapshot.intervalHours,
            v7DeadManRemainingSeconds = deadMan.remainingMillis() / 1000L,
            v7DeadManFires = snapshot.fires,
        )
    }
}
