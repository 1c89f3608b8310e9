package com.belretra.pulsar.work

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.belretra.pulsar.advanced.DeadManSwitchEngine
import com.belretra.pulsar.location.OfflineSosBeacon

/**
 * 데드맨 기준을 검사한다.
 *
 * 기준은 두 가지다:
 *   1) [DeadManSwitchEngine.evaluate] — [DeadManSwitchStore] 에 저장된 상태에 기반한 판정.
 *   2) [DeadManSwitch.dueAt] 경과 또는 배터리 임계 — 스위치 단독의 카운트다운.
 *
 * 기준을 넘으면 비상 패킷을 [DeadManSwitch.storeOutbox] 에 쌓고, [DeadManSwitch.dispatch] 로
 * 발송을 시도한다.
 */
class DeadManSwitchWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Every failure is logged and reported as success, so WorkManager never retries, and the
        // periodic watch stays scheduled.
        return runCatching { runWork() }.onFailure {
            Log.w("DeadManSwitchWorker", "데드맨 스위치 작업 실패 · 무시", it)
        }.getOrElse { Result.success() }
    }

    private suspend fun runWork(): Result {
        val context = applicationContext

        // 저장된 엔진 상태에 따른 판정 — 아래 카운트다운 경로와 따로 동작한다.
        runCatching {
            // Failures in the engine path are swallowed here, so the countdown and battery checks
            // below still run.
            val engine = DeadManSwitchEngine()
            engine.restore(DeadManSwitchStore.load(context))
            val decision = engine.evaluate()
            if (decision.fire) {
                val notice = engine.emergencyNotice(decision)
                DeadManSwitch.storeOutbox(context, notice)
                DeadManSwitch.notify(context, "데드맨 스위치 발동 · 전체 소각 필요 · 비상 알림 큐잉")
                // 갱신된 엔진 상태를 저장한다.
                DeadManSwitchStore.save(context, engine.getState())
                // The notice is already in the outbox at this point, so a failed dispatch loses
                // nothing.
                runCatching { DeadManSwitch.dispatch?.invoke(notice) }
            }
        }

        if (!DeadManSwitch.isArmed(context)) return Result.success()

        val battery = DeadManSwitch.batteryPercent(context)
        val due = DeadManSwitch.dueAt(context)
        // A due time of 0 means no countdown is set, so it never counts as expired.
        val expired = due > 0 && System.currentTimeMillis() >= due
        // With a floor of 3, levels 0 to 3 trigger. An unreadable battery reads as 100 and never
        // does.
        val lowBattery = battery in 0..DeadManSwitch.BATTERY_FLOOR

        if (!expired && !lowBattery) return Result.success()

        // 비상 패킷을 먼저 아웃박스에 쌓은 뒤 발송을 시도한다.
        val fix = OfflineSosBeacon(context).lastKnownFix()
        // When both conditions hold, the battery reason is reported.
        val reason = if (lowBattery) "배터리 ${battery}% 임계" else "체크인 시간 초과"
        val blob = OfflineSosBeacon(context)
            .buildPayload(fix, battery, "데드맨 스위치 · $reason", 3)
        DeadManSwitch.storeOutbox(context, blob)

        var sent = false
        val dispatch = DeadManSwitch.dispatch
        if (dispatch != null) {
            // sent is true only if dispatch returned without throwing.
            sent = runCatching { dispatch(blob); true }.getOrDefault(false)
        }
        DeadManSwitch.notify(
            context,
            if (sent) "데드맨 스위치 작동 · 비상 패킷 전송" else "데드맨 스위치 작동 · 오프라인 아웃박스 저장",
        )
        // 1회 작동 후 해제한다.
        DeadManSwitch.disarm(context)
        // By this point the switch is disarmed, so later runs return early until it is armed
        // again.
        return Result.success()
    }
}
