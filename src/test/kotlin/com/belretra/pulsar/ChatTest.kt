/*
 * Tests the CHAT tab: room creation and invite codes; joining by code, link, SMS and QR; messages
 * over the mesh and over a relay client pointed at the test server; rooms coming back after a
 * relaunch; and the burn, codebook, ephemeral, honeypot, burn-after-views and auto-purge features.
 * Two helpers plug into Robolectric. ScannedCamera records the last camera that set a preview
 * callback, so the QR test can hand it a frame, and Contacts answers phone-data queries with two
 * fixed rows. outgoing() finds this phone's own message by its text so delivery ticks can be
 * checked.
 */
package com.belretra.pulsar

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Color
import android.hardware.Camera
import android.net.Uri
import android.provider.ContactsContract
import com.belretra.pulsar.core.ContactFormat
import com.belretra.pulsar.core.DeliveryReceipt
import com.belretra.pulsar.core.Direction
import com.belretra.pulsar.core.InviteCodes
import com.belretra.pulsar.core.InviteLink
import com.belretra.pulsar.crypto.LeakWatermarkCodec
import com.belretra.pulsar.crypto.SignatureVerifier
import com.belretra.pulsar.crypto.TacticalCodebook
import com.belretra.pulsar.i18n.AppLanguage
import com.belretra.pulsar.mesh.PeerWire
import com.belretra.pulsar.net.GlobalRelayClient
import com.belretra.pulsar.ui.QrInvite
import com.belretra.pulsar.net.RelayProSettings
import com.belretra.pulsar.core.GlobalRelayState
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera

