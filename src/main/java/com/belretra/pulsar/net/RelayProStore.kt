package com.belretra.pulsar.net

import android.content.Context

/**
 * 고급(Pro) 전용 릴레이 설정 저장소.
 *
 * 설정은 암호화 저장소 [SecurePrefs]에 둔다. 예전 평문 SharedPreferences 저장값이 있으면
 * 첫 로드 때 한 번 마이그레이션한다(평문 키를 읽어 암호화 저장소로 옮기고 평문 키를 삭제).
 */
object RelayProStore {
    private const val PREFS = "pulsar_settings"
    private const val KEY_ENCRYPTED = "pro_relay_enc"
    private const val KEY_LEGACY_PLAIN = "pro_relay"

    /** 저장값이 없거나(미설정) 읽기에 실패하면 [RelayProSettings.DEFAULT]. */
    fun load(context: Context): RelayProSettings = runCatching {
        // This return exits load itself. Once an encrypted value exists, the legacy key is never
        // read. A decode failure falls through to DEFAULT.
        SecurePrefs.get(context, PREFS, KEY_ENCRYPTED)?.let { return RelayProSettings.decode(it) }

        // 마이그레이션: 예전 평문 저장값이 있으면 암호화 저장소로 옮기고 평문 키 삭제.
        val legacy = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LEGACY_PLAIN, null)
        if (legacy != null) {
            val migrated = RelayProSettings.decode(legacy)
            // The settings are written encrypted before the plaintext key is removed.
            val stored = runCatching {
                SecurePrefs.put(context, PREFS, KEY_ENCRYPTED, migrated.encode())
            }.getOrDefault(false)
            if (stored) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().remove(KEY_LEGACY_PLAIN).apply()
            }
            return migrated
        }
        RelayProSettings.DEFAULT
    }.getOrDefault(RelayProSettings.DEFAULT)

    fun save(context: Context, settings: RelayProSettings) {
        // Failures are swallowed, so the caller gets no signal that nothing was stored.
        runCatching {
            SecurePrefs.put(context, PREFS, KEY_ENCRYPTED, settings.encode())
            // 평문 잔존 방지.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().remove(KEY_LEGACY_PLAIN).apply()
        }
    }

    /**
     * DEFAULT is stored encrypted rather than deleting the key, so a later load takes the
     * encrypted path and skips migration.
     */
    fun reset(context: Context) = save(context, RelayProSettings.DEFAULT)
}
