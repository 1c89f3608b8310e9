/*
 * Runs the app through AppDriver past the splash to the closed-gate screen. Each step checks both
 * the texts on screen and PulsarViewModel's state behind them. One test starts, stops and switches
 * the radio, and reads the radio state after each click. The other opens the disaster feed, adds
 * demo alerts, refreshes offline and checks the banner and the list rows.
 */
package com.belretra.pulsar

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Radio and disaster feed on the closed-gate decoy screen, from MainActivity (no network: radio mode and feed stay off). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class ClosedGateScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun radioPlaysTheLocalReceiverToneAndStopsAndPlaysAChannelChosenInTheCatalog() {
        val app = AppDriver.launch(compose).passSplash()
        app.click("▶ 수신")
        var radio = app.viewModel.state.value.radio
        assertTrue(radio.playing)
        // With no network, receiving plays a local synthesized tone, so the mode reads
        // OFFLINE_SYNTH.
        assertEquals("OFFLINE_SYNTH", radio.playbackMode)
        // The dump of all texts is the failure message, so a failed check shows what the screen
        // held.
        assertTrue(app.texts().toString(), app.shows("수신 중") && app.shows("로컬 수신음"))

        app.click("■ 정지")
        radio = app.viewModel.state.value.radio
        assertFalse(radio.playing)
        assertEquals("IDLE", radio.playbackMode)
        assertTrue(app.shows("▶ 수신"))

        // Picking an entry in the catalog both selects it and starts it playing, with no separate
        // play tap.
        app.click("공개 라디오\nPUBLIC RADIO").click("Pulsar B1919+21 재현음")
        radio = app.viewModel.state.value.radio
        assertEquals("cosmic-pulsar", radio.selectedId)
        assertTrue(radio.playing)
        assertTrue(app.shows("Pulsar B1919+21 재현음"))
        app.click("■ 정지")
    }

    @Test
    fun feedRefreshKeepsTheDemoAlertAsTheBanner() {
        val app = AppDriver.launch(compose).passSplash()
        assertTrue(app.viewModel.state.value.disaster.alerts.isEmpty())
        // With no alert yet, the banner's idle row opens the feed.
        app.click("\uB20C\uB7EC\uC11C \uACF5\uAC1C \uCC44\uB110\u00B7\uD53C\uB4DC \uC5F4\uAE30").click("테스트")
        assertTrue(app.texts().toString(), app.shows("[기상청] 호우경보 (시연)"))
        // A tap inside the list leaves it open.
        app.hold("⛈️ 공식 재난·기상특보", 50)
        // Each tap on the test button adds one demo alert, so two taps give a count of 2.
        app.click("테스트")
        assertEquals(2, app.viewModel.state.value.disaster.alerts.size)
        // The refresh finishes asynchronously, so the test waits for lastResult to show the
        // offline marker before it reads state.
        app.click("갱신").waitUntil { app.viewModel.state.value.disaster.lastResult.startsWith("오프라인") }
        val disaster = app.viewModel.state.value.disaster
        // Both demo alerts survive the offline refresh, and the banner keeps the demo title.
        assertEquals(2, disaster.alerts.count { it.demo })
        assertEquals("호우경보 (시연)", disaster.banner?.title)
        assertTrue(app.texts().toString(), app.shows("오프라인 · 캐시 0건"))
        assertEquals(3, app.texts().count { it == "[기상청] 호우경보 (시연)" })   // banner + two list rows
    }
}
