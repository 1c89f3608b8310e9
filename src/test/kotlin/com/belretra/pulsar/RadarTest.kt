/*
 * Tests the radar tab on a tall screen, mostly with two phones from VaultPhones joined in one
 * room, so links, pulses, SOS and local posts pass between them. Robolectric shadows supply the
 * inputs: a registered rotation-vector sensor for the compass, a camera with a flash for the
 * torch, and an AudioRecord source for ultrasound. Each test drives the UI through AppDriver, then
 * checks the ViewModel state and the texts on screen, using waitUntil where delivery is
 * asynchronous. One test uses LocalBroadcastChannel on its own, without the app.
 */
package com.belretra.pulsar

import android.hardware.Sensor
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import com.belretra.pulsar.core.OpticalCodec
import com.belretra.pulsar.advanced.UltrasonicKeyExchange
import org.robolectric.shadows.ShadowCameraCharacteristics
import android.hardware.SensorManager
import com.belretra.pulsar.core.TransportPath
import com.belretra.pulsar.crypto.TacticalCodebook
import com.belretra.pulsar.mesh.LocalBroadcastChannel
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowAudioRecord

/** The RADAR tab from MainActivity: links, the compass, SOS, the 500 m channel, LoRa and routes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class RadarTest : VaultPhones() {
    private val sensors = ctx.getSystemService(SensorManager::class.java)
    /**
     * Registered when the test object is built, before any test launches the app, so the compass
     * finds a rotation-vector sensor.
     */
    private val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR).also { shadowOf(sensors).addSensor(it) }

    /**
     * Joins a room with a second phone, opens the radar tab and returns the other phone's
     * ViewModel.
     */
    private fun radarTab(): PulsarViewModel = roomWithPeer().also { app.click("레이더") }

    /** The names this phone knows [other] by (the in-process Nearby registry may hold endpoints of earlier tests). */
    private fun namesOf(other: PulsarViewModel) = other.transport.identity.current().let { setOf(it.advertiseId, it.callsign) }

    @Test
    fun aConnectedPeerShowsWithItsLinkScore() {
        // A peer on the relay and in mesh range: whichever path its pair handshake took, a message sealed under the
        // session over the link marks that link authenticated; a pulse then gives it a fresh measurement.
        val other = roomWithPeer()
        // The active room's invite code is the key that both phones' pair sessions are looked up
        // under.
        val code = app.viewModel.state.value.activeRoom!!.inviteCode!!
        // Both phones must hold a session for the code before messages are sent, so the exchange
        // below is sealed under it.
        app.waitUntil(300) { app.viewModel.pmsg2.session(code) != null && other.pmsg2.session(code) != null }
        app.waitUntil { app.viewModel.state.value.links.isNotEmpty() && other.state.value.links.isNotEmpty() }
        // One message each way, each awaited on the receiving phone, so frames sealed under the
        // session cross the link in both directions.
        app.type("메시지 입력", "알파").click("전송")
        app.waitUntil { other.state.value.messages.any { it.text == "알파" } }
        other.updateDraft("브라보")
        other.sendMessage()
        app.waitUntil { app.viewModel.state.value.messages.any { it.text == "브라보" } }
        app.click("레이더").click("♥ 펄스 보내기")
        app.waitUntil { app.viewModel.state.value.hyperMesh.activeScore > 0 }
        val mesh = app.viewModel.state.value.hyperMesh
        // single() with the name filter requires exactly one connected link to belong to the other
        // phone, even if endpoints from earlier tests remain.
        val link = mesh.links.single { it.connected && it.name in namesOf(other) }
        assertTrue(app.showsPart("● ${link.name} · ${link.medium} · 신뢰 "))
        assertTrue(app.showsPart("점수 ${mesh.activeScore}"))
        assertFalse(app.texts().toString(), app.showsPart("상대 미인증"))
        // The same link id coming back is a new connection: it is not authenticated before a frame sealed under the
        // session comes over it.
        app.viewModel.onLinkDown(link.id)
        app.viewModel.onLinkUp(link.id, link.name)
        assertFalse(app.viewModel.state.value.hyperMesh.links.single { it.id == link.id }.authenticated)
    }

    @Test
    fun aHeadingAndAPeerPulsePutThePeerInItsSector() {
        val other = radarTab()
        other.sendPulse()
        // Waits for the peer's pulse, so that the compass holds the peer as a target with a
        // bearing.
        app.waitUntil { app.viewModel.state.value.pulse.beatsReceived == 1 }
        val target = app.viewModel.state.value.compass.targets.single { it.name in namesOf(other) }
        // The phone turns so that the peer stands 90° to its right.
        val azimuth = Math.toRadians((target.bearingDegrees - 90.0))
        // A rotation vector for a turn of −azimuth about the z axis: x and y are zero, z =
        // sin(−azimuth/2) and w = cos(−azimuth/2).
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(rotation).setTimestamp(1L)
                .setValues(floatArrayOf(0f, 0f, sin(-azimuth / 2).toFloat(), cos(-azimuth / 2).toFloat())).build(),
        )
        app.waitUntil { app.shows("${target.name} → 1m") }
        assertTrue(app.showsPart("♥ 펄스 정상 · 보냄 0 · 받음 1"))
    }

    @Test
    fun anSosReachesThePeerWithDistanceAndBearing() {
        val other = radarTab()
        // The other phone's last stored fix is 0.01° north of this phone's.
        OtherPhone(ctx).getSharedPreferences("pulsar_sos", 0).edit().putFloat("lat", 37.5765f).putFloat("lon", 126.978f).commit()
        other.sendSos("다리 부상")
        app.waitUntil { app.viewModel.state.value.sos.log.isNotEmpty() }
        // 0.01° of latitude is 6,371 km × 0.01 × π/180 ≈ 1,112 m, and a point due north has a
        // bearing of 0°.
        assertTrue(app.texts().toString(), app.showsPart("· 1112m · 0° · 다리 부상"))
        assertTrue(other.state.value.sos.active)
        assertTrue(app.viewModel.state.value.compass.hasFix)
    }

    @Test
    fun aLocalPostReachesThePeer() {
        val other = radarTab()
        app.click(LocalBroadcastChannel.Category.RESCUE.title)
        // A tap on a category tile posts its preset text at once; the peer sees the post as not
        // its own.
        app.waitUntil { other.state.value.localChannel.posts.isNotEmpty() }
        val post = other.state.value.localChannel.posts.single()
        assertEquals(LocalBroadcastChannel.Category.RESCUE.preset, post.text)
        assertFalse(post.mine)
        assertTrue(app.showsPart("나 · 구조 요청 · ${post.text}"))
    }

    @Test
    fun aLocalPostExpiresAfterItsTtlAndOutsideTheRadiusIsDropped() {
        val channel = LocalBroadcastChannel()
        val draft = LocalBroadcastChannel().draft(LocalBroadcastChannel.Category.SAFE)
        // One millisecond past the TTL after the draft's timestamp, so the post must count as
        // expired.
        val later = draft.atMillis + LocalBroadcastChannel.TTL_MINUTES * 60_000L + 1
        // 501 m is rejected and 500 m is accepted, so the distance limit includes 500 m itself.
        assertNull(channel.parse(draft.wire, distanceMeters = 501))
        assertNull(channel.parse(draft.wire, nowMillis = later))
        val post = channel.parse(draft.wire, distanceMeters = 500)!!
        // Pruning at the later time drops the post that was accepted earlier.
        assertTrue(channel.prune(listOf(post), later).isEmpty())
    }

    @Test
    fun theSimulatedLoRaBridgeCarriesAPost() {
        radarTab()
        app.click("시뮬레이션")
        // The simulated bridge connects as soon as it is chosen, and a post then counts at least
        // one sent LoRa frame.
        assertTrue(app.viewModel.state.value.loRa.connected)
        app.click(LocalBroadcastChannel.Category.SAFE.title)
        app.waitUntil { app.viewModel.state.value.loRa.sentFrames >= 1 }
        assertTrue(app.showsPart("📶 LoRa · 연결"))
    }

    @Test
    fun anUnpluggedUsbLoRaBridgeSaysSo() {
        vault().click("레이더").click("USB 동글")
        assertTrue(app.showsPart("USB 시리얼 드라이버 미포함"))
        assertTrue(app.showsPart("📶 LoRa · 연결 안 됨 · LoRa 동글 (USB 시리얼)"))
    }

    @Test
    fun jammingSwitchesTheRouteAndLogsIt() {
        // Each jamming tap moves the route one step: first Wi-Fi Direct to BLE, then on to
        // ULTRASONIC, with jamming flagged.
        vault().click("레이더").click("재밍 감지")
        assertEquals(TransportPath.BLE, app.viewModel.state.value.route)
        assertTrue(app.showsPart("Wi-Fi Direct 재밍 감지 → BLE"))
        app.click("재밍 감지")
        assertEquals(TransportPath.ULTRASONIC, app.viewModel.state.value.route)
        assertTrue(app.viewModel.state.value.jammingDetected)
    }

    @Test
    fun theOpticalBeaconBlinksTheTorchInMorse() {
        val cameras = ctx.getSystemService(CameraManager::class.java)
        // A back-facing camera with a flash, registered as id 0, gives the app a torch to switch.
        val torch = ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        }
        shadowOf(cameras).addCamera("0", torch)
        // The click's own settle runs the first dot (0.12 s on, 0.12 s dark) before sampling starts.
        vault().click("레이더").click("🔦 SOS 모스")
        val runs = mutableListOf<Long>()
        var lit = 0L
        // Samples the torch every 10 ms while it transmits; each lit run is recorded when the
        // torch goes dark, so runs holds the on-times in order.
        while (app.viewModel.state.value.optical.transmitting) {
            app.settle(10)
            if (shadowOf(cameras).getTorchMode("0")) lit += 10 else if (lit > 0) { runs += lit; lit = 0 }
        }
        // Dots map to 120 ms and dashes to 360 ms: SOS gives 120, 120, 120, 360, 360, 360, 120,
        // 120, 120.
        val units = OpticalCodec.morse("SOS").filter { it == '.' || it == '-' }.map { if (it == '.') 120L else 360L }
        // The first dot is dropped because the click's settle had already played it before
        // sampling began.
        assertEquals(units.drop(1), runs)
        assertTrue(app.settle().showsPart("모스 송신 완료 · ... --- ... · 손전등 있음 · 1회"))
    }

    @Test
    fun aRoomCodeHeardOverUltrasoundJoinsItsRoom() {
        // The other phone's new room code, as its speaker plays it (Robolectric's AudioTrack keeps no
        // 16-bit samples), reaches this phone's microphone.
        val other = PulsarViewModel(OtherPhone(ctx)).also { phones += it }
        other.createRoom()
        val code = other.state.value.inviteCode
        // A ShortBuffer keeps a read position, so successive microphone reads take the encoded
        // samples in order.
        val pcm = java.nio.ShortBuffer.wrap(UltrasonicKeyExchange.encodeRoomCode(code))
        shadowOf(ctx).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Hands out at most the requested count; once the buffer is drained it returns 0
            // samples.
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                val n = minOf(sizeInShorts, pcm.remaining())
                pcm.get(audioData, offsetInShorts, n)
                return n
            }
        })
        vault()
        app.click("레이더").click("🎧 초음파 수신")
        // Compares codes through sameCode rather than plain equality.
        app.waitUntil { app.viewModel.state.value.rooms.any { app.viewModel.sameCode(it.inviteCode, code) } }
        assertTrue(app.showsPart("방 코드 수신 · "))
    }

    @Test
    fun theFieldTestMeasuresARoundTrip() {
        radarTab()
        app.click("현장 시험")
        app.waitUntil { app.viewModel.state.value.fieldTestPassed }
        // The pass text shows the same round-trip time that the state recorded.
        assertTrue(app.showsPart("현장 시험 통과 · 왕복 ${app.viewModel.state.value.fieldTestRttMillis}ms"))
    }

    @Test
    fun inUltraTheMeshScans400msOfEach5sAndStillLinksUpAndPerformanceScansWithoutPause() {
        vault().click("레이더").click("ULTRA")
        // Sampled every 100 ms over two periods.
        assertEquals(8, (1..100).count { app.settle(100); app.viewModel.transport.discovering })
        // 400 ms of 5,000 ms is 8%.
        assertTrue(app.showsPart("듀티 8% · "))
        app.click("채팅").click("＋ 새 대화방")
        // A second phone joins the new room while ULTRA scanning is on.
        phones += app.joinedPhone(app.viewModel.state.value.inviteCode, server)
        // The mode applies from the next period on.
        app.click("레이더").click("PERFORMANCE").settle(5_000)
        // Every one of 70 samples over 7 s must find discovery running.
        assertTrue((1..70).all { app.settle(100); app.viewModel.transport.discovering })
        assertTrue(app.showsPart("듀티 100% · 스캔 중"))
    }

    @Test
    fun codebookCodesSentInNtnModeWaitForASatellitePassThatFiresThem() {
        vault().click("＋ 새 대화방").click("레이더").click("NTN 코드북").click("채팅")
        // Each code is picked in the codebook by the label built from its id and token.
        listOf("A2", "B1").forEach { id -> app.click("📖 코드북").click("#$id  ${TacticalCodebook.entry(id)!!.token()}") }
        app.click("레이더")
        assertTrue(app.showsPart("🛰 위성 · 대기 · 큐 2건"))
        // The phone's last stored fix lies under a satellite a minute from now, so its pass is on.
        val bridge = app.viewModel.orbitBridge
        val under = bridge.subPoint(bridge.satellites().first(), System.currentTimeMillis() + 60_000)
        ctx.getSharedPreferences("pulsar_sos", 0).edit().putFloat("lat", under.latDeg.toFloat()).putFloat("lon", under.lonDeg.toFloat()).commit()
        // The SOS tap waits until the compass has a fix, taken from the stored position under the
        // satellite.
        app.click("🆘 SOS 발신").waitUntil { app.viewModel.state.value.compass.hasFix }
        app.click("위성 통과창").waitUntil { app.viewModel.state.value.satBridge }
        // Both queued codes go out on the pass: 2 packets, shown as 64 B, and the queue empties.
        assertEquals(2, bridge.sentPackets)
        assertTrue(app.showsPart("통과 창구 발사 · 2패킷 64B"))
        assertTrue(app.showsPart("🛰 위성 · 발사함 · 큐 0건"))
    }
}
