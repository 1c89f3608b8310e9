package com.belretra.pulsar.core

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 크래시 지문 보관함. 스택 지문을 SharedPreferences에 잘라서(600자) 남기고, 직전 크래시 요약을 돌려준다.
 *
 * 읽고 쓰는 모든 진입점이 Throwable을 삼킨다 — 실패해도 앱을 더 죽이면 안 된다.
 */
object CrashVault {

    private const val PREFS = "pulsar_crash"
    private const val KEY_FINGERPRINT = "last_fingerprint"
    private const val KEY_AT = "last_at"
    private const val KEY_COUNT = "total_count"

    private const val TAG = "CrashVault"

    /** 크래시 1건을 기록한다. */
    fun record(context: Context, threadName: String?, error: Throwable) {
        try {
            val fp = CrashFingerprint.format(error, threadName)

            val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            sp.edit()
                .putString(KEY_FINGERPRINT, fp.take(600))
                .putLong(KEY_AT, System.currentTimeMillis())
                .putInt(KEY_COUNT, sp.getInt(KEY_COUNT, 0) + 1)
                .apply()
        } catch (t: Throwable) {
            // 기록 자체에 실패했다고 해서 앱을 더 죽일 수는 없다. 조용히 넘어간다.
            Log.w(TAG, "크래시 지문 저장 실패(무시)", t)
        }
    }

    /** 직전 크래시 요약. 없으면 null. */
    fun summary(context: Context): String? {
        return try {
            val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // No usable fingerprint means null, even when a count exists.
            val fp = CrashFingerprint.describe(sp.getString(KEY_FINGERPRINT, null)) ?: return null
            val at = sp.getLong(KEY_AT, 0L)
            val count = sp.getInt(KEY_COUNT, 0)
            // At 0 nothing was stored; that and a failed format both drop the time prefix.
            val whenText = if (at > 0) {
                runCatching {
                    SimpleDateFormat("MM-dd HH:mm", Locale.KOREA).format(Date(at))
                }.getOrDefault("")
            } else ""
            buildString {
                if (whenText.isNotEmpty()) append(whenText).append(" · ")
                append(fp)
                // A single crash shows no count; three add " · 누적 3회".
                if (count > 1) append(" · 누적 ").append(count).append("회")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "크래시 지문 읽기 실패(무시)", t)
            null
        }
    }

    /**
     * Wipes fingerprint, time and count together, ignoring any failure.
     */
    fun clear(context: Context) {
        runCatching {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        }
    }
}
