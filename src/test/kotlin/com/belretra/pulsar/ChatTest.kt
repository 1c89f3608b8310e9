package com.belretra.pulsar

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.belretra.pulsar.core.DeliveryReceipt
import com.belretra.pulsar.core.Direction
import com.belretra.pulsar.core.InviteCodes
import com.belretra.pulsar.mesh.PeerWire
import com.belretra.pulsar.net.GlobalRelayClient
import com.belretra.pulsar.net.RelayProSettings
import com.belretra.pulsar.data.MeshRepository
import com.belretra.pulsar.core.GlobalRelayState
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.StandInServer

/** The CHAT tab from MainActivity: rooms, invites, messages over the mesh and over the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class ChatTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val defaultSsl = HttpsURLConnection.getDefaultSSLSocketFactory()
    private lateinit var server: StandInServer
    /** Phones whose mesh and relay this test started; the in-process Nearby registry outlives a test. */
    private val phones = mutableListOf<PulsarViewModel>()
    private var app: AppDriver? = null

    /** A second phone in this JVM: the app's own PulsarViewModel over storage of its own. */
    private class OtherPhone(base: Context) : Application() {
        init { attachBaseContext(base) }
        override fun getApplicationContext(): Context = this
        override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("other-$name", mode)
    }

    @Before
    fun pointTheRelayAtTheStandIn() {
        server = StandInServer.start(0).also { it.trustInThisJvm() }
        MeshRepository(ctx).proRelay = RelayProSettings(relayBaseUrl = server.baseUrl())
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @After
    fun stop() {
        phones.forEach { it.relay.stop(); it.transport.shutdown() }
        // Their last state posts run here: Compose's UI dispatcher must not be left with work the next test never runs.
        app?.settle(1_000)
        server.close()
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSsl)
    }

    private fun openVault(app: AppDriver): AppDriver {
        app.passSplash().click("1420.4 MHz").keys("135790").keys("135790")
        return app.click("1420.4 MHz").keys("135790").also { phones += it.viewModel; this.app = it }
    }

    private fun AppDriver.outgoing(text: String) = viewModel.state.value.messages.single { it.text == text && it.direction == Direction.OUT }

    @Test
    fun aRoomsCodeJoinsASecondPhoneAndMessagesGoBothWaysOverTheMesh() {
        val app = openVault(AppDriver.launch(compose)).click("＋ 새 대화방")
        val code = app.viewModel.state.value.inviteCode
        assertTrue(code, InviteCodes.isStrong(code))
        assertTrue(app.texts().toString(), app.shows("초대 코드 $code"))
        assertTrue(app.showsPart("https://") && app.showsImage("초대 QR"))

        val otherPhone = OtherPhone(ctx).also { MeshRepository(it).proRelay = RelayProSettings(relayBaseUrl = server.baseUrl()) }
        val other = PulsarViewModel(otherPhone).also { phones += it }
        other.startLinksBody()
        assertTrue(other.joinRoom(code))
        // The side that asked is told the other's advertised id, the other side the asker's callsign.
        val otherNames = other.transport.identity.current().let { setOf(it.advertiseId, it.callsign) }
        app.waitUntil { app.viewModel.state.value.links.any { it.name in otherNames } && other.state.value.links.isNotEmpty() }

        app.click("10초").type("메시지 입력", "브라보, 들리나").click("전송")
        app.waitUntil { other.state.value.messages.any { it.text == "브라보, 들리나" && it.direction == Direction.IN } }
        app.waitUntil { app.outgoing("브라보, 들리나").delivery.startsWith(DeliveryReceipt.State.PEER_DECRYPTED.icon) }
        assertTrue(app.showsPart("상대 복호화 완료"))

        other.updateDraft("잘 들린다")
        other.sendMessage()
        app.waitUntil { app.shows("잘 들린다") }

        // The 10-second burn timer (wall-clock time) removes the sent message.
        val sentAt = app.outgoing("브라보, 들리나").createdMillis
        app.waitUntil(1_000) { System.currentTimeMillis() > sentAt + 11_000 }
        assertFalse(app.shows("브라보, 들리나"))
    }

    @Test
    fun withNoMeshPeerAMessageGoesOverTheRelayStandInAndTheTicksAdvance() {
        val app = openVault(AppDriver.launch(compose)).click("＋ 새 대화방")
        val code = app.viewModel.state.value.inviteCode
        // The other phone here is the project's relay client and wire format alone.
        val inbox = LinkedBlockingQueue<ByteArray>()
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
        app.waitUntil(300) { app.viewModel.state.value.globalRelay.streamReady }

        app.type("메시지 입력", "릴레이로 간다").click("전송")
        val wire = inbox.poll(15, TimeUnit.SECONDS)!!
        assertEquals("릴레이로 간다", PeerWire.decodeChat(wire, code)!!.text)
        app.waitUntil { app.outgoing("릴레이로 간다").delivery.startsWith(DeliveryReceipt.State.RELAY_ACCEPTED.icon) }

        phone.publish(code, PeerWire.encodeReceipt(code, DeliveryReceipt.wireHash(wire))!!, true)
        phone.publish(code, PeerWire.encodeChat(code, "브라보", "릴레이 수신 확인")!!, true)
        app.waitUntil { app.shows("릴레이 수신 확인") && app.outgoing("릴레이로 간다").delivery.startsWith("✓") }
        assertEquals(1, app.viewModel.state.value.deliveryPeer)
        phone.stop()
    }

    @Test
    fun aShortOrForeignCodeIsRefusedAndAnInviteLinkJoinsItsRoomAfterThePin() {
        val code = InviteCodes.generate()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("pulsar://invite/$code"))
        val app = openVault(AppDriver.launch(compose, intent = link))
        assertEquals(code, app.viewModel.state.value.inviteCode)
        assertTrue(app.shows("초대 코드 $code"))

        app.type("초대 코드 또는 링크", "PU-7K3M").click("참여")
        assertTrue(app.texts().toString(), app.showsPart("초대 코드 거절"))
        assertEquals(1, app.viewModel.state.value.rooms.size)
    }
}
