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
import com.belretra.pulsar.net.NtfyJson
import com.belretra.pulsar.net.RelayProSettings
import com.belretra.pulsar.net.RelayProtocol
import com.belretra.pulsar.service.BackgroundPttListener
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.StandInServer

/** Microphone -> WalkieTalkieEngine blocks -> BackgroundPttListener -> GlobalRelayClient POST on the stand-in relay. */
@RunWith(RobolectricTestRunner::class)
class WalkieTalkieEngineRelayTest {
    /**
     * This is saved before the server below runs trustInThisJvm; tearDown sets it back for later
     * tests.
     */
    private val defaultSsl = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val server = StandInServer.start(0).also { it.trustInThisJvm() }

    @After
    fun tearDown() {
        // The shadow microphone source is static, so it is cleared before the next test.
        ShadowAudioRecord.clearSource()
        server.close()
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSsl)
    }

    @Test
    fun talkingPublishesAdpcmVoiceBlocksThatDecodeBackToTheMicrophoneTone() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The active network is marked as having internet access before the relay client is used.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val relay = GlobalRelayClient(app)
        relay.applySettings(RelayProSettings(relayBaseUrl = server.baseUrl()))

        // 40 frames (800 ms) of a 440 Hz tone, then the microphone goes quiet.
        val tone = ByteArray(40 * 320).also { pcm ->
            for (i in 0 until pcm.size / 2) {
                // The tone has amplitude 6000 of 32767. The 6400 samples are 160 per 320-byte
                // frame, so each frame is 20 ms at 8 kHz, and each sample is stored low byte
                // first.
                val v = (6000 * sin(2 * Math.PI * 440 * i / 8000.0)).toInt()
                pcm[2 * i] = v.toByte(); pcm[2 * i + 1] = (v shr 8).toByte()
            }
        }
        // cursor also marks progress for the wait loop below, which ends once all tone bytes are
        // read.
        var cursor = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Once the tone is used up, this returns 0: the quiet microphone.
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
        // This waits until the source has handed out all 12 800 bytes, or for 5 s at most.
        while (cursor < tone.size && System.currentTimeMillis() < until) Thread.sleep(10)
        // Stopping after the last read sends the remaining 8 frames, which the assertions below
        // expect as the final block.
        engine.stopTalking()
        engine.release()

        // 32 frames make block 0; the last 8 frames go out as the final block 1.
        val blocks = posted("PU-7K3M", 2).map { PeerWire.decodeVoiceBlock(Base64.decode(it, Base64.DEFAULT), "PU-7K3M")!! }
            .sortedBy { it.sequence }
        // The blocks are sorted by sequence, so the feed's order is not relied on.
        assertEquals(listOf(0 to false, 1 to true), blocks.map { it.sequence to it.final })
        val first = ImaAdpcm.decode(blocks[0].adpcm)
        // 32 frames * 320 bytes = 10 240 PCM bytes, and 8 * 320 = 2 560.
        assertEquals(32 * 320, first.size)
        assertEquals(8 * 320, ImaAdpcm.decode(blocks[1].adpcm).size)
        // The tone is cut to the first block's length, so both arrays cover the same 32 frames.
        assertTrue(correlation(first, tone.copyOf(first.size)) > 0.9)
    }

    /** The message bodies the stand-in holds for [code]'s topics, polled until [count] are there (10 s at most). */
    private fun posted(code: String, count: Int): List<String> {
        // topicsFor is given the current time, so this is the topic list for the moment of
        // polling.
        val topics = RelayProtocol.topicsFor(code, System.currentTimeMillis()).joinToString(",")
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            // In the ntfy feed format, poll=1 returns the held messages at once, and since=all
            // includes all of them.
            val conn = URL("${server.baseUrl()}/$topics/json?poll=1&since=all").openConnection() as HttpsURLConnection
            // Each line is one JSON object; lines NtfyJson can't parse, or that have no message,
            // are dropped.
            val bodies = conn.inputStream.bufferedReader().readLines().mapNotNull { NtfyJson.parse(it)?.message }
            // On timeout, the assertEquals fails with both counts instead of looping forever.
            if (bodies.size >= count || System.currentTimeMillis() > until) return bodies.also { assertEquals(count, it.size) }
            Thread.sleep(50)
        }
    }

    /**
     * Zero-lag normalized correlation of two PCM16LE arrays: 1.0 for the same shape, whatever the
     * gain.
     */
    private fun correlation(a: ByteArray, b: ByteArray): Double {
        var ab = 0.0; var aa = 0.0; var bb = 0.0
        for (i in 0 until a.size / 2) {
            // toShort() makes the 16-bit sample signed before the arithmetic.
            val x = ((a[2 * i].toInt() and 0xFF) or (a[2 * i + 1].toInt() shl 8)).toShort().toDouble()
            val y = ((b[2 * i].toInt() and 0xFF) or (b[2 * i + 1].toInt() shl 8)).toShort().toDouble()
            ab += x * y; aa += x * x; bb += y * y
        }
        // If either array is all zero, this is NaN, which fails the > 0.9 check.
        return ab / sqrt(aa * bb)
    }
}
