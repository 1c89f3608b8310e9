/*
 * Keeps a DeadManSwitchEngine.Snapshot across restarts by splitting it: the emergency code goes
 * through SecurePrefs, and every other field goes into a private SharedPreferences file. save and
 * load use the same keys, so load returns what save last wrote. recordRealPin is a load, a copy
 * with a new PIN time and fired reset, then a save.
 */
package com.belretra.pulsar.work

import android.content.Context

import com.belretra.pulsar.advanced.DeadManSwitchEngine
import com.belretra.pulsar.net.SecurePrefs

/**
 * 데드맨 스위치 상태를 폰에 유지한다.
 *
 * 비상번호는 [SecurePrefs] 에, 나머지(켜짐 여부, 마지막 실제 PIN 시각, 주기, 연락 대상 방 ID,
 * 발동 여부·횟수)는 SharedPreferences 에 둔다.
 */
object DeadManSwitchStore {

    /**
     * This file name differs from the "pulsar_deadman" file used by DeadManSwitch, so the two sets
     * of keys never mix.
     */
    private const val PREFS = "pulsar_v7_deadman"
    private const val KEY_ARMED = "armed"
    private const val KEY_LAST_PIN = "last_real_pin_at"
    private const val KEY_INTERVAL = "interval_hours"
    private const val KEY_CODE = "emergency_code"
    private const val KEY_ROOM = "contact_room"
    private const val KEY_FIRED = "fired"
    private const val KEY_FIRES = "fires"

    fun save(context: Context, snapshot: DeadManSwitchEngine.Snapshot) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ARMED, snapshot.armed)
            .putLong(KEY_LAST_PIN, snapshot.lastRealPinAtMillis)
            .putInt(KEY_INTERVAL, snapshot.intervalHours)
            .putString(KEY_ROOM, snapshot.contactRoomId)
            .putBoolean(KEY_FIRED, snapshot.fired)
            .putInt(KEY_FIRES, snapshot.fires)
            .apply()
        // 비상번호는 금고에 둔다 — 비어 있으면 지운다.
        if (snapshot.emergencyCode.isNotBlank()) {
            // A blank code removes the stored entry, so a later load yields "" rather than an old
            // code.
            SecurePrefs.put(context, PREFS, KEY_CODE, snapshot.emergencyCode)
        } else {
            SecurePrefs.remove(context, PREFS, KEY_CODE)
        }
    }

    fun load(context: Context): DeadManSwitchEngine.Snapshot {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // On a fresh install this gives an unarmed snapshot with zero times, interval 0 and empty
        // strings; a failing or null SecurePrefs read also becomes "".
        return DeadManSwitchEngine.Snapshot(
            armed = prefs.getBoolean(KEY_ARMED, false),
            lastRealPinAtMillis = prefs.getLong(KEY_LAST_PIN, 0L),
            intervalHours = prefs.getInt(KEY_INTERVAL, 0),
            emergencyCode = runCatching { SecurePrefs.get(context, PREFS, KEY_CODE) }.getOrNull() ?: "",
            contactRoomId = prefs.getString(KEY_ROOM, "") ?: "",
            fired = prefs.getBoolean(KEY_FIRED, false),
            fires = prefs.getInt(KEY_FIRES, 0),
        )
    }

    /** 저장된 상태와 비상번호를 모두 지운다. */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        // The code was written through SecurePrefs, not this editor, so it is removed with its own
        // call.
        SecurePrefs.remove(context, PREFS, KEY_CODE)
    }

    /**
     * 실제 PIN 이 입력된 시각을 기록하고 발동 표시를 지운다.
     *
     * @return 갱신된 스냅샷.
     */
    fun recordRealPin(context: Context, atMillis: Long = System.currentTimeMillis()): DeadManSwitchEngine.Snapshot {
        // Only the time and the fired flag change; the fires count is carried over.
        val updated = load(context).copy(lastRealPinAtMillis = atMillis, fired = false)
        save(context, updated)
        return updated
    }
}
