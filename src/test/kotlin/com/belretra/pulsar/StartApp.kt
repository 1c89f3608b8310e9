package com.belretra.pulsar

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import com.belretra.pulsar.ui.cameraFrameFeed
import com.belretra.pulsar.ui.encodeJpeg
import standin.StandInServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The app's start command here (not one of the tests: `mvn test` skips this class by its name):
 *
 *     build/start.sh          (= mvn -B -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false)
 *
 * Launches MainActivity in Robolectric, lets each screen settle, prints its texts and writes a PNG
 * of it to target/screens/: the splash, the cosmic decoy screen (after the first-run permission
 * notice), a public radio station found through the directory and playing, the alert feed, and the
 * vault frame after a first PIN is set and entered (PIN from -Dpulsar.pin), then its CHAT tab after a second
 * phone joined a new room, one message went each way, this phone sent a voice note and the other a photo,
 * then the room's policy sheet and the codebook, the PTT tab after a talk reached the other phone, and the RADAR tab
 * after the other phone's pulse and SOS put it on the compass, then the SECURITY tab's defense section and its identity
 * and lab rows after a few of them ran. The radio directory, the stations' streams, the
 * alert feeds and the relay are the local stand-in (stubs/localserver), which this run starts, trusts and
 * names in the app's settings.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val dir = File(System.getProperty("pulsar.screens") ?: "target/screens")

    private fun show(app: AppDriver, name: String) {
        val png = app.screenshot(File(dir, "$name.png"))
        println("\n── $name ── ${png.path}")
        app.texts().filter { it.isNotBlank() }.forEach { println("  $it") }
    }

    /** A stand-in stream's length, from its WAV header (data bytes / byte rate). */
    private fun wavMillis(url: String): Int {
        val head = (URL(url).openConnection().apply { setRequestProperty("Range", "bytes=0-43") }).getInputStream().use { it.readNBytes(44) }
        val h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
        return (h.getInt(40) * 1000L / h.getInt(28)).toInt()
    }

    @Test
    fun start() {
        val pin = System.getProperty("pulsar.pin") ?: "123456"
        val standIn = StandInServer.start(0).also { it.trustInThisJvm() }
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        ctx.getSharedPreferences("pulsar_prefs", 0).edit().putString("radio_directory_servers", standIn.baseUrl())
            .putString("radio_stream_urls", standIn.fixedStreamsSetting()).commit()
        ctx.getSharedPreferences("pulsar_disaster_feed", 0).edit()
            .putString("extra_rss_url", standIn.rssUrl()).putString("nws_url", standIn.nwsUrl()).commit()
        useRelayStandIn(ctx, standIn)
        // Robolectric's MediaPlayer prepares the data sources it is told of: each stand-in stream.
        standIn.streamUrls().forEach {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, Uri.parse(it)), ShadowMediaPlayer.MediaInfo(wavMillis(it), 0))
        }
        val app = AppDriver.launch(compose, onboarded = false).settle(1_000L)
        show(app, "1-splash")
        app.passSplash()
        show(app, "2-decoy-first-run")
        if (app.shows("나중에")) app.click("나중에")
        show(app, "3-decoy")
        app.click("공개 라디오\nPUBLIC RADIO").click("라디오 모드 OFF").click("🇰🇷 국내").click("KBS 1라디오")
        app.waitUntil { app.viewModel.state.value.radio.let { it.playbackMode == "STREAM" || it.lastError.isNotBlank() } }.settle()
        show(app, "3a-radio")
        app.click("■ 정지")
        // The feed is switched on and refreshed through the model, then the list opens from the banner.
        app.viewModel.toggleDisasterFeed()
        app.viewModel.refreshDisasterAlerts()
        app.waitUntil { app.viewModel.state.value.disaster.lastSyncMillis != 0L }.settle()
        app.viewModel.state.value.disaster.banner?.let { app.click("[${it.source}] ${it.title}") }
        show(app, "3b-alerts")
        if (app.shows("닫기")) app.click("닫기")
        // The decoy's hidden unlock: its hydrogen-line label opens the PIN sheet.
        app.click("1420.4 MHz").keys(pin).keys(pin)
        app.click("1420.4 MHz").keys(pin)
        show(app, "4-vault")
        // CHAT: a new room; a second phone (its own storage) joins with its code and one message goes each way.
        app.click("＋ 새 대화방")
        val other = app.joinedPhone(app.viewModel.state.value.inviteCode, standIn)
        app.type("메시지 입력", "알파다. 브라보 들리나").click("전송")
        app.waitUntil { other.state.value.messages.isNotEmpty() }
        other.updateDraft("브라보, 잘 들린다")
        other.sendMessage()
        app.waitUntil { app.shows("브라보, 잘 들린다") }
        // A voice note from this phone, a photo from the other.
        val speech = speakIntoTheMicrophone()
        app.hold("🎙 음성", 2_000L, until = { speech.spoken })
        val photo = Uri.parse("content://picked.files/sky.jpg")
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF38BDF8.toInt()) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(jpeg.toByteArray()) }
        other.sendFile(photo)
        app.waitUntil { app.viewModel.state.value.messages.any { it.attachment != null } }.settle(1_000L).scrollBy(700f)
        show(app, "5-chat")
        // The room's policy sheet, from the room's badge.
        app.click("바꾸기 ›")
        show(app, "6-policy")
        // The codebook, from the composer.
        app.click("닫기").click("📖 코드북")
        show(app, "7-codebook")
        // PTT: a talk held on the talk surface reaches the other phone.
        app.click("✕").click("무전")
        val talk = speakIntoTheMicrophone()
        app.hold("🎙 꾹 누르기", 300L, until = { talk.spoken })
        app.waitUntil { other.state.value.ptt.log.any { it.endsWith("· 끝") } }
        show(app, "8-ptt")
        // A call from the room: the other phone answers, both reach the direct path, and a camera frame and voice go each way.
        shadowOf(ctx).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO)
        app.click("채팅").click("📞 통화")
        app.click(app.texts().first { it.startsWith("📞 음성·영상 통화 걸기") })
        app.waitUntil { other.state.value.videoCall.incoming }
        other.answerVideoCall()
        app.waitUntil { app.viewModel.state.value.videoCall.path == "DIRECT" }
        cameraFrameFeed.set(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2BD6A4.toInt()) })
        val sky = Bitmap.createBitmap(112, 84, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF38BDF8.toInt()) }
        app.waitUntil { other.state.value.videoCall.framesReceived > 0 }
        other.sendCallFrame(encodeJpeg(sky)!!)
        // Voice each way: both phones' microphones are fed the tone.
        val voice = speakIntoTheMicrophone()
        app.waitUntil { voice.spoken && app.viewModel.state.value.videoCall.let { it.remoteFrame != null && it.audioReceived > 0 } }.settle(1_000L)
        show(app, "9-call")
        cameraFrameFeed.set(null)
        app.click("통화 종료")
        // RADAR: the other phone's pulse and its SOS (its stored fix 0.01° north) put it on this phone's compass.
        app.click("레이더")
        OtherPhone(ctx).getSharedPreferences("pulsar_sos", 0).edit().putFloat("lat", 37.5765f).putFloat("lon", 126.978f).commit()
        other.sendPulse()
        other.sendSos("다리 부상")
        app.waitUntil { app.viewModel.state.value.sos.log.isNotEmpty() }.settle(1_000L)
        show(app, "10-radar")
        // SECURITY, its defense section: a threat level applied, the dead-man switch armed, a RASP check in the ledger.
        app.click("보안").click("🟡 경계").click("48시간").click("RASP 점검")
        show(app, "11-security")
        // SECURITY: the identity rotated, a passport issued and verified, and a few lab rows run.
        app.click("ID 회전").click("여권 발급").click("여권 검증")
        listOf("5% 무장", "상수 시간 비교").forEach { app.click(it) }
        // Down to the keys section, below the defense section.
        app.scrollTo("🆔 신원")
        show(app, "12-security-keys")
        listOf(other, app.viewModel).forEach { it.relay.stop(); it.transport.shutdown() }
        standIn.close()
    }
}
