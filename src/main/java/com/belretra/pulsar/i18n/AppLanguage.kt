package com.belretra.pulsar.i18n

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.Locale

/**
 * App interface language — INDEPENDENT of the device language. A user whose
 * phone is English can run the app in Korean. The choice is a tiny Compose
 * state (so every [Strings.t] lookup recomposes instantly) backed by
 * SharedPreferences (so it survives a restart).
 */
enum class AppLanguage(val code: String, val nativeName: String, val locale: Locale) {
    /**
     * Declaration order matters: Strings.t uses the ordinal as the column index into every row, so
     * reordering or inserting an entry shifts the translations shown for every language.
     */
    KO("ko", "한국어", Locale.KOREAN),
    EN("en", "English", Locale.ENGLISH),
    RU("ru", "Русский", Locale("ru", "RU")),
    ZH("zh", "中文", Locale.SIMPLIFIED_CHINESE),
    JA("ja", "日本語", Locale.JAPANESE),
    ES("es", "Español", Locale("es", "ES")),
    AR("ar", "العربية", Locale("ar", "SA")),
    FR("fr", "Français", Locale.FRENCH),
    HI("hi", "हिन्दी", Locale("hi", "IN")),
    PT("pt", "Português", Locale("pt", "BR")),
    ID("id", "Bahasa Indonesia", Locale("id", "ID")),
    DE("de", "Deutsch", Locale.GERMAN);

    /** Arabic is the only right-to-left language we ship. */
    val isRtl: Boolean get() = this == AR

    companion object {
        private const val PREFS = "pulsar_i18n"
        private const val KEY = "language"

        private var appContext: Context? = null
        /**
         * Stays KO until init runs, so any lookup made before init shows Korean.
         */
        private val currentState: MutableState<AppLanguage> = mutableStateOf(KO)

        /** The active language. Reading it inside a @Composable re-renders. */
        var current: AppLanguage
            get() = currentState.value
            private set(value) { currentState.value = value }

        /** Best guess from the device locale, for first-launch / reset. */
        fun detect(locale: Locale = Locale.getDefault()): AppLanguage {
            // Android reports Indonesian with the old ISO code "in", which is read as ID's "id".
            val lang = locale.language.lowercase(Locale.ROOT).let { if (it == "in") "id" else it }
            // Only the language part of the locale is compared, so pt-PT and es-MX still match PT
            // and ES. Any language not listed falls back to EN.
            return entries.firstOrNull { it.code == lang } ?: EN
        }

        /** Restores the saved choice, or falls back to the device language. */
        fun init(context: Context) {
            appContext = context.applicationContext
            val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, null)
            // A missing saved code, or one matching no entry, means following the device language.
            current = entries.firstOrNull { it.code == saved } ?: detect()
        }

        fun select(language: AppLanguage) {
            current = language
            // Before init, appContext is null, so the choice lasts only for this process and is
            // not saved.
            appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                ?.edit()?.putString(KEY, language.code)?.apply()
        }

        /** Return to "follow the device language". */
        fun useDeviceLanguage() {
            current = detect()
            // Removing the key, rather than storing the detected code, is what makes isAuto true
            // and lets the next init detect the language again.
            appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                ?.edit()?.remove(KEY)?.apply()
        }

        /** Whether the user is following the device language rather than a pin. */
        val isAuto: Boolean
            get() = appContext
                ?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                ?.getString(KEY, null) == null
    }
}
