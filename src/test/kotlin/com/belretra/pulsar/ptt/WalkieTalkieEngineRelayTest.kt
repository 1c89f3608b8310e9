package com.belretra.pulsar.ptt

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.belretra.pulsar.mesh.PeerWire
import com.belretra.pulsar.net.GlobalRelayClient
import com.belretra.pulsar.net.RelayProSettings
import com.belretra.pulsar.service.BackgroundPttListener
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Microphone -> WalkieTalkieEngine blocks -> BackgroundPttListener -> GlobalRelayClient POST on a local https relay. */
@RunWith(RobolectricTestRunner::class)
class WalkieTalkieEngineRelayTest {
    private val posts = LinkedBlockingQueue<String>()
    private var server: HttpsServer? = null
    private val certDir = kotlin.io.path.createTempDirectory("relay").toFile()
    private val defaultSsl = HttpsURLConnection.getDefaultSSLSocketFactory()

    @After
    fun tearDown() {
        ShadowAudioRecord.clearSource()
        server?.stop(0)
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSsl)
        certDir.deleteRecursively()
    }

    @Test
    fun talkingPublishesAdpcmVoiceBlocksThatDecodeBackToTheMicrophoneTone() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val relay = GlobalRelayClient(app)
        relay.applySettings(RelayProSettings(relayBaseUrl = "https://localhost:${startRelay()}"))

        // 40 frames (800 ms) of a 440 Hz tone, then the microphone goes quiet.
        val tone = ByteArray(40 * 320).also { pcm ->
            for (i in 0 until pcm.size / 2) {
                val v = (6000 * sin(2 * Math.PI * 440 * i / 8000.0)).toInt()
                pcm[2 * i] = v.toByte(); pcm[2 * i + 1] = (v shr 8).toByte()
            }
        }
        var cursor = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                val n = minOf(sizeInBytes, tone.size - cursor)
                tone.copyInto(audioData, offsetInBytes, cursor, cursor + n)
                cursor += n
                return n
            }
        })

        val engine = WalkieTalkieEngine(app)
        engine.setListener(BackgroundPttListener("PU-7K3M", relay))
        assertTrue(engine.startTalking(true))
        val until = System.currentTimeMillis() + 5_000
        while (cursor < tone.size && System.currentTimeMillis() < until) Thread.sleep(10)
        engine.stopTalking()
        engine.release()

        // 32 frames make block 0; the last 8 frames go out as the final block 1.
        val blocks = List(2) {
            val body = posts.poll(10, TimeUnit.SECONDS)
            assertNotNull("relay got no POST", body)
            PeerWire.decodeVoiceBlock(Base64.decode(body, Base64.DEFAULT), "PU-7K3M")!!
        }.sortedBy { it.sequence }
        assertEquals(listOf(0 to false, 1 to true), blocks.map { it.sequence to it.final })
        val first = ImaAdpcm.decode(blocks[0].adpcm)
        assertEquals(32 * 320, first.size)
        assertEquals(8 * 320, ImaAdpcm.decode(blocks[1].adpcm).size)
        assertTrue(correlation(first, tone.copyOf(first.size)) > 0.9)
    }

    /** A relay on this machine: https with a throwaway localhost certificate the test trusts. */
    private fun startRelay(): Int {
        val store = File(certDir, "relay.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "relay", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "1",
            "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "changeit",
        ).redirectErrorStream(true).start().waitFor()
        assertEquals(0, made)
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
            null,
        )
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        val s = HttpsServer.create(InetSocketAddress("localhost", 0), 0)
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.createContext("/") { exchange ->
            if (exchange.requestMethod == "POST") posts.add(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val reply = """{"id":"m${posts.size}"}""".toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        s.start()
        server = s
        return s.address.port
    }

    private fun correlation(a: ByteArray, b: ByteArray): Double {
        var ab = 0.0; var aa = 0.0; var bb = 0.0
        for (i in 0 until a.size / 2) {
            val x = ((a[2 * i].toInt() and 0xFF) or (a[2 * i + 1].toInt() shl 8)).toShort().toDouble()
            val y = ((b[2 * i].toInt() and 0xFF) or (b[2 * i + 1].toInt() shl 8)).toShort().toDouble()
            ab += x * y; aa += x * x; bb += y * y
        }
        return ab / sqrt(aa * bb)
    }
}
