/*
 * Renders two buttons that write celestial key results to the shared log. One shows the held
 * window's canonical form and fingerprint, and the other works out the window five minutes ahead.
 */
package com.belretra.pulsar.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belretra.pulsar.crypto.CelestialEphemerisKey

/** 창구 키 계산 / 5분 뒤 창구 — celestial ephemeris key windows. */
internal class CelestialRow(
    private val window: CelestialEphemerisKey.Window,
    private val log: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        SmallRow(
            "창구 키 계산" to remember {
                { log.value = "🌌 ${window.canonical} → ${window.fingerprint}" }
            },
            "5분 뒤 창구" to remember {
                {
                    // 5 * 60_000 ms is five minutes. windowAt is read at click time, so the result
                    // tracks the clock and not the held window.
                    val future = CelestialEphemerisKey.windowAt(System.currentTimeMillis() + 5 * 60_000)
                    log.value = "🌌 다음 창구 #${future.index} · ${future.fingerprint} · 이전 키 소각 · 창구 밖 시드 null"
                }
            },
        )
    }
}
