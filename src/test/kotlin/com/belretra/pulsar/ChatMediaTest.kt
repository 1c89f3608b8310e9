/*
 * Tests voice notes, file picks and transfers, saving, refusals, time capsules and text hidden in
 * a photo through the UI, with a second phone from roomWithPeer on the receiving side. pickFile
 * stands in for the system picker: it registers a content URI with the shadow resolver, clicks the
 * button and answers the GET_CONTENT activity with that URI. received() reads the other phone's
 * newest incoming message, and most tests wait until it carries the field under test.
 */
package com.belretra.pulsar

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.ExifInterface
import android.net.Uri
import com.belretra.pulsar.core.Direction
import com.belretra.pulsar.core.FileTransferManager
import com.belretra.pulsar.core.Message
import com.belretra.pulsar.mesh.MeshTransportManager
import com.belretra.pulsar.mesh.PeerWire
import java.io.ByteArrayInputStream
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioTrack

/** Voice notes and files in the chat, from MainActivity to a second phone. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class ChatMediaTest : VaultPhones() {
    /**
     * Returns null until an incoming message exists, and state is read again on each call.
     */
    private fun PulsarViewModel.received(): Message? = state.value.messages.lastOrNull { it.direction == Direction.IN }

    /** Picks [bytes] as [name] through the system picker that [button] opens. */
    private fun pickFile(name: String, bytes: ByteArray, button: String = "📎 파일") {
        // Each name gets its own URI, so a later pick does not get the bytes of an earlier one.
        val uri = Uri.parse("content://picked.files/$name")
        // The supplier makes a new stream each time the URI is opened, so the file can be read
        // more than once.
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        app.click(button)
        // The button must start an activity for a result; its intent is checked to be GET_CONTENT
        // and then answered with the registered URI.
        val picker = shadowOf(app.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        // Lets the app read the picked stream before the caller goes on.
        app.settle()
    }

    @Test
    fun aRecordedVoiceNoteReachesThePeerAndPlaysBackAsLongAsItWasSpoken() {
        val other = roomWithPeer()
        val speech = speakIntoTheMicrophone()
        // The record button is held with a 2_000 hold and until the whole speech has been read,
        // which gives the two-second note shown below.
        app.hold("🎙 음성", 2_000, until = { speech.spoken })
        app.waitUntil { other.received()?.voiceNote != null }
        assertTrue(app.showsPart("▶ 재생 · 0:02"))

        var played = 0
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played += data.size }
        other.toggleVoicePlayback(other.received()!!.id)
        app.waitUntil { played >= speech.tone.size && !other.state.value.voicePlayback.playing }
        // Exact equality means playback wrote the tone's bytes once, with nothing lost and nothing
        // repeated.
        assertEquals(speech.tone.size, played)
    }

    @Test
    fun aRecordingSlidToTheSideIsCancelledAndSendsNothing() {
        vault().click("＋ 새 대화방")
        val speech = speakIntoTheMicrophone()
        // Drags 120 dp to the left, converted to pixels by screen density, before the release.
        app.hold("🎙 음성", 2_000, dragX = -120 * app.activity.resources.displayMetrics.density, until = { speech.spoken })
        app.settle(1_000)
        assertTrue(app.viewModel.state.value.messages.none { it.voiceNote != null })
        assertFalse(app.viewModel.state.value.voiceNoteDraft.recording)
    }

    @Test
    fun aPickedJpegArrivesWholeWithoutItsExif() {
        val other = roomWithPeer()
        val photo = File(ctx.cacheDir, "photo.jpg")
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Adds a camera make tag and a GPS latitude tag, and the next line reads the make back to
        // show the source file really holds EXIF.
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_MAKE, "SpyCam"); setAttribute(ExifInterface.TAG_GPS_LATITUDE, "37/1,33/1,0/1"); saveAttributes() }
        assertEquals("SpyCam", ExifInterface(photo.path).getAttribute(ExifInterface.TAG_MAKE))

        pickFile("photo.jpg", photo.readBytes())
        app.waitUntil { other.received()?.attachment != null }
        val sent = app.viewModel.state.value.messages.single { it.attachment != null }.attachment!!
        val got = other.received()!!.attachment!!
        assertEquals("photo.jpg", got.fileName)
        // The same SHA-256 on both sides shows the bytes the sender kept arrived whole.
        assertEquals(FileTransferManager.sha256Hex(sent.bytes), FileTransferManager.sha256Hex(got.bytes))
        val copy = File(ctx.cacheDir, "received.jpg").apply { writeBytes(got.bytes) }
        // The received bytes are written to a file so ExifInterface can read them; a missing make
        // tag shows the EXIF was removed before sending.
        assertNull(ExifInterface(copy.path).getAttribute(ExifInterface.TAG_MAKE))
        assertTrue(app.showsImage("photo.jpg"))
    }

    @Test
    fun aChunkLostOnTheWayIsSentAgainAndTheTransferCompletes() {
        // Without the relay the file can only go over the mesh, so dropping a mesh payload really
        // loses the chunk.
        val other = roomWithPeer(relay = false)
        val code = app.viewModel.state.value.inviteCode
        // The link to the second phone loses the first copy of chunk 2.
        val link = other.transport.listener!!
        var dropped = 0
        other.transport.listener = object : MeshTransportManager.Listener by link {
            override fun onPayload(endpointId: String, bytes: ByteArray) {
                // Delegates everything to the real listener except the first payload that decodes
                // as chunk 2 with the room code; payloads that don't decode give null through ?.
                // and are passed on.
                if (dropped == 0 && PeerWire.decodeFileChunk(bytes, code)?.chunk?.chunkIndex == 2) dropped++ else link.onPayload(endpointId, bytes)
            }
        }
        // A seeded Random gives the same bytes on every run.
        val file = Random(7).nextBytes(9_000)
        pickFile("notes.bin", file)
        app.waitUntil { dropped == 1 }
        // Right after the drop the file is incomplete, so the other phone has no attachment yet.
        assertNull(other.received()?.attachment)
        // Gives the sender time to send the missing chunk again.
        app.settle(4_000)
        app.waitUntil { other.received()?.attachment != null }
        assertArrayEquals(file, other.received()!!.attachment!!.bytes)
        app.waitUntil { app.showsPart("📎 전송 완료") }
    }

    @Test
    fun aTimeCapsuleOpensOnlyAfterItsTime() {
        val other = roomWithPeer()
        app.type("메시지 입력", "열 시간이 되면 읽어").click("⌛ 10초")
        // ?: 0 treats a missing message as not yet a capsule.
        app.waitUntil { other.received()?.unlockAtMillis ?: 0 > 0 }
        val capsule = other.received()!!
        other.openTimeCapsule(capsule.id)
        // Opened before its time, the capsule shows only its sealed label, and the attempt is
        // counted.
        assertEquals("⌛ 타임캡슐 · 봉인", other.received()!!.text)
        assertEquals(1, other.state.value.v7Capsules)
        // The unlock time is wall-clock time, so the test waits on the real clock.
        app.waitUntil(1_000) { System.currentTimeMillis() >= capsule.unlockAtMillis }
        other.openTimeCapsule(capsule.id)
        assertEquals("⌛ 열 시간이 되면 읽어", other.received()!!.text)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aTextHiddenInAPhotoReachesThePeerWithThePhoto() {
        val other = roomWithPeer()
        val photo = java.io.ByteArrayOutputStream().also {
            // A solid-colour 64×48 PNG, kept in memory, is the cover photo.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF336699.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // The typed draft is the text that ends up hidden in the photo, as the assertion below
        // checks.
        app.type("메시지 입력", "집결지는 북문")
        pickFile("sky.png", photo, button = "🖼 사진에 숨기기")
        app.waitUntil { other.received()?.attachment != null }
        assertTrue(other.received()!!.text, other.received()!!.text.endsWith("🖼 숨은 글 · 집결지는 북문"))
        assertEquals(1, app.viewModel.state.value.v7StegoCount)
    }

    @Test
    fun anAttachmentIsSavedWhereTheUserChooses() {
        // A room without a peer is enough, because the attachment is saved from this phone's own
        // message.
        vault().click("＋ 새 대화방")
        val file = Random(3).nextBytes(2_500)
        pickFile("report.pdf", file)
        val target = Uri.parse("content://documents/report.pdf")
        val written = java.io.ByteArrayOutputStream()
        // Captures what the app writes to the chosen document.
        shadowOf(ctx.contentResolver).registerOutputStream(target, written)
        app.waitUntil { app.shows("💾 저장") }.click("💾 저장")
        val create = shadowOf(app.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        // The suggested title is the attachment's file name.
        assertEquals("report.pdf", create.getStringExtra(Intent.EXTRA_TITLE))
        shadowOf(app.activity).receiveResult(create, Activity.RESULT_OK, Intent().setData(target))
        app.settle()
        // The saved bytes equal the picked bytes exactly.
        assertArrayEquals(file, written.toByteArray())
    }

    @Test
    fun anEmptyOrOversizeFileIsRefused() {
        vault().click("＋ 새 대화방")
        pickFile("empty.txt", ByteArray(0))
        app.waitUntil { app.showsPart("📎 보낼 수 없는 파일 · empty.txt") }
        // One byte over MAX_FILE_BYTES is the smallest oversize case.
        pickFile("big.bin", ByteArray(FileTransferManager.MAX_FILE_BYTES + 1))
        app.waitUntil { app.showsPart("📎 보낼 수 없는 파일 · big.bin") }
        assertTrue(app.viewModel.state.value.messages.none { it.attachment != null })
    }
}
