package com.belretra.pulsar

import com.belretra.pulsar.core.Direction
import com.belretra.pulsar.ghost.SecurityProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The room policy sheet from the room's badge: presets, plain-language policies, the seal and the peer's key. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class RoomPolicyTest : VaultPhones() {
    private val roomId get() = app.viewModel.state.value.activeRoomId

    private fun PulsarViewModel.says(text: String) {
        updateDraft(text)
        sendMessage()
        this@RoomPolicyTest.app.let { driver -> driver.waitUntil { driver.shows(text) } }
    }

    @Test
    fun aPresetFromTheSheetChangesTheBadgeAndThePeersPolicyButNotADowngrade() {
        val other = roomWithPeer()
        app.click("바꾸기 ›").click("🙈 Private")
        app.waitUntil { other.state.value.policyFor(roomId).profile == SecurityProfile.PRIVATE }
        assertEquals(SecurityProfile.PRIVATE, app.viewModel.state.value.policyFor(roomId).profile)
        assertTrue(app.viewModel.state.value.policyIntegrity.startsWith("정책 봉인 · 🙈 Private"))

        app.click("바꾸기 ›").click("🛡️ Standard")
        app.waitUntil { other.state.value.messages.any { it.text.startsWith("🛡️ 상대 정책 거절 · 다운그레이드") } }
        assertEquals(SecurityProfile.PRIVATE, other.state.value.policyFor(roomId).profile)
    }

    @Test
    fun aPlainLanguagePolicyIsPreviewedAppliedAndSealedAndAnUnreadableOneSaysWhy() {
        vault().click("＋ 새 대화방").click("바꾸기 ›")
        app.type("예: 캡처 막고 30초 뒤 자동 삭제", "캡처 막고 30초 뒤 자동 삭제")
        assertTrue(app.texts().toString(), app.showsPart("🚫 캡처 차단"))
        app.click("이 정책 바로 적용")
        assertTrue(app.viewModel.state.value.policyFor(roomId).restrictScreenCapture)
        assertEquals(30, app.viewModel.state.value.burnSeconds)
        assertTrue(app.texts().toString(), app.showsPart("정책 서명 검증 OK"))

        app.type("캡처 막고 30초 뒤 자동 삭제", "qwerty zxcv")
        assertTrue(app.showsPart("뜻을 알아보지 못해"))
    }

    @Test
    fun aKeywordAfterAWordEndingInAnIsNotReadAsNegated() {
        vault().click("＋ 새 대화방").click("바꾸기 ›")
        // The word before the keyword ends in "안 " (고보안), but it is no "안 …" (not) that negates it.
        app.type("예: 캡처 막고 30초 뒤 자동 삭제", "고보안 지문 확인").click("이 정책 바로 적용")
        assertTrue(app.texts().toString(), app.shows("이 방: 🔐 High Assurance"))
    }

    @Test
    fun confirmingTheFingerprintClearsAKeyChangeAndTheNextMessageReachesTheNewDevice() {
        val other = roomWithPeer()
        other.says("첫 번째 기기")
        // The first device is gone; the same code comes back from another device with another signing key (in mesh
        // range: over the relay it would also read the first device's handshake of the last 30 s).
        other.relay.stop()
        other.transport.shutdown()
        val swapped = app.joinedPhone(app.viewModel.state.value.inviteCode, null, name = "swapped").also { phones += it }
        swapped.says("바뀐 기기")
        assertTrue(app.viewModel.state.value.keyChange.changed)

        app.click("바꾸기 ›").click("🔐 High Assurance").click("바꾸기 ›")
        assertTrue(app.shows("키가 바뀌었습니다 · 재확인 전에는 전송이 잠깁니다"))
        app.viewModel.updateDraft("잠겨 있나")
        app.viewModel.sendMessage()
        app.settle()
        assertTrue(app.viewModel.state.value.messages.none { it.direction == Direction.OUT })

        app.click("확인")
        assertFalse(app.viewModel.state.value.keyChange.changed)
        // A new pair session with the new device: the next message is sealed for it, not for the old one.
        val code = app.viewModel.state.value.inviteCode
        app.waitUntil(300) { app.viewModel.pmsg2.session(code)?.tag.let { it != null && it == swapped.pmsg2.session(code)?.tag } }
        app.viewModel.sendMessage()
        app.settle()
        assertTrue(app.viewModel.state.value.messages.any { it.text == "잠겨 있나" && it.direction == Direction.OUT })
        app.waitUntil { swapped.state.value.messages.any { it.text == "잠겨 있나" } }
    }

    @Test
    fun leavingAGhostRoomWipesItsMessagesWhileAStandardRoomKeepsThem() {
        vault().click("＋ 새 대화방")
        val ghost = app.viewModel.state.value.activeRoom!!
        app.viewModel.says("나가면 사라질 말")
        app.click("바꾸기 ›").click("👻 Ghost")
        app.click("＋ 새 대화방")
        val standard = app.viewModel.state.value.activeRoom!!
        app.viewModel.says("남을 말")

        app.click(ghost.displayName)
        assertFalse(app.showsPart("나가면 사라질 말"))
        assertTrue(app.viewModel.archive.load()[ghost.id].isNullOrEmpty())
        app.click(standard.displayName)
        assertTrue(app.shows("남을 말"))
    }
}
