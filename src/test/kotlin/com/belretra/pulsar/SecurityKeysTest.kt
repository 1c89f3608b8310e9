/*
 * Exercises the SECURITY tab's keys section by clicking its buttons and checking the status lines
 * against the ViewModel state: identity rotation, passport signing, portable identity cards, group
 * epochs, Shamir shares, channel binding and relay settings. Two tests join a peer and check that
 * cover packets or chaff frames actually reach it. The last walks each lab row and requires a
 * fresh line for each button.
 */
package com.belretra.pulsar

import com.belretra.pulsar.mesh.MeshTransportManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer

/** The SECURITY tab's keys section from MainActivity: identity, keys, traffic cover, relay settings and the lab rows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h4000dp")
class SecurityKeysTest : VaultPhones() {
    /**
     * Read anew on each use, so it always reflects the latest state.
     */
    private val state get() = app.viewModel.state.value

    private fun securityTab(): AppDriver = vault().click("보안")

    @Test
    fun rotatingTheIdentityChangesTheShownId() {
        securityTab()
        val before = state.identity.code
        assertTrue(app.showsPart("유령 ID $before"))
        app.click("ID 회전")
        assertNotEquals(before, state.identity.code)
        assertTrue(app.showsPart("유령 ID ${state.identity.code}"))
    }

    @Test
    fun aPassportSignedHereVerifiesAndAChangedOneFails() {
        securityTab().click("여권 발급").click("여권 검증")
        assertTrue(app.texts().toString(), app.showsPart("서명 일치 · 지문 ${state.signatureFingerprint}"))
        app.click("변조 여권")
        assertTrue(app.showsPart("변조 여권 거부 · SIGNATURE_MISMATCH"))
        assertEquals(1, state.passport.rejects)
    }

    @Test
    fun aPortableIdentityExportedAndImportedKeepsItsFingerprint() {
        securityTab().click("카드 내보내기")
        val card = state.portableIdentity.card
        val fingerprint = state.portableIdentity.fingerprint
        app.type("신원 카드 JSON", card).click("카드 가져오기")
        assertTrue(app.texts().toString(), app.showsPart("가져옴 · ${state.identity.callsign} · 지문 $fingerprint"))
        // type locates the field by its current text, the card just imported; reversing the
        // fingerprint inside the card makes the import fail with CARD_FINGERPRINT_MISMATCH.
        app.type(card, card.replace(fingerprint, fingerprint.reversed())).click("카드 가져오기")
        assertTrue(app.showsPart("거부 · CARD_FINGERPRINT_MISMATCH"))
    }

    @Test
    fun excludingAGroupMemberTurnsTheEpochAndTheKey() {
        securityTab().click("항목 봉인")
        val key = state.mlsKeyFingerprint
        assertTrue(app.showsPart("에포크 1 · 키 $key"))
        // Removing a member moves the epoch from 1 to 2 and derives a new key fingerprint.
        app.click("✕ 노드-A")
        assertEquals(2, state.mlsEpoch)
        assertNotEquals(key, state.mlsKeyFingerprint)
        assertTrue(app.showsPart("에포크 2 · 키 ${state.mlsKeyFingerprint} · 제외 노드-A@1"))
        assertTrue(app.showsPart("제외자 열람 불가"))
        // The item sealed under the old epoch no longer opens with the new key.
        assertEquals(1, state.spaceFails)
    }

    @Test
    fun shamirWithTheThresholdRestoresTheSecretAndOneShareFewerFails() {
        securityTab().click("조각 만들기")
        val shares = state.shamirShares
        assertEquals(5, shares.size)
        // Shares 1 and 3 of five are below the threshold of three, so the restore fails; adding
        // share 5 reaches it.
        app.click(shares[0]).click(shares[2]).click("비밀 복원")
        assertTrue(app.showsPart("2/3조각 · 복원 실패"))
        app.click(shares[4]).click("비밀 복원")
        assertTrue(app.texts().toString(), app.showsPart("3조각 · 복원 성공"))
    }

    @Test
    fun coverTrafficOnSendsCoverPacketsToAConnectedPeer() {
        val other = roomWithPeer()
        var heard = 0
        // The peer's listener is wrapped by delegation: each payload is counted and then handed
        // on, so the peer keeps handling traffic as before.
        val inner = other.transport.listener!!
        other.transport.listener = object : MeshTransportManager.Listener by inner {
            override fun onPayload(endpointId: String, bytes: ByteArray) {
                heard++
                inner.onPayload(endpointId, bytes)
            }
        }
        app.click("보안").click("위장 트래픽 켜기")
        app.waitUntil { heard > 0 }
        assertTrue(state.coverPacketsSent >= 1)
        assertTrue(app.showsPart("위장 ${state.coverPacketsSent}개"))
        app.click("위장 트래픽 끄기")
    }

    @Test
    fun chaffFramesReachThePeerAndAreCountedThere() {
        val other = roomWithPeer()
        app.click("보안").click("채프 켜기")
        // Chaff is counted on the receiving phone, so the wait reads the peer's own state.
        app.waitUntil { other.state.value.v7ChaffReceived > 0 }
        assertTrue(app.showsPart("채프 송신 ${state.v7ChaffSent}"))
        app.click("채프 끄기")
    }

    @Test
    fun channelsBoundToTheRoomFailOnceTheGroupEpochTurns() {
        vault().click("＋ 새 대화방").click("보안").click("채널 결속")
        assertEquals(4, state.binding.matches)
        // Adding a member turns the group epoch to 2 while the channels were bound at 1, so the
        // check reports EPOCH_MISMATCH.
        app.click("멤버 추가").click("채널 점검")
        assertTrue(app.texts().toString(), app.showsPart("EPOCH_MISMATCH · 키 에포크 1 ≠ 2"))
    }

    @Test
    fun aRelayBaseThatIsNotHttpsIsRefusedAndAValidOneIsUsedByTheRelayClient() {
        securityTab()
        val before = app.viewModel.relay.relayBaseUrl()
        // The field is found by its current text, the stored base URL; a plain http address is
        // refused and the relay client keeps its old base.
        app.type(state.proRelay.relayBaseUrl, "http://127.0.0.1:9").click("릴레이 저장")
        assertTrue(app.showsPart("릴레이 주소 거부"))
        assertEquals(before, app.viewModel.relay.relayBaseUrl())
        // Port 0 lets the system choose a free port; use closes the server when the block ends.
        StandInServer.start(0).use { second ->
            app.type("http://127.0.0.1:9", second.baseUrl()).click("릴레이 저장")
            assertEquals(second.baseUrl(), app.viewModel.relay.relayBaseUrl())
            assertEquals(second.baseUrl(), state.proRelay.relayBaseUrl)
        }
    }

    @Test
    fun eachLabRowsButtonsChangeItsLine() {
        securityTab()
        val rows = listOf(
            "창구 키 계산" to "기록 🌌", "5% 무장" to "깊은 잠 ", "상수 시간 비교" to "엔클레이브 일치 OK", "SOS 모스" to "기록 🧭 SOS",
            "리듬 등록" to "리듬 등록 완료", "사슬 4개" to "인과 사슬 4개", "2패킷 비교" to "다형 ", "옆방" to "방 지문 거부",
            "위장 ON" to "그림자 위장 ON", "3채널 분해" to "3채널 ", "BT ON" to "자기 속삭임 거부",
        )
        // Each pair is a button and the start of the line it should produce; a matching line that
        // was already shown before the click does not count.
        rows.forEach { (button, line) ->
            val before = app.texts()
            app.click(button)
            assertTrue("$button: ${app.texts()}", app.texts().any { it.startsWith(line) && it !in before })
        }
    }
}
