package com.belretra.pulsar.mesh

import android.os.Looper
import com.belretra.pulsar.core.LinkMode
import com.belretra.pulsar.core.PowerMode
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeshTransportManagerTest {

    /**
     * Lost and disconnect events remove entries, so the maps hold only current endpoints; payloads
     * keep their arrival order.
     */
    private class Recorder : MeshTransportManager.Listener {
        val found = mutableMapOf<String, String>()
        val connected = mutableMapOf<String, String>()
        val payloads = mutableListOf<Pair<String, ByteArray>>()
        override fun onLog(message: String) = Unit
        override fun onEndpointFound(endpointId: String, endpointName: String) { found[endpointId] = endpointName }
        override fun onEndpointLost(endpointId: String) { found.remove(endpointId) }
        override fun onConnected(endpointId: String, endpointName: String) { connected[endpointId] = endpointName }
        override fun onDisconnected(endpointId: String) { connected.remove(endpointId) }
        override fun onPayload(endpointId: String, bytes: ByteArray) { payloads += endpointId to bytes }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun twoManagersFindEachOtherConnectAndExchangePayloads() {
        val context = RuntimeEnvironment.getApplication()
        val alpha = MeshTransportManager(context).apply { listener = Recorder() }
        val bravo = MeshTransportManager(context).apply { listener = Recorder() }
        val a = alpha.listener as Recorder
        val b = bravo.listener as Recorder

        alpha.start(LinkMode.WIFI_DIRECT, PowerMode.STANDARD, "Alpha")
        bravo.start(LinkMode.WIFI_DIRECT, PowerMode.STANDARD, "Bravo")
        idle()
        // single() fails if Alpha found anything other than exactly one endpoint.
        val (bravoId, bravoName) = a.found.entries.single().toPair()
        // The name Alpha finds is Bravo's advertiseId, not the "Bravo" passed to start.
        assertEquals(bravo.identity.current().advertiseId, bravoName)
        val alphaId = b.found.keys.single()

        // Only Alpha requests the connection, yet both sides reach onConnected, so the managers
        // accept without further calls from the test.
        alpha.connect(bravoId, bravoName)
        idle()
        // Each side is told the other's name, not its endpoint id.
        assertEquals(mapOf(bravoId to bravoName), a.connected)
        assertEquals(mapOf(alphaId to alpha.identity.current().callsign), b.connected)

        val hello = "안녕 bravo".toByteArray()
        // The reply holds 300 bytes, counting up and wrapping through negative values past 127.
        val reply = ByteArray(300) { it.toByte() }
        alpha.send(bravoId, hello)
        idle()
        bravo.send(alphaId, reply)
        idle()
        // Each side got exactly one payload, and it came from the other side's endpoint id.
        assertEquals(listOf(alphaId), b.payloads.map { it.first })
        assertArrayEquals(hello, b.payloads.single().second)
        assertEquals(listOf(bravoId), a.payloads.map { it.first })
        assertArrayEquals(reply, a.payloads.single().second)

        alpha.shutdown()
        bravo.shutdown()
        idle()
    }
}
