/*
 * Drives a call from this phone's room to the room's other phone through the UI, then checks
 * ringing, the DIRECT path, camera frames, voice, mute, relay fallback, decline, cancel and the
 * switch to push-to-talk. Most tests start from callAnswered, which puts a peer in the room,
 * optionally sets a PeerLink on the call engine, dials, lets the other phone answer and returns
 * only once both sides report the DIRECT path. Frames come from the shared cameraFrameFeed, and
 * the @After hook empties that feed and ends the call on each phone in phones, so no frame or call
 * outlives its test.
 */
package com.belretra.pulsar

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioManager
import com.belretra.pulsar.net.E2eeVideoCallManager
import com.belretra.pulsar.ui.cameraFrameFeed
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioTrack

/** Calls from a room of the CHAT tab to its other phone: ringing, the direct path, frames, ending. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CallTest : VaultPhones() {

    @Before
    fun grantCameraAndMicrophone() {
        // CAMERA is granted here so the call can open the camera; the permission test changes
        // RECORD_AUDIO itself after this hook has run.
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA)
        // Granted, and silent until a test speaks into it.
        speakIntoTheMicrophone(0.0)
    }

    /** No camera frame, call socket or path watch left for the next test. */
    @After
    fun endCalls() {
        // The feed is cleared before the calls end so no frame from this test is sent on a later
        // test's call.
        cameraFrameFeed.set(null)
        // phones holds both the caller and the callee view models, so both sides are hung up.
        phones.forEach { it.endVideoCall() }
    }

    /**
     * A getter rather than a stored value, so each waitUntil lambda reads the latest videoCall
     * state and not a copy taken once.
     */
    private val call get() = app.viewModel.state.value.videoCall

    /** This phone calls the room's other phone from the room (over [peerLink] when given), and the other phone answers. */
    private fun callAnswered(peerLink: E2eeVideoCallManager.PeerLink? = null): PulsarViewModel {
        val other = roomWithPeer()
        // Must be set before the clicks below place the call, because the engine takes the link
        // when the call is made.
        app.viewModel.callEngine.peerLink = peerLink
        app.click("📞 통화")
        // Matched by prefix, because the dial entry's label carries more text after this start.
        app.click(app.texts().first { it.startsWith("📞 음성·영상 통화 걸기") })
        app.waitUntil { other.state.value.videoCall.incoming }
        other.answerVideoCall()
        // Waiting for DIRECT on both sides means every caller starts with the direct path up; if
        // the direct path fails, this wait times out and the test fails here.
        app.waitUntil { call.path == "DIRECT" && other.state.value.videoCall.path == "DIRECT" }
        return other
    }

    /** A camera frame: red, with a white frame around it. */
    private fun cameraFrame(): Bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply {
        // 640×480 white, with red from (40,40) to (599,439): the centre (320,240) is red and the
        // corner (1,1) is white, which the mask test reads.
        eraseColor(Color.WHITE)
        for (x in 40 until 600) for (y in 40 until 440) setPixel(x, y, Color.RED)
    }

    @Test
    fun aCallFromARoomRingsThePeerAndBothTalkOverTheDirectPathFoundThroughStun() {
        // Collects every SDP the engine hands to the link.
        val applied = ArrayList<String>()
        val other = callAnswered(object : E2eeVideoCallManager.PeerLink {
            override fun applyLocalSdp(sdp: String, isOffer: Boolean) = applied.add(sdp)
            override fun close() = Unit
        })
        // The transport is given this phone's own SDP alone, never the peer's answer.
        val own = "a=fingerprint:sha-256 ${app.viewModel.callEngine.snapshot().fingerprint}"
        // isNotEmpty is needed because all is true for an empty list.
        assertTrue(applied.isNotEmpty() && applied.all { own in it.lines() })
        assertTrue(call.peerAnswered)
        assertEquals("DIRECT", call.callPhase)
        assertEquals("DIRECT", other.state.value.videoCall.callPhase)
        // The STUN stand-in answered: each side's own address is the reflexive one it reported.
        assertTrue(call.localEndpoint, call.localEndpoint.startsWith("127.0.0.1:"))
        assertTrue(call.remoteEndpoint.isNotBlank())
        assertTrue(app.showsPart("⚡ P2P 직통"))
    }

    @Test
    fun cameraFramesArriveOnThePeerAndAreMaskedWhenAMaskIsSet() {
        val other = callAnswered()
        val peer = { other.state.value.videoCall }
        // Setting the feed makes this phone send the bitmap as its camera frame.
        cameraFrameFeed.set(cameraFrame())
        app.waitUntil { peer().framesReceived > 0 }
        assertTrue(peer().directVideoFrames > 0)
        val raw = peer().remoteFrame!!
        assertTrue(Color.red(raw.getPixel(raw.width / 2, raw.height / 2)) > 200)
        // Before masking, the corner has high red and green together, which is the white border.
        assertTrue(Color.red(raw.getPixel(1, 1)) > 200 && Color.green(raw.getPixel(1, 1)) > 200)
        // Clicking the mask's title turns on BACKGROUND_ERASE on this phone.
        app.click(com.belretra.pulsar.core.VideoPrivacyMask.BACKGROUND_ERASE.title)
        val before = peer().framesReceived
        // Waits for at least two more frames than before, so the frame read next was made after
        // the mask took effect and not one already on its way.
        app.waitUntil { peer().framesReceived > before + 1 }
        val masked = peer().remoteFrame!!
        // The person in the middle stays, the room around it is erased.
        assertTrue(Color.red(masked.getPixel(masked.width / 2, masked.height / 2)) > 200)
        // Red under 60 in the corner means the white border, red 255, is gone.
        assertTrue(Color.red(masked.getPixel(1, 1)) < 60)
    }

    @Test
    fun muteAndSpeakerToggle() {
        callAnswered()
        // The system AudioManager is read so the speaker state is checked where the phone routes
        // audio, not only in the call state.
        val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        app.click("음소거")
        assertTrue(call.muted)
        assertTrue(app.shows("음소거됨"))
        app.click("스피커")
        assertFalse(call.speakerOn)
        // After the speaker click, both the call state and the AudioManager have the speakerphone
        // off.
        assertFalse(audio.isSpeakerphoneOn)
        app.click("수화부")
        assertTrue(audio.isSpeakerphoneOn)
    }

    @Test
    fun withTheDirectPathBlockedTheCallFallsBackToTheRelay() {
        val other = callAnswered()
        // Closing the other phone's call channel breaks the direct path from its side.
        other.callChannel!!.close()
        // The longer wait gives both phones time to notice the broken path and switch.
        app.waitUntil(300) { call.path == "RELAY" && other.state.value.videoCall.path == "RELAY" }
        assertTrue(app.showsPart("P2P 직통 실패 · 릴레이로 전환"))
        cameraFrameFeed.set(cameraFrame())
        app.waitUntil { other.state.value.videoCall.framesReceived > 0 }
        // Frames still arrive, but directVideoFrames stays 0, so every one of them came over the
        // relay.
        assertEquals(0, other.state.value.videoCall.directVideoFrames)
    }

    @Test
    fun voiceReachesThePeersSpeakerOnTheDirectPathAndOverTheRelayAndMuteStopsIt() {
        val other = callAnswered()
        val peer = { other.state.value.videoCall }
        var played = 0
        // Counts the bytes written to any AudioTrack; the finally below removes the listener so
        // later tests are not counted.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> played += data.size }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            // The other phone listens only: every frame of the tone goes from this phone to its AudioTrack.
            other.toggleVideoMute()
            val direct = speakIntoTheMicrophone()
            // played only counts writes after the listener was added, so reaching tone.size means
            // at least one whole tone reached a speaker.
            app.waitUntil { direct.spoken && played >= direct.tone.size }
            assertTrue(call.audioSent > 0)
            // Equal counts show that no frame was lost and that each one arrived over the direct
            // path.
            app.waitUntil { peer().directAudioFrames == call.audioSent && peer().audioReceived == call.audioSent }
            // On the relay fallback the frames go sealed over the relay.
            other.callChannel!!.close()
            app.waitUntil(300) { call.path == "RELAY" && peer().path == "RELAY" }
            val relayed = speakIntoTheMicrophone()
            app.waitUntil { relayed.spoken && played >= direct.tone.size + relayed.tone.size }
            // audioReceived now exceeds directAudioFrames, and the difference is the frames that
            // came over the relay.
            assertTrue(peer().audioReceived > peer().directAudioFrames)
            // Muted here, this phone sends nothing and hears the other phone: `음성 N` moves on its screen.
            app.click("음소거")
            other.toggleVideoMute()
            // Read after the mute click, so the last assertion shows that nothing was sent while
            // muted.
            val sent = call.audioSent
            val heard = speakIntoTheMicrophone()
            app.waitUntil { heard.spoken && call.audioReceived > 0 }
            // The number is taken from call.audioReceived on each check, so the wait ends when the
            // screen and the state agree.
            app.waitUntil { app.shows("음성 ${call.audioReceived}") }
            assertEquals(sent, call.audioSent)
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }

    @Test
    fun withoutTheMicrophonePermissionNoVoiceGoesUntilAGrantAndARetry() {
        // The speech is prepared before the call, so its cursor shows whether anything read the
        // microphone.
        val speech = speakIntoTheMicrophone(0.3)
        shadowOf(ctx).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val other = callAnswered()
        assertTrue(call.micBlocked)
        assertTrue(app.shows("마이크 권한이 없어 음성은 나가지 않습니다 · 영상만 전송"))
        // Lets the call run for a while, so a cursor of 0 below is a real result and not just too
        // early a look.
        app.settle(1_000)
        // The microphone was never read.
        assertEquals(0, speech.cursor)
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The grant alone is not enough; retryCallAudio makes the call try the microphone again.
        app.viewModel.retryCallAudio()
        app.waitUntil { speech.spoken && other.state.value.videoCall.audioReceived > 0 }
        assertFalse(call.micBlocked)
    }

    @Test
    fun anIncomingCallShowsTheCallScreenAndDecliningEndsItOnBothSidesWithItsReason() {
        val other = roomWithPeer()
        // The other phone targets its active room, which is the room it shares with this phone,
        // before it calls.
        other.setVideoCallTarget(other.state.value.activeRoomId)
        other.startVideoCall()
        app.waitUntil { app.shows("받기") }
        assertTrue(app.showsPart("님이 영상통화를 걸었습니다"))
        app.click("거절")
        app.waitUntil { !other.state.value.videoCall.active }
        // The first sdpLog entry on each side holds the end reason: the caller's names the peer's
        // decline, and this phone's names its own decline of the incoming call.
        assertTrue(other.state.value.videoCall.sdpLog.first().contains("상대 거절"))
        assertFalse(call.incoming)
        assertTrue(call.sdpLog.first().contains("수신 거절"))
    }

    @Test
    fun hangingUpBeforeTheAnswerStopsThePeersRinging() {
        val other = roomWithPeer()
        app.click("📞 통화")
        app.click(app.texts().first { it.startsWith("📞 음성·영상 통화 걸기") })
        app.waitUntil { other.state.value.videoCall.incoming }
        assertTrue(app.shows("상대 응답 대기 중"))
        app.click("통화 종료")
        // Waits on the other phone's incoming flag, so the ringing is shown to stop there and not
        // only here.
        app.waitUntil { !other.state.value.videoCall.incoming }
        assertTrue(other.state.value.videoCall.sdpLog.first().contains("상대 취소"))
        assertFalse(call.active)
    }

    @Test
    fun switchingToPttEndsTheCallAndOpensThePttTab() {
        val other = callAnswered()
        app.click("무전 전환")
        // Checked with no wait: ending the call on this phone happens at the click, while the
        // other phone is given time.
        assertFalse(call.active)
        app.waitUntil { !other.state.value.videoCall.active }
        assertTrue(app.shows("🎙 꾹 누르기"))
    }
}
