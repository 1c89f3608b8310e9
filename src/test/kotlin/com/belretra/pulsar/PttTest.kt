package com.belretra.pulsar

import android.Manifest
import android.view.KeyEvent
import com.belretra.pulsar.advanced.PttSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack

/** The PTT tab from MainActivity: talking to the room's other phone over the mesh and the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class PttTest : VaultPhones() {
    private var played = 0
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> played += data.size }

    private fun pttTab(): PulsarViewModel = roomWithPeer().also { app.click("무전") }

    @Test
    fun holdingTheTalkSurfaceSendsVoiceBlocksThatThePeerPlays() {
        val speech = speakIntoTheMicrophone()
        val other = pttTab()
        // This phone's own beeps off, so what the speaker gets is the peer's playback.
        app.click("비프")
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            app.hold("🎙 꾹 누르기", 300) { speech.spoken }
            assertFalse(app.viewModel.state.value.ptt.talking)
            app.waitUntil { other.state.value.ptt.log.any { it.endsWith("· 끝") } }
            // Two whole 640 ms blocks and the tail reach the peer's AudioTrack (its player thread writes them after the log line).
            app.waitUntil { played >= speech.tone.size }
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }

    @Test
    fun toggleModeStartsOnOneTapAndStopsOnTheNextAndTheSettingSurvivesARestart() {
        speakIntoTheMicrophone()
        pttTab()
        app.click(PttSettings.Mode.TOGGLE.label)
        app.hold("🎙 ${PttSettings.Mode.TOGGLE.label}", 50)
        assertTrue(app.viewModel.state.value.ptt.talking)
        app.hold("● 송신 중", 50)
        assertFalse(app.viewModel.state.value.ptt.talking)
        assertEquals(PttSettings.Mode.TOGGLE, PulsarViewModel(ctx).state.value.pttSettings.mode)
    }

    @Test
    fun withoutTheMicrophonePermissionAPressAsksForItAndSendsNothing() {
        val other = pttTab()
        app.hold("🎙 꾹 누르기", 300)
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(app.activity).lastRequestedPermission.requestedPermissions.single())
        assertFalse(app.viewModel.state.value.ptt.talking)
        app.settle(1_000)
        assertTrue(other.state.value.ptt.log.isEmpty())
    }

    @Test
    fun twoTalkersAtOnceEndWithOneFloor() {
        speakIntoTheMicrophone(4.0)
        val other = pttTab()
        app.click("비프")
        // The other phone presses 0.4 s (wall clock) into this phone's talk, while it still talks.
        val pressed = System.currentTimeMillis()
        var started = false
        app.hold("🎙 꾹 누르기", 100, until = {
            if (!started && System.currentTimeMillis() - pressed > 400) other.startPtt().also { started = true }
            started && !app.viewModel.state.value.ptt.talking
        })
        // The earlier talk yields to the later one, which keeps the floor and drops what it hears.
        assertTrue(other.state.value.ptt.talking)
        assertEquals(1, app.viewModel.state.value.ptt.floorCollisions)
        assertTrue(other.state.value.ptt.floorCollisions >= 1)
        other.stopPtt()
    }

    @Test
    fun theHeadsetButtonTalksAsPttKeyMapMapsIt() {
        speakIntoTheMicrophone()
        val other = pttTab()
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)
        assertTrue(app.activity.dispatchKeyEvent(down))
        app.settle()
        assertTrue(app.viewModel.state.value.ptt.talking)
        app.waitUntil { other.state.value.ptt.log.any { it.contains("블록 0") } }
        app.activity.dispatchKeyEvent(down)
        app.settle()
        assertFalse(app.viewModel.state.value.ptt.talking)
    }
}
