package com.belretra.pulsar.core

import com.belretra.pulsar.i18n.AppLanguage

/**
 * Offline survival phrase card: a few emergency phrases in every [AppLanguage], the SOS Morse
 * pattern and the distress whistle signal. Nothing here needs a network.
 */
object OfflineSurvivalManual {

    /** Phrase languages, in [AppLanguage] order. */
    val languages: List<AppLanguage> = AppLanguage.entries

    /** Native names, same order as [languages]. */
    val languageNames: List<String> = languages.map { it.nativeName }

    /** Phrases by key; each list follows [languages]. */
    private val phrases: Map<String, List<String>> = mapOf(
        "help" to listOf(
            "도와주세요", "Help me", "Помогите", "救命", "助けて", "Ayúdenme", "النجدة",
            "Au secours", "मदद करो", "Socorro", "Tolong", "Hilfe"),
        "injured" to listOf(
            "다친 사람이 있어요", "Someone is injured", "Здесь раненый", "有人受伤", "けが人がいます",
            "Hay un herido", "يوجد مصاب", "Il y a un blessé", "कोई घायल है", "Há um ferido",
            "Ada yang terluka", "Hier ist ein Verletzter"),
        "water" to listOf(
            "물이 필요해요", "I need water", "Нужна вода", "我需要水", "水が必要です", "Necesito agua",
            "أحتاج ماء", "J'ai besoin d'eau", "मुझे पानी चाहिए", "Preciso de água", "Saya butuh air",
            "Ich brauche Wasser"),
    )

    /** International distress whistle: three blasts, a pause, repeated. */
    const val whistlePattern: String = "호루라기 짧게 3회 · 1분 쉬고 반복"

    /** Phrase [key] in language [idx]; the key itself when unknown, Korean when idx is out of range. */
    fun phraseFor(key: String, idx: Int): String {
        val row = phrases[key] ?: return key
        return row.getOrElse(idx) { row.first() }
    }

    fun sosMorse(): String = OpticalCodec.morse("SOS")
}
