package com.belretra.pulsar

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.belretra.pulsar.work.DeadManSwitch
import com.belretra.pulsar.work.DeadManSwitchWorker
import com.belretra.pulsar.net.RelayProStore
import com.belretra.pulsar.service.MeshRelayService
import com.belretra.pulsar.service.PulsarRelayService
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack

/** The app in the background: the relay service that MainActivity starts, with Robolectric as its host. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class BackgroundTest : VaultPhones() {
    /**
     * Created on the first relay-service intent and reused for later ones.
     */
    private var service: ServiceController<PulsarRelayService>? = null
    /**
     * Incremented before each start, so start ids run 1, 2, 3 and so on.
     */
    private var startId = 0
    private val notifications get() = shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** Services other than the relay service that the app started. */
    private val otherStarts = mutableListOf<Intent>()

    /** Hands the service the intents the app sent it, as the system would (the first one creates it). */
    private fun deliverServiceIntents() {
        // Drains the queue: nextStartedService returns each intent once, then null when none is
        // left.
        while (true) {
            val intent: Intent = shadowOf(ctx).nextStartedService ?: return
            // Intents for any other service are recorded but not started, so a test can start them
            // itself.
            if (intent.component?.className != PulsarRelayService::class.java.name) { otherStarts += intent; continue }
            val s = service ?: Robolectric.buildService(PulsarRelayService::class.java, intent).create().also { service = it }
            s.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** The vault on a room that a second phone joined over the relay alone (out of mesh range), then the app sent to the background. */
    private fun inTheBackground(): PulsarViewModel {
        vault().click("＋ 새 대화방")
        app.viewModel.transport.shutdown()
        // OtherPhone prefixes its prefs names, so the second phone's settings do not collide with
        // the app's.
        val other = PulsarViewModel(OtherPhone(ctx).also { useRelayStandIn(it, server) }).also { phones += it }
        other.startLinksBody()
        // Read after the room is created, so this is the new room's code.
        val code = app.viewModel.state.value.inviteCode
        assertTrue(other.joinRoom(code))
        // The pair handshake crosses the relay alone.
        app.waitUntil(300) { other.pmsg2.session(code) != null && app.viewModel.pmsg2.session(code) != null }
        // Intents are delivered once before stopping and once after, so those from both phases
        // reach the service in the order sent.
        deliverServiceIntents()
        app.controller.pause().stop()
        deliverServiceIntents()
        app.settle()
        return other
    }

    @Test
    fun aMessageWhileStoppedPostsOneNotificationThatHidesItsTextAndTheAppShowsItBack() {
        try {
            val other = inTheBackground()
            other.updateDraft("지하 2층에서 대기")
            other.sendMessage()
            // Waits on the message channel only; notifications on other channels do not count.
            app.waitUntil(300) { notifications.allNotifications.any { it.channelId == "pulsar_msg_v2" } }
            val posted = notifications.allNotifications.filter { it.channelId == "pulsar_msg_v2" }
            // Exactly one post is allowed, so a second post for the same message fails here.
            assertEquals(1, posted.size)
            val extras = posted.single().extras
            assertEquals("새 암호화 메시지", extras.getString(NotificationCompat.EXTRA_TITLE))
            assertFalse(extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString().contains("지하 2층"))

            app.controller.start().resume()
            // Hands over the intents the app sent on returning to the front.
            deliverServiceIntents()
            // Passes only once the sent text is among the app's own room messages.
            app.waitUntil { app.viewModel.state.value.rooms.isNotEmpty() && app.viewModel.messagesByRoom.values.flatten().any { it.text == "지하 2층에서 대기" } }
        } finally {
            service?.destroy()
        }
    }

    @Test
    fun thePairedPeersCallRingsAndItsPttBlockPlaysWhileStopped() {
        // Counts the bytes the AudioTrack shadow reports as written; the listener adds each
        // block's size.
        var played = 0
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> played += data.size }
        try {
            val other = inTheBackground()
            other.setVideoCallTarget(other.state.value.activeRoomId)
            other.startVideoCall()
            app.waitUntil(300) { notifications.allNotifications.any { it.channelId == "pulsar_call_v2" } }
            // ringActive is a static flag on the service class, so it is read directly.
            assertTrue(PulsarRelayService.ringActive)
            other.endVideoCall()
            app.waitUntil(300) { !PulsarRelayService.ringActive }

            // Feeds 1.5 s of a 440 Hz tone (24,000 bytes at 8 kHz, 16-bit), which the fake
            // recorder hands out at microphone pace.
            val speech = speakIntoTheMicrophone()
            // Registered after the call has ended and just before push-to-talk, so played counts
            // only audio written from here on.
            ShadowAudioTrack.addAudioDataListener(listener)
            other.startPtt()
            // stopPtt waits until the recorder has read the whole tone.
            app.waitUntil(300) { speech.spoken }
            other.stopPtt()
            app.waitUntil(300) { played > 0 }
        } finally {
            // Listeners are registered on the class, so removing this one keeps it out of later
            // tests.
            ShadowAudioTrack.removeAudioDataListener(listener)
            service?.destroy()
        }
    }

    @Test
    fun aRelaySettingThatCouldNotBeEncryptedIsStillReadTheNextTime() {
        // Robolectric has no Keystore: the plain setting is read once and kept for the next read.
        RelayProStore.load(ctx)
        // The first load must not lose the plain value: this second load still returns the
        // server's base URL.
        assertEquals(server.baseUrl(), RelayProStore.load(ctx).relayBaseUrl)
    }

    @Test
    fun relayingForOthersRunsItsServiceWhileTheAppIsAwayAndStopsOnReturn() {
        roomWithPeer()
        // Opens the radar tab and turns on relaying for third parties.
        app.click("레이더").click("제3자 중계")
        deliverServiceIntents()
        app.controller.pause().stop()
        deliverServiceIntents()
        // single fails unless exactly one MeshRelayService start was sent.
        val start = otherStarts.single { it.component?.className == MeshRelayService::class.java.name }
        // The test starts it by hand from the recorded intent, as the system would.
        val mesh = Robolectric.buildService(MeshRelayService::class.java, start).create().startCommand(0, 1)
        assertEquals("PULSAR 메시 릴레이", notifications.allNotifications.single { it.channelId == "pulsar_relay" }.extras.getString(NotificationCompat.EXTRA_TITLE))

        app.controller.start().resume()
        // Returning to the front must stop that service again.
        assertEquals(MeshRelayService::class.java.name, shadowOf(ctx).nextStoppedService?.component?.className)
        mesh.destroy()
    }

    @Test
    fun theDeadManWorkerFiresAfterTheDeadlineAndACheckInMovesIt() {
        // The app's WorkManager (on a device its startup provider makes it).
        WorkManager.initialize(ctx, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).setTaskExecutor(Executors.newSingleThreadExecutor()).build())
        // Granted so the dead-man notification can be posted.
        shadowOf(ctx).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val other = roomWithPeer()
        app.click("보안").click("24시간")
        val work = WorkManager.getInstance(ctx)
        // Exactly one unique work with that name must exist, waiting to run.
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("deadman-coundown").get().single().state)
        val due = DeadManSwitch.dueAt(ctx)
        // Lets the wall clock move, so the check-in's new deadline can be strictly later than due.
        Thread.sleep(5)
        app.click("체크인")
        assertTrue(DeadManSwitch.dueAt(ctx) > due)

        // Enqueues a one-time run and waits until it succeeds; the executors passed to WorkManager
        // above run it off the main thread.
        fun runWorker() = OneTimeWorkRequestBuilder<DeadManSwitchWorker>().build().also { request ->
            work.enqueue(request)
            app.waitUntil { work.getWorkInfoById(request.id).get()?.state == WorkInfo.State.SUCCEEDED }
        }
        // Before the deadline a run leaves the switch armed.
        runWorker()
        assertTrue(DeadManSwitch.isArmed(ctx))
        // The hours pass without a check-in: the stored deadline lies behind.
        ctx.getSharedPreferences("pulsar_deadman", 0).edit().putLong("due_at", System.currentTimeMillis() - 1).commit()
        runWorker()
        // A run past the deadline disarms the switch.
        assertFalse(DeadManSwitch.isArmed(ctx))
        // The emergency packet must reach the peer phone's SOS log.
        app.waitUntil { other.state.value.sos.log.isNotEmpty() }
        // Exactly one notification must be on the dead-man channel, and it must carry this text.
        assertEquals("데드맨 스위치 작동 · 비상 패킷 전송",
            notifications.allNotifications.single { it.channelId == "pulsar_deadman" }.extras.getString(NotificationCompat.EXTRA_TEXT))
    }
}