/** The CHAT tab from MainActivity: rooms, invites, messages over the mesh and over the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp", shadows = [ChatTest.ScannedCamera::class])
class ChatTest : VaultPhones() {
    /** The camera shadow, remembering the camera whose preview is read so the test can hand it a frame. */
    @Implements(Camera::class)
    class ScannedCamera : ShadowCamera() {
        @Implementation
        override fun setPreviewCallback(cb: Camera.PreviewCallback?) {
            super.setPreviewCallback(cb)
            // Set on every setPreviewCallback, so last points at the camera the scanner most
            // recently started reading.
            last = this
        }
        /**
         * Used by the QR test to size its NV21 frame to the preview.
         */
        val previewSize: Camera.Size get() = getParameters().previewSize
        /**
         * Kept in a companion because Robolectric creates the shadow; the QR test clears it before
         * scanning so an earlier camera is not used.
         */
        companion object { var last: ScannedCamera? = null }
    }

    /** Contacts with phone numbers, as the contacts provider answers the phone-data query. */
    class Contacts : ContentProvider() {
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection!!).apply {
                // Values are matched to the projection's columns by position, so the query needs
                // four columns in the order name, number, type, then one left null. Selection and
                // args are ignored, so every query gets both rows and any search filtering happens
                // in the app.
                addRow(arrayOf("김철수", "010-1234-5678", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null))
                addRow(arrayOf("이영희", "010-9876-5432", ContactsContract.CommonDataKinds.Phone.TYPE_HOME, null))
            }
        /**
         * Read-only provider: inserts and types return null, and deletes and updates change
         * nothing.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * single throws on zero or on several matches, so each test's sent texts must be unique.
     */
    private fun AppDriver.outgoing(text: String) = viewModel.state.value.messages.single { it.text == text && it.direction == Direction.OUT }

    @Test
    fun aRoomsCodeJoinsASecondPhoneAndMessagesGoBothWaysOverTheMesh() {
        vault().click("＋ 새 대화방")
        val code = app.viewModel.state.value.inviteCode
        // The code is the failure message, so a weak code shows up in the output.
        assertTrue(code, InviteCodes.isStrong(code))
        assertTrue(app.texts().toString(), app.shows("초대 코드 $code"))
        assertTrue(app.showsPart("https://") && app.showsImage("초대 QR"))

        // joinedPhone joins a second phone to the room with the code, through the test server.
        val other = app.joinedPhone(code, server).also { phones += it }
        // The 10-second burn timer is chosen before sending; the last check of this test depends
        // on it.
        app.click("10초").type("메시지 입력", "브라보, 들리나").click("전송")
        app.waitUntil { other.state.value.messages.any { it.text == "브라보, 들리나" && it.direction == Direction.IN } }
        // The tick advances once the peer reports that it decrypted the message.
        app.waitUntil { app.outgoing("브라보, 들리나").delivery.startsWith(DeliveryReceipt.State.PEER_DECRYPTED.icon) }
        assertTrue(app.showsPart("상대 복호화 완료"))

        other.updateDraft("잘 들린다")
        other.sendMessage()
        app.waitUntil { app.shows("잘 들린다") }
        // The text came with its sender's watermark, which names that device and is not shown.
        val source = SignatureVerifier.fingerprint(other.signer.publicKey).replace(" ", "").take(8).chunked(4).joinToString("·")
        assertTrue(app.texts().toString(), app.showsPart("받은 글 출처 $source"))

        // The 10-second burn timer (wall-clock time) removes the sent message.
        val sentAt = app.outgoing("브라보, 들리나").createdMillis
        // Waits until 11 s after creation, one second past the timer, to leave room for the
        // removal.
        app.waitUntil(1_000) { System.currentTimeMillis() > sentAt + 11_000 }
        assertFalse(app.shows("브라보, 들리나"))
    }

    @Test
    fun withNoMeshPeerAMessageGoesOverTheRelayStandInAndTheTicksAdvance() {
        vault().click("＋ 새 대화방")
        val code = app.viewModel.state.value.inviteCode
        // The other phone here is the project's relay client and wire format alone.
        val inbox = LinkedBlockingQueue<ByteArray>()
        // A relay client on the test server, listening on the room's code, stands as the other
        // end; each packet it receives goes into inbox.
        val phone = GlobalRelayClient(ctx).apply {
            applySettings(RelayProSettings(relayBaseUrl = server.baseUrl()))
            listener = object : GlobalRelayClient.Listener {
                override fun onState(state: GlobalRelayState) = Unit
                override fun onPacket(bytes: ByteArray, topic: String) { inbox.add(bytes) }
                override fun onLog(line: String) = Unit
            }
            setCodes(listOf(code))
            start()
        }
        // Sends only once this phone's relay stream is ready.
        app.waitUntil(300) { app.viewModel.state.value.globalRelay.streamReady }

        app.type("메시지 입력", "릴레이로 간다").click("전송")
        // Waits up to 15 s; !! fails the test if nothing came.
        val wire = inbox.poll(15, TimeUnit.SECONDS)!!
        // The packet decodes with the room code, and strip takes off the leak watermark so the
        // plain text can be compared.
        assertEquals("릴레이로 간다", LeakWatermarkCodec().strip(PeerWire.decodeChat(wire, code)!!.text))
        app.waitUntil { app.outgoing("릴레이로 간다").delivery.startsWith(DeliveryReceipt.State.RELAY_ACCEPTED.icon) }

        // The receipt carries wireHash of the exact bytes received, so the sender can match it to
        // its message.
        phone.publish(code, PeerWire.encodeReceipt(code, DeliveryReceipt.wireHash(wire))!!, true)
        phone.publish(code, PeerWire.encodeChat(code, "브라보", "릴레이 수신 확인")!!, true)
        app.waitUntil { app.shows("릴레이 수신 확인") && app.outgoing("릴레이로 간다").delivery.startsWith("✓") }
        assertEquals(1, app.viewModel.state.value.deliveryPeer)
        phone.stop()
    }

    @Test
    fun theInviteGoesBySmsToAContactFoundInTheContacts() {
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The Contacts provider is registered under the contacts authority, so the app's contact
        // search reads its rows.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        vault().click("＋ 새 대화방")
        val code = app.viewModel.state.value.inviteCode
        assertTrue(app.shows(InviteLink.CUSTOM_SCHEME_FALLBACK + code))
        app.click("✉ 문자로 초대")
        app.type("연락처 검색", "철수")
        assertFalse(app.showsPart("이영희"))
        // The row label is built from the contact's name, the number as ContactFormat.pretty
        // formats it, and the number type.
        app.click("김철수 · ${ContactFormat.pretty("010-1234-5678")} 휴대전화")

        val sms = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        // The SMS target holds the number's digits only, without separators.
        assertEquals("smsto:01012345678", sms.dataString)
        assertEquals(InviteLink.smsTextFor(code), sms.getStringExtra("sms_body"))
        // The text sent joins a second phone to the room.
        phones += app.joinedPhone(sms.getStringExtra("sms_body")!!, null)
    }

    @Test
    fun roomsAndTheirMessagesComeBackAfterARelaunchAndThePin() {
        vault().click("＋ 새 대화방").type("메시지 입력", "첫 방의 글").click("전송")
        app.click("＋ 새 대화방").type("메시지 입력", "둘째 방의 글").click("전송")
        // app is replaced by a fresh launch that passes the splash and enters the PIN, and its
        // view model is added to phones.
        app = AppDriver.launch(compose).passSplash().click("1420.4 MHz").keys("135790").also { phones += it.viewModel }
        assertEquals(2, app.viewModel.state.value.rooms.size)
        // Sent messages are gathered across all rooms from messagesByRoom.
        val sent = app.viewModel.messagesByRoom.values.flatten().filter { it.direction == Direction.OUT }
        assertEquals(setOf("첫 방의 글", "둘째 방의 글"), sent.map { it.text }.toSet())
        assertTrue(app.shows("둘째 방의 글"))
    }

    @Test
    fun aQrSeenByTheCameraJoinsItsRoom() {
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA)
        // Cleared so that last can only be the camera this scan opens.
        ScannedCamera.last = null
        vault().click("⌗ QR 스캔")
        val camera = ScannedCamera.last!!
        val size = camera.previewSize
        // The invite's QR as the camera sees it, in the middle of an NV21 frame (luminance plane first).
        val code = InviteCodes.generate()
        // The QR takes three quarters of the shorter preview side, leaving a white margin around
        // it.
        val qr = QrInvite.bitmap(code, minOf(size.width, size.height) * 3 / 4)!!
        val left = (size.width - qr.width) / 2
        val top = (size.height - qr.height) / 2
        // NV21 is width×height luminance bytes followed by half as many chroma bytes: 640×480
        // would give 307,200 + 153,600 = 460,800. Filling with 128 leaves the chroma neutral.
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width) {
            // Outside the QR, c is -1, that is 0xFFFFFFFF, opaque white.
            val c = if (x - left in 0 until qr.width && y - top in 0 until qr.height) qr.getPixel(x - left, y - top) else -1
            // Luminance is the mean of R, G and B; toByte wraps values over 127 to negative bytes,
            // which is the same bit pattern as the unsigned value.
            frame[y * size.width + x] = ((Color.red(c) + Color.green(c) + Color.blue(c)) / 3).toByte()
        }
        camera.invokePreviewCallback(frame)
        app.waitUntil { app.shows("초대 코드 $code") }
        assertEquals(code, app.viewModel.state.value.inviteCode)
    }

    @Test
    fun burningARoomClearsItsMessagesAndTheRelayStopsListeningForItsCode() {
        vault().click("＋ 새 대화방")
        app.type("메시지 입력", "곧 지울 메시지").click("전송")
        assertTrue(app.shows("곧 지울 메시지"))
        // The relay listens on at least one topic while the room exists.
        assertTrue(app.viewModel.relay.topicCount() > 0)
        app.click("🔥 대화 소각")
        assertFalse(app.shows("곧 지울 메시지"))
        assertEquals(0, app.viewModel.relay.topicCount())
    }

    @Test
    fun aCodebookCodeGoesAsTwoBytesAndThePeerReadsItsSentenceInItsLanguage() {
        val other = roomWithPeer()
        val code = TacticalCodebook.entry("A2")!!
        val before = AppLanguage.current
        try {
            // English is picked in the codebook, then entry A2 is sent; its label is its id and
            // token.
            app.click("📖 코드북").click(AppLanguage.EN.nativeName).click("#A2  ${code.token()}")
            app.waitUntil { other.state.value.messages.any { it.codebookId == "A2" } }
            assertEquals(code.sentence(AppLanguage.EN), other.state.value.messages.single { it.codebookId == "A2" }.text)
            val s = app.viewModel.state.value
            assertEquals(1, s.codebookSent)
            // The bytes saved are those savingsBytes reports for A2.
            assertEquals(TacticalCodebook.savingsBytes("A2"), s.codebookSavedBytes)
            assertTrue(app.shows(code.sentence(AppLanguage.EN)))
            // The scheduled reply: B1 answers A2.
            app.waitUntil { app.viewModel.state.value.messages.any { it.direction == Direction.IN && it.codebookId == "B1" } }
        } finally {
            // The language is global, so the one in use before is put back even when an assertion
            // fails.
            AppLanguage.select(before)
        }
    }

    @Test
    fun anEphemeralRoomsMessagesAreGoneAfterItCloses() {
        vault().click("⏳ 휘발 방")
        // The id is kept before closing, because the room is gone afterwards.
        val roomId = app.viewModel.state.value.v7EphemeralRoomId
        app.type("메시지 입력", "흔적 없이").click("전송")
        assertEquals(1, app.viewModel.state.value.v7EphemeralMessages)
        assertTrue(app.shows("흔적 없이"))
        app.click("⏳ 닫고 지우기")
        assertFalse(app.shows("흔적 없이"))
        assertTrue(app.viewModel.state.value.rooms.none { it.id == roomId })
        assertTrue(app.viewModel.messagesByRoom[roomId].isNullOrEmpty())
        // The last event reports that one message body was removed.
        assertTrue(app.viewModel.state.value.lastEvent.contains("본문 1개 회수"))
    }

    @Test
    fun aHoneypotRoomShowsOnlyDummiesAndCountsEachOpen() {
        vault().click("🍯 미끼 방")
        val honeypot = app.viewModel.state.value.v7HoneypotRoomId
        // The first open already counts as one view.
        assertTrue(app.texts().toString(), app.showsPart("미끼 방 · 문서 5건(전부 더미) · 실제 키 없음 · 열람 1회"))
        app.click("＋ 새 대화방")
        app.viewModel.selectRoom(honeypot)
        app.settle()
        // Leaving for a new room and selecting the honeypot again counts a second open.
        assertEquals(2, app.viewModel.state.value.v7HoneypotOpens)
        assertTrue(app.showsPart("열람 2회"))
    }

    @Test
    fun aBurnAfterViewsNoteShowsItsTextForItsViewsThenIsGone() {
        vault().click("＋ 새 대화방").type("메시지 입력", "0600 경로 B").click("👁 3회 열람 소각")
        repeat(3) { i ->
            app.click("👁 열람")
            assertTrue(app.shows("0600 경로 B"))
            // With i = 0, 1, 2 the remaining views go 2, 1, 0.
            assertEquals(2 - i, app.viewModel.state.value.burnView.remainingViews)
        }
        assertTrue(app.viewModel.state.value.burnView.burned)
        assertTrue(app.showsPart("소각됨"))
        // Once burned, opening again gives empty text.
        assertEquals("", app.viewModel.openBurnAfterViews().text)
    }

    @Test
    fun anUnansweredMessageIsPurgedAfterTheSetMinutesWhileAnAnsweredOneStays() {
        val other = roomWithPeer()
        // Sets the purge window to one minute.
        app.click("1분")
        other.updateDraft("첫째")
        other.sendMessage()
        app.waitUntil { app.shows("첫째") }
        // This reply answers the first message, so only the second stays unanswered.
        app.type("메시지 입력", "응").click("전송")
        other.updateDraft("둘째")
        other.sendMessage()
        app.waitUntil { app.shows("둘째") }
        // The window is a minute of wall-clock time.
        app.waitUntil(4_000) { !app.shows("둘째") }
        assertTrue(app.shows("첫째"))
        assertEquals(1, app.viewModel.state.value.v7AutoPurgePurged)
    }

    @Test
    fun aShortOrForeignCodeIsRefusedAndAnInviteLinkJoinsItsRoomAfterThePin() {
        val code = InviteCodes.generate()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("pulsar://invite/$code"))
        vault(AppDriver.launch(compose, intent = link))
        assertEquals(code, app.viewModel.state.value.inviteCode)
        assertTrue(app.shows("초대 코드 $code"))

        // A short code is refused, and the room count below stays at 1.
        app.type("초대 코드 또는 링크", "PU-7K3M").click("참여")
        assertTrue(app.texts().toString(), app.showsPart("초대 코드 거절"))
        assertEquals(1, app.viewModel.state.value.rooms.size)
        // A rotation recreates the activity with the same intent: the link is not handed over again.
        app.controller.recreate()
        app.settle()
        // pendingInvite is empty, so the recreated activity did not start a second join.
        assertEquals("", app.viewModel.state.value.pendingInvite)
    }
}
