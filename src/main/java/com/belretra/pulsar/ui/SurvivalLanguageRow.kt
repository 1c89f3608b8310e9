/*
 * Two buttons over the offline survival manual. One steps the shared language index and logs that
 * language's name with its "help" phrase. The other logs the SOS Morse string and the whistle
 * pattern.
 */
package com.belretra.pulsar.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belretra.pulsar.core.OfflineSurvivalManual

/** 회화 언어 전환 / SOS 모스 — offline survival manual controls. */
internal class SurvivalLanguageRow(
    private val survLang: MutableState<Int>,
    private val log: MutableState<String>,
) {
    /**
     * The handlers are remembered without keys but read survLang.value at click time, so they
     * always use the latest index.
     */
    @Composable
    operator fun invoke() {
        SmallRow(
            "회화 언어 전환" to remember {
                {
                    // The modulo wraps the index, so with 3 languages index 2 goes to 0.
                    // languageNames needs at least as many entries.
                    survLang.value = (survLang.value + 1) % OfflineSurvivalManual.languages.size
                    val phrase = OfflineSurvivalManual.phraseFor("help", survLang.value)
                    log.value = "🧭 ${OfflineSurvivalManual.languageNames[survLang.value]} · $phrase"
                }
            },
            "SOS 모스" to remember {
                { log.value = "🧭 SOS ${OfflineSurvivalManual.sosMorse()} · ${OfflineSurvivalManual.whistlePattern}" }
            },
        )
    }
}
