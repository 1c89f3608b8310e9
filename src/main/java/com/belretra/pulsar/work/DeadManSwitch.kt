package com.belretra.pulsar.work

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.belretra.pulsar.R

import java.util.concurrent.TimeUnit

/**
 * 데드맨 스위치.
 *
 * 두 조건 모두 망에 의존하지 않는다. 하나는 체크인 시각(로컬 저장소) 대비 경과이고,
 * 다른 하나는 기기의 배터리 잔량이다. [DeadManSwitchWorker] 가 15분 간격으로 두 값을
 * 보고, 기준을 넘으면 비상 패킷을 아웃박스에 쌓고 [dispatch] 로 발송을 시도한다.
 *
 * 발송부([dispatch])는 외부에서 주입한다.
 */
object DeadManSwitch {

    private const val PREFS = "pulsar_deadman"
    private const val KEY_ARMED = "armed"
    private const val KEY_DUE = "due_at"
    private const val KEY_OUTBOX = "outbox"
    private const val CHANNEL_ID = "pulsar_deadman"
    private const val UNIQUE_ONE_SHOT = "deadman-coundown"
    private const val UNIQUE_PERIODIC = "deadman-battery-watch"

    /** 배터리 임계(%). 이 값 이하로 떨어지면 비상 패킷을 발송한다 (기본 3%). */
    const val BATTERY_FLOOR = 3

    /** 실제 발송부 — 외부에서 주입한다. */
    @Volatile
    var dispatch: ((String) -> Unit)? = null

    // ───── 준비 (에이밍) ─────

    /**
     * [minutes] 분 안에 체크인하지 않으면 발동하도록 카운트다운을 건다.
     * 반복 주기 워커를 함께 예약해 배터리 임계를 상시 감시한다.
     */
    fun arm(context: Context, minutes: Int) {
        // Int times Long is computed as Long, so large minute values do not overflow Int. For
        // example, 30 minutes puts the due time 1,800,000 ms from now.
        val dueAt = System.currentTimeMillis() + minutes * 60_000L
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ARMED, true).putLong(KEY_DUE, dueAt).apply()
        schedule(context, minutes.toLong())
    }

    /** 체크인 — 카운트다운 재설정 (켜져 있을 때만). */
    fun checkIn(context: Context, minutes: Int) {
        // A check-in never turns on a disarmed switch. It only pushes the due time forward.
        if (isArmed(context)) arm(context, minutes)
    }

    fun disarm(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ARMED, false).putLong(KEY_DUE, 0L).apply()
        // Only the one-shot countdown is cancelled. The periodic worker keeps running but stops at
        // its armed check once armed is false.
        WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_ONE_SHOT)
    }

    fun isArmed(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ARMED, false)

    fun dueAt(context: Context): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_DUE, 0L)

    /**
     * [BatteryManager] 로 배터리 잔량(%) 을 읽는다. 센서를 못 읽으면 발송을 유발하지
     * 않도록 100 을 돌려준다.
     */
    fun batteryPercent(context: Context): Int {
        val manager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        val level = manager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
        // A missing service gives -1, and any level outside 0..100 also becomes 100, so an
        // unreadable battery never falls under BATTERY_FLOOR.
        return if (level in 0..100) level else 100
    }

    // ───── 오프라인 아웃박스 ─────

    /** 보낼 수 없던 패킷을 보관한다. 최근 4,000자만 남긴다. */
    fun storeOutbox(context: Context, payload: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val previous = prefs.getString(KEY_OUTBOX, null)
        val merged = if (previous.isNullOrEmpty()) payload else "$previous\n$payload"
        // Only the newest 4,000 characters are kept. Older text is cut from the front, so the
        // first remaining packet may start mid-line.
        prefs.edit().putString(KEY_OUTBOX, merged.takeLast(4_000)).apply()
    }

    fun readOutbox(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_OUTBOX, null)

    fun clearOutbox(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_OUTBOX).apply()
    }

    // ───── 예약 / 알림 ─────

    fun schedule(context: Context, delayMinutes: Long) {
        // Zero or negative minutes still wait 1 minute. REPLACE means re-arming restarts the
        // single countdown instead of adding a second one.
        val one = OneTimeWorkRequestBuilder<DeadManSwitchWorker>()
            .setInitialDelay(delayMinutes.coerceAtLeast(1), TimeUnit.MINUTES).build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_ONE_SHOT, ExistingWorkPolicy.REPLACE, one,
        )
        // 반복 감시(배터리 임계) — 15분이 WorkManager 최소 주기다.
        val periodic = PeriodicWorkRequestBuilder<DeadManSwitchWorker>(15, TimeUnit.MINUTES).build()
        // UPDATE keeps one periodic watcher, so repeated arm or check-in calls never stack extra
        // workers.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE_PERIODIC, ExistingPeriodicWorkPolicy.UPDATE, periodic,
        )
    }

    fun notify(context: Context, text: String) {
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose ID already exists leaves it unchanged, so this can run on every
        // call.
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "데드맨 스위치", NotificationManager.IMPORTANCE_HIGH),
        )
        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        // Below API 33 no runtime permission is needed. Otherwise the notice is skipped silently
        // when permission is denied.
        if (Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // The fixed ID 9001 makes each new notice replace the previous one. Any posting
            // failure is swallowed.
            runCatching { NotificationManagerCompat.from(context).notify(9001, notif) }
        }
    }
}
