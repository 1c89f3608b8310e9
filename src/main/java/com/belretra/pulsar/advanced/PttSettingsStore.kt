package com.belretra.pulsar.advanced

import android.content.Context

/**
 * PTT 상세 설정을 폰에 유지한다.
 *
 * [PttSettings.encode] 한 줄을 SharedPreferences 에 두고 [PttSettings.decode] 로 되읽는다.
 * 저장된 값이 없거나 깨졌으면 decode 가 기본값([PttSettings.DEFAULT])을 돌려준다.
 */
object PttSettingsStore {

    private const val PREFS = "pulsar_ptt"
    private const val KEY_SETTINGS = "ptt_settings"

    /** 설정 한 줄(v4 형식)을 저장한다. */
    fun save(context: Context, settings: PttSettings) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_SETTINGS, settings.encode())
            .apply()
    }

    fun load(context: Context): PttSettings =
        PttSettings.decode(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SETTINGS, null),
        )
}
