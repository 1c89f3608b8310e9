/*
 * Drives the entry flow from launch through AppDriver: the splash, the decoy screen, the PIN
 * sheet, and what each kind of PIN does to the ViewModel state. Many tests write PINs, failure
 * counts or preferences before launch, so the launched ViewModel starts from that stored state.
 * Other tests cover the failure lockout, a burn that survives a restart, duress triggers from
 * knocks and volume keys, the calculator disguise, the corrupt-storage screen, and the fallback
 * screen shown when the ViewModel cannot be built.
 */
package com.belretra.pulsar

import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.belretra.pulsar.core.MessageArchive
import com.belretra.pulsar.core.PinGate
import com.belretra.pulsar.data.MeshRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.annotation.Config

/** The entry jobs from MainActivity: splash, decoy screen, PIN sheet, vault, decoy/burn PINs, disguises. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class EntryGateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each use asks ApplicationProvider for the current test's application.
     */
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Builds a new PinGate over the prefs store on each access; tests use it to store PINs before
     * launch so that the app reads them.
     */
    private val pins get() = PinGate(PinGate.PrefsStore(ctx))

    /**
     * Tapping the frequency label on the decoy screen is how the PIN sheet opens.
     */
    private fun AppDriver.openPinSheet() = click("1420.4 MHz")

    @Test
    fun launchShowsTheSplashThenTheCosmicDecoyScreen() {
        val app = AppDriver.launch(compose)
        assertTrue(app.texts().toString(), app.shows("ZERO PULSAR"))
        assertFalse(app.shows("COSMIC NOISE"))
        app.passSplash()
        assertTrue(app.texts().toString(), app.shows("COSMIC NOISE"))
        assertFalse(app.shows("ZERO PULSAR"))
        assertFalse("no PIN sheet over the decoy", app.shows("보안 구역 접근"))
        assertFalse(app.viewModel.state.value.gateOpen)
    }

    @Test
    fun firstPinIsSetThenTheRealPinOpensTheVaultFrame() {
        val app = AppDriver.launch(compose).passSplash().openPinSheet()
        assertTrue(app.shows("PULSAR 잠금 설정"))
        // On a gate with no PIN yet, the first entry only proposes the PIN; the same digits must
        // be typed again before pinConfigured turns true.
        app.keys("135790")
        assertTrue(app.shows("같은 PIN 을 한 번 더 입력하세요"))
        app.keys("135790")
        assertTrue(app.viewModel.pinConfigured())
        assertFalse(app.shows("PULSAR 잠금 설정"))

        // Once a PIN is set, reopening the sheet and typing it opens the vault.
        app.openPinSheet().keys("135790")
        assertTrue(app.viewModel.state.value.gateOpen)
        assertTrue(app.texts().toString(), app.shows("🔒 금고 닫기"))
        listOf("채팅", "무전", "레이더", "보안").forEach { assertTrue(it, app.shows(it)) }
        app.click("무전")
        assertTrue(app.shows("🎙 꾹 누르기"))   // the PTT tab's talk surface

        app.click("🔒 금고 닫기")
        assertFalse(app.viewModel.state.value.gateOpen)
        assertTrue(app.shows("COSMIC NOISE"))
    }

    @Test
    fun aWrongPinCountsAndLocksOutEvenTheRealPin() {
        pins.setPin("246810")
        // Nine earlier failures: the tenth starts the fifteen-minute lock.
        val store = PinGate.PrefsStore(ctx)
        // Seeds nine stored failures, so a single wrong entry through the UI brings the count to
        // 10 and starts the lock.
        store.save(store.load().copy(failures = 9))
        val app = AppDriver.launch(compose).passSplash().openPinSheet()

        app.keys("111111")
        // The ViewModel state shows the 1 failure from this run, while the store holds 9 + 1 = 10.
        assertEquals(1, app.viewModel.state.value.v7PinFailures)
        assertEquals(10, store.load().failures)
        assertTrue(app.texts().toString(), app.showsPart("잠김 · 1"))
        // More than 14 minutes left fits a fifteen-minute lock that has only just begun.
        assertTrue(app.viewModel.pinLockRemainingSeconds() > 14 * 60)

        // While the lock runs, even the correct PIN is refused: the lock text stays and the gate
        // stays closed.
        app.keys("246810")
        assertTrue(app.showsPart("잠김 · 1"))
        assertFalse(app.viewModel.state.value.gateOpen)
        assertFalse(app.shows("🔒 금고 닫기"))
    }

    @Test
    fun decoyPinShowsTheDecoyChatUntilTheRealPin() {
        pins.setPin("246810")
        pins.setDecoyPin("111222")
        val app = AppDriver.launch(compose).passSplash()
        app.openPinSheet().keys("111222")
        val st = app.viewModel.state.value
        // The decoy PIN leaves the gate closed and arms duress, and the decoy chat shows no
        // conversations.
        assertTrue(st.decoyMode)
        assertFalse(st.gateOpen)
        assertTrue("self-destruct armed quietly", st.duress.armed)
        assertTrue(app.texts().toString(), app.shows("메시지") && app.shows("대화 없음"))

        app.click("닫기")
        repeat(5) { app.click("메시지") }   // the decoy's own way back to the PIN sheet
        // The real PIN, entered through the decoy's way back, clears decoy mode and disarms duress
        // as well as opening the gate.
        app.keys("246810")
        assertFalse(app.viewModel.state.value.decoyMode)
        assertFalse(app.viewModel.state.value.duress.armed)
        assertTrue(app.viewModel.state.value.gateOpen)
        assertTrue(app.shows("🔒 금고 닫기"))
    }

    @Test
    fun burnPinLeavesAnEmptyAppAndANewProfileStartsOver() {
        pins.setPin("246810")
        pins.setBurnPin("999000")
        val app = AppDriver.launch(compose).passSplash().openPinSheet().keys("999000")
        val st = app.viewModel.state.value
        // The burn PIN fires duress once and sets the WIPE entry state with the BURN tier.
        assertEquals("WIPE", st.v7EntryState)
        assertEquals(1, st.duress.fires)
        assertEquals("BURN", st.v7Tier)
        assertTrue(app.texts().toString(), app.shows("새 프로필 만들기") && app.shows("초기 상태 · 대화 없음"))

        // A new profile leaves no PIN set and returns the entry to the PIN stage.
        app.click("새 프로필 만들기")
        assertFalse(app.viewModel.pinConfigured())
        assertEquals("PIN", app.viewModel.state.value.v7EntryState)
        app.click("닫기")
        assertTrue(app.shows("COSMIC NOISE"))
    }

    @Test
    fun aBurnOutlivesARestartWithItsMessagesAndTheOldPinOpensNothing() {
        pins.setPin("246810")
        pins.setBurnPin("999000")
        // Opens the vault with the real PIN and creates a room, so there is a stored message for
        // the burn to remove.
        val app = AppDriver.launch(compose).passSplash().openPinSheet().keys("246810").click("＋ 새 대화방")
        app.type("메시지 입력", "남기면 안 되는 글").click("전송")
        // A lambda, so each call reads the archive again from storage through a new
        // MeshRepository.
        val stored = { MessageArchive(MeshRepository(ctx).messageStore).load().values.flatten() }
        assertEquals(listOf("남기면 안 되는 글"), stored().map { it.text })
        app.click("🔒 금고 닫기").openPinSheet().keys("999000")
        assertEquals("WIPE", app.viewModel.state.value.v7EntryState)

        // A second launch acts as the restart: the WIPE state, the empty archive and rooms, and
        // the refused old PIN must all come from stored state.
        val again = AppDriver.launch(compose).passSplash()
        assertEquals("WIPE", again.viewModel.state.value.v7EntryState)
        assertTrue(stored().isEmpty())
        assertEquals(emptyList<Any>(), MeshRepository(ctx).loadRooms())
        // Checks only that the old PIN no longer gives the REAL gate, whatever else it returns.
        assertFalse(again.viewModel.verifyPin("246810") == PulsarViewModel.Gate.REAL)
        assertTrue(again.shows("새 프로필 만들기"))
        again.click("새 프로필 만들기")
        assertEquals("PIN", again.viewModel.state.value.v7EntryState)
        assertFalse(again.viewModel.pinConfigured())
    }

    @Test
    fun volumeKeyDuressStillFiresAfterAKnockDuress() {
        val sensors = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Registers an accelerometer with Robolectric's SensorManager before launch, so the app
        // has one to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val app = AppDriver.launch(compose).passSplash()
        // A 40 m/s² spike on z, sent three times 150 ms apart, counts as a knock and raises
        // exactly one duress alert.
        val knock = SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!)
            .setValues(floatArrayOf(0f, 0f, 40f)).setTimestamp(1L).build()
        repeat(3) { shadowOf(sensors).sendSensorEventToListeners(knock); Thread.sleep(150) }
        assertEquals(1, app.viewModel.state.value.duressAlerts)
        // Past the shared cooldown (wall clock), three volume presses trigger again.
        Thread.sleep(3_100)
        repeat(3) {
            val t = SystemClock.uptimeMillis()
            // Each press uses the current uptime, so the timestamps of successive presses
            // increase.
            app.activity.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0))
            app.settle(100)
        }
        assertEquals(2, app.viewModel.state.value.duressAlerts)
        // The second alert is credited to the volume-key trigger, which shows that the knock did
        // not block it.
        assertEquals("볼륨키 3연타", app.viewModel.state.value.duressLastReason)
    }

    @Test
    fun aViewModelThatCannotBeMadeShowsItsCauseOnTheFallbackScreen() {
        // A setting stored under another type makes the ViewModel's start throw.
        ctx.getSharedPreferences("pulsar_prefs", 0).edit().putString(PulsarViewModel.KEY_CALCULATOR_DISGUISE, "on").commit()
        AppDriver.launch(compose, onboarded = false).let { app ->
            assertTrue(app.texts().toString(), app.shows("위 내용을 캡처해서 보내주시면 바로 고칠 수 있어요."))
            // The fallback screen shows the exception's name; here it is the ClassCastException
            // from the string stored under a boolean setting.
            assertTrue(app.texts().any { "ClassCastException" in it })
        }
    }

    @Test
    fun calculatorDisguiseCalculatesAndItsSecretLeadsToThePinStage() {
        ctx.getSharedPreferences("pulsar_prefs", 0).edit().putBoolean(PulsarViewModel.KEY_CALCULATOR_DISGUISE, true).commit()
        val app = AppDriver.launch(compose).passSplash()
        assertEquals("CALCULATOR", app.viewModel.state.value.v7EntryState)
        assertTrue(app.texts().toString(), app.shows("계산기"))

        // The disguise is a working calculator: 12+3= shows 15.
        app.keys("12+3=")
        assertTrue(app.texts().toString(), app.shows("15"))
        // Clearing keeps the calculator without spending the entry's transition budget (24).
        repeat(25) { app.click("AC") }
        // The secret sequence is not shown while it is typed; only the final = checks it and
        // leaves the calculator.
        app.keys("1982+0408")
        assertFalse("the secret is never shown", app.shows("1982+0408"))
        app.keys("=")
        assertEquals("PIN", app.viewModel.state.value.v7EntryState)
        assertTrue(app.shows("COSMIC NOISE"))
    }

    @Test
    fun corruptScreenOpensItsRecoveryInputOnlyOnALongTitleHold() {
        pins.setPin("246810")
        val app = AppDriver.launch(compose).passSplash().openPinSheet()
        // Five wrong PINs, each after any running lock has passed, so each one counts.
        repeat(5) {
            // Sleeps for the remaining lock time, so each wrong entry counts as a failure instead
            // of being refused by the lock.
            Thread.sleep(app.viewModel.pinLockRemainingSeconds() * 1_000L)
            app.keys("111111")
        }
        // Five counted failures switch the entry to the corrupt-storage screen.
        assertEquals("CORRUPT_ERROR", app.viewModel.state.value.v7EntryState)
        app.click("닫기")
        assertTrue(app.texts().toString(), app.shows("로컬 저장소 손상") && app.shows("오류 코드 0x8007000D"))

        // A 1 s hold on the title does nothing; only the 5 s hold moves the entry to
        // CORRUPT_RECOVERY.
        app.hold("로컬 저장소 손상", 1_000L)
        assertFalse(app.shows("복구 문구 입력"))
        app.hold("로컬 저장소 손상", 5_000L)
        assertEquals("CORRUPT_RECOVERY", app.viewModel.state.value.v7EntryState)
        assertTrue(app.shows("복구 문구 입력"))
        // Its sheet only verifies: the real PIN closes it and leaves the vault shut.
        Thread.sleep(app.viewModel.pinLockRemainingSeconds() * 1_000L)
        app.click("복구 문구 입력").keys("246810")
        assertFalse(app.shows("보안 구역 접근"))
        assertFalse(app.viewModel.state.value.gateOpen)
    }
}
