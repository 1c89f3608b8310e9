/*
 * Drives the SECURITY tab's defense controls through AppDriver and checks the ViewModel state and
 * the shown texts after each click. Hardware is fed through Robolectric: accelerometer events for
 * the shake wipe, NFC tags built by reflection and dispatched by the adapter's shadow, and raw
 * two-finger MotionEvents sent to the decor view. Several tests change a setting while the vault
 * is open, then close it or relaunch and check the effect at the closed gate, so the order of
 * steps within each test matters.
 */
package com.belretra.pulsar

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.belretra.pulsar.ghost.SecurityProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowSensor

/** The SECURITY tab's defense section from MainActivity, and what its gate settings do to the closed gate. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class SecurityDefenseTest : VaultPhones() {
    /**
     * A getter, so each use reads the state flow's current value rather than a copy taken at
     * construction.
     */
    private val st get() = app.viewModel.state.value

    private fun securityTab(): AppDriver = vault().click("보안")

    /**
     * Infix and binds tighter than !=, so the window flags are masked first and the result is true
     * only when FLAG_SECURE is set.
     */
    private fun secureFlag() = app.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    @Test
    fun raisingTheThreatLevelAppliesItsModules() {
        // The guard level turns on Tor and forced metadata but not the air gap; the top level then
        // adds the air gap and the spotlight block, and two level clicks leave threatApplies at 2.
        securityTab().click("🟡 경계")
        assertEquals("guard", st.threatLevel)
        assertTrue(st.tor.enabled && st.metadataForce && !st.paranoidAirGap)
        app.click("🔴 극비")
        assertEquals(2, st.threatApplies)
        assertTrue(st.paranoidAirGap && st.spotlightBlock)
        assertTrue(app.texts().toString(), app.showsPart("Paranoid Air-Gap · Sphinx 포아송 커버"))
        // The highest level also blocks captures of the window.
        assertTrue(secureFlag())
    }

    @Test
    fun blockingScreenshotsSetsFlagSecureAndAllowingClearsIt() {
        securityTab()
        // Screenshots start allowed, so the flag is off; the same button flips allowScreenshots on
        // each click.
        assertFalse(secureFlag())
        app.click("화면 캡처 허용")
        assertFalse(st.allowScreenshots)
        assertTrue(secureFlag())
        app.click("화면 캡처 허용")
        assertFalse(secureFlag())
    }

    @Test
    fun aHardShakeBurnsTheRoomsAndClosesTheVaultAGentleOneDoesNot() {
        val sensors = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        // Each shake sends three readings with z at g times earth gravity: 1.5 gives about 14.7
        // m/s² and 3 about 29.4, and only the second wipes, so the trigger lies between them.
        fun shake(g: Float) = repeat(3) {
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(0f, 0f, g * SensorManager.GRAVITY_EARTH)).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(),
            )
        }
        // A room is made first so the wipe has something to burn, and the shake listener is
        // attached by then.
        vault().click("＋ 새 대화방")
        assertTrue(st.panic.sensorAttached)
        shake(1.5f)
        assertEquals(0, st.panic.wipes)
        assertEquals(1, st.rooms.size)
        shake(3f)
        app.settle()
        assertEquals(1, st.panic.wipes)
        assertTrue(st.rooms.isEmpty())
        assertFalse(st.gateOpen)
        assertTrue(app.shows("COSMIC NOISE"))
    }

    @Test
    fun armingTheDeadManSwitchShowsTheTimeLeftAndDisarmClearsIt() {
        securityTab().click("48시간")
        assertTrue(st.v7DeadManArmed)
        assertEquals(48, st.v7DeadManHours)
        // 48 hours is 172,800 s; once any time has passed the remainder is below that, so the
        // shown countdown starts 47:59:.
        assertTrue(app.texts().toString(), app.showsPart("무장 · 48시간 · 남은 시간 47:59:"))
        app.click("해제")
        assertFalse(st.v7DeadManArmed)
        assertEquals(0L, st.v7DeadManRemainingSeconds)
        assertTrue(app.shows("해제됨 · 발동 0회"))
    }

    @Test
    fun theCalculatorDisguiseTurnedOnHereIsTheNextClosedGateWithItsSecret() {
        securityTab().type("비밀 수식", "7+7").click("계산기 위장")
        assertTrue(app.showsPart("계산기 위장 켬 · 비밀 수식 7+7"))
        app.click("🔒 금고 닫기")
        // The next launch of the app starts at the calculator.
        app = AppDriver.launch(compose).passSplash().also { phones += it.viewModel }
        assertEquals("CALCULATOR", st.v7EntryState)
        // A formula other than the secret leaves the calculator in place; AC clears it before 7+7=
        // moves entry on to the PIN stage behind the cosmic screen.
        app.keys("1982+0408=")
        assertEquals("CALCULATOR", st.v7EntryState)
        app.click("AC").keys("7+7=")
        assertEquals("PIN", st.v7EntryState)
        assertTrue(app.shows("COSMIC NOISE"))
    }

    @Test
    fun aDecoyPinSetHereOpensTheDecoyAtTheClosedGate() {
        securityTab().type("위장 PIN", "111222").click("위장 PIN 저장")
        // After closing, the 1420.4 MHz label opens the PIN keypad; the decoy PIN entered there
        // turns on decoy mode while the real gate stays shut.
        app.click("🔒 금고 닫기").click("1420.4 MHz").keys("111222")
        assertTrue(st.decoyMode)
        assertFalse(st.gateOpen)
        assertEquals("DECOY", st.v7Tier)
    }

    @Test
    fun aRegisteredNfcTagIsAcceptedAtTheClosedGateAndAnotherIsRejected() {
        // Both the NFC hardware flag and the system feature are set before the tab opens, so an
        // adapter exists to register with and to dispatch tags through.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        securityTab().click("NFC 열쇠 등록")
        val reader = shadowOf(NfcAdapter.getDefaultAdapter(app.activity))
        // The id of this first tag becomes the registered key; settle lets the tag callback reach
        // the state.
        reader.dispatchTagDiscovered(tag(byteArrayOf(4, 1, 2, 3, 4, 5, 6)))
        app.settle()
        assertEquals("NFC 열쇠", st.v7NfcRegistered)
        app.click("🔒 금고 닫기")
        // At the closed gate the registered id counts as one unlock and the differing id as one
        // rejection, which also sets lastEvent.
        reader.dispatchTagDiscovered(tag(byteArrayOf(4, 1, 2, 3, 4, 5, 6)))
        reader.dispatchTagDiscovered(tag(byteArrayOf(4, 9, 9, 9, 9, 9, 9)))
        app.settle()
        assertEquals(1, st.v7NfcUnlocks)
        assertEquals(1, st.v7NfcRejections)
        assertEquals("NFC · 등록되지 않은 태그", st.lastEvent)
    }

    @Test
    fun aBackupRestoresThePoliciesAndPrivacyWithItsPassphraseAndRefusesAWrongOne() {
        // The new room is made Private and its id kept, to check its policy after the restore.
        vault().click("＋ 새 대화방").click("바꾸기 ›").click("🙈 Private")
        val roomId = st.activeRoomId
        // The backup is taken with visibility secret and this passphrase; visibility and the room
        // profile are then changed, so a restore has something to bring back.
        app.click("보안").click("알림 secret").type("백업 암호", "correct horse").click("내보내기")
        assertTrue(st.lastEvent, st.lastEvent.startsWith("💾 백업 내보냄"))

        app.click("알림 public")
        app.click("채팅").click("바꾸기 ›").click("🔐 High Assurance")
        app.click("보안").type("백업 암호", "wrong horse!").click("복원")
        assertEquals("복원 거절 · 암호가 틀렸거나 백업 없음", st.lastEvent)
        assertEquals("public", st.privacyVisibility)

        // The field shows its text masked.
        app.type("\u2022".repeat("wrong horse!".length), "correct horse").click("복원")
        assertEquals("secret", st.privacyVisibility)
        assertEquals(SecurityProfile.PRIVATE, st.policyFor(roomId).profile)
    }

    @Test
    fun checksAndARefusedUpdateGoIntoTheLedgerWhoseChainVerifies() {
        // Four buttons in a row: the RASP check, the constitution check, the tampered-package test
        // and ledger verification.
        securityTab().click("RASP 점검").click("보안 헌법 검사").click("변조 꾸러미 시험").click("원장 검증")
        assertEquals("OK", st.defense.rasp)
        assertEquals(8, st.constitution.rows.size)
        assertTrue(st.constitution.rows.all { it.ok })
        assertEquals(1, st.updater.rejected)
        assertFalse(st.updater.verified)
        assertTrue(st.updater.lastResult.endsWith("폐기"))
        // Only the first three buttons leave ledger entries, the tampered package as a refused
        // signed update; verifying the chain adds no entry but counts in verifies.
        assertEquals(listOf("RASP 점검", "보안 헌법 검사", "서명 업데이트 거부"), st.ledger.entries.map { it.kind })
        assertTrue(app.texts().toString(), app.showsPart("원장 3건 · 시작 GENESIS"))
        assertEquals(1, st.ledger.verifies)
    }

    @Test
    fun aSignedIncidentReportOnTheRoomsLastMessageIsAnIncidentOnceAndNeedsEvidence() {
        val other = roomWithPeer()
        // With no incoming message in the room there is no evidence, so the report only sets
        // lastEvent and no incident is counted.
        app.click("보안").click("🚩 키 변경 불일치")
        assertEquals("🚩 프로토콜 위반 증거 없음 · 신고 문구만으로는 세션을 차단하지 않습니다", st.lastEvent)
        assertEquals(0, st.sentinel.incidents)
        other.updateDraft("안녕하세요, 여기는 두 번째 전화입니다. 잘 들리나요?")
        other.sendMessage()
        // Waits until the peer's message has arrived here as IN, the evidence the second report
        // needs.
        app.waitUntil { app.viewModel.messagesByRoom[st.activeRoomId].orEmpty().any { it.direction == com.belretra.pulsar.core.Direction.IN } }
        app.click("🚩 키 변경 불일치")
        assertEquals(1, st.sentinel.incidents)
        assertTrue(app.texts().toString(), app.showsPart("키 변경 불일치 · 증거 확인 · 키 변경 불일치"))
        app.click("🚩 키 변경 불일치")
        assertEquals("🚩 이미 처리한 신고입니다", st.lastEvent)
        assertEquals(1, st.sentinel.incidents)
    }

    @Test
    fun aTwoFingerSwipeDownDrawsTheCurtainOverTheVault() {
        vault()
        // Down by 200 px shows the curtain's briefing screen; the same distance up removes it and
        // the vault is shown again.
        twoFingerSwipe(200f)
        assertTrue(app.texts().toString(), app.shows("오늘의 밤하늘 브리핑"))
        twoFingerSwipe(-200f)
        assertFalse(app.shows("오늘의 밤하늘 브리핑"))
        assertTrue(app.shows("🔒 금고 닫기"))
    }

    @Test
    fun coveringTheScreenBlursItUntilUncovered() {
        securityTab().click("가리기")
        assertEquals(100, st.gaze.blurPercent)
        assertTrue(app.showsPart("블러 100%"))
        app.click("풀기")
        assertEquals(0, st.gaze.blurPercent)
    }

    /**
     * Tag has no public constructor; its hidden static createMockTag is called with the id, one
     * tech entry with an empty extras Bundle, and a service handle of 0.
     */
    private fun tag(id: ByteArray): Tag =
        Tag::class.java.getMethod("createMockTag", ByteArray::class.java, IntArray::class.java, Array<Bundle>::class.java, Long::class.javaPrimitiveType)
            .invoke(null, id, intArrayOf(1), arrayOf(Bundle()), 0L) as Tag

    /** Two fingers down in the middle of the window, moved [dy] px together, then lifted. */
    private fun twoFingerSwipe(dy: Float) {
        val view: View = app.activity.window.decorView
        // Both fingers start at the window's centre, the second 120 px to the right, and always
        // share the same y.
        val x = view.width / 2f
        val y = view.height / 2f
        val down = SystemClock.uptimeMillis()
        fun event(action: Int, count: Int, at: Float, t: Long): MotionEvent {
            val props = Array(count) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(count) { i -> MotionEvent.PointerCoords().apply { this.x = x + i * 120f; this.y = at; pressure = 1f; size = 1f } }
            return MotionEvent.obtain(down, down + t, action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        }
        // The pointer index goes into the action's index bits so POINTER_DOWN and POINTER_UP name
        // the second finger, index 1.
        val pointerIndex1 = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1, y, 0))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or pointerIndex1, 2, y, 10))
        // Five moves 16 ms apart cover dy in equal fifths: for 200 px, y grows by 40 each step up
        // to y + 200.
        for (step in 1..5) view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 2, y + dy * step / 5, 10L + step * 16))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or pointerIndex1, 2, y + dy, 120))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1, y + dy, 130))
        app.settle()
    }
}
