/*
 * Plays a 3-second buffer into UltrasonicAudioIo.listenForRoomCode through Robolectric's
 * ShadowAudioRecord and checks that the room code comes out. The buffer holds silence, an encoded
 * room code starting 400 ms in, and silence after it. The source hands the buffer out in order
 * until it runs dry.
 */
package com.belretra.pulsar.advanced

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class UltrasonicAudioIoTest {
    @After
    fun clearMicrophone() = ShadowAudioRecord.clearSource()

    @Test
    fun roomCodeIsHeardWhenItStartsWellAfterTheFirst60ms() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // listenForRoomCode is run with the microphone permission already granted.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 400 ms of silence, then the code, then silence: the microphone as listenForRoomCode reads it.
        val lead = UltrasonicKeyExchange.SAMPLE_RATE * 400 / 1000
        val code = UltrasonicKeyExchange.encodeRoomCode("PU-7K3M")
        val air = ShortArray(UltrasonicKeyExchange.SAMPLE_RATE * 3)
        // The encoded code must fit in the 2.6 s left after the lead, or copyInto throws.
        code.copyInto(air, lead)
        var cursor = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // Near the end this returns fewer shorts than asked, and once all 3 s are read it
                // returns 0.
                val n = minOf(sizeInShorts, air.size - cursor)
                air.copyInto(audioData, offsetInShorts, cursor, cursor + n)
                cursor += n
                return n
            }
        })

        val result = UltrasonicAudioIo.listenForRoomCode(app, seconds = 3)

        // If the payload is null, the detail text is printed as the failure message.
        assertNotNull(result.detail, result.payload)
        // The decoded code has no hyphen: PU-7K3M comes back as PU7K3M.
        assertEquals("PU7K3M", UltrasonicKeyExchange.decodeRoomCode(result.payload))
    }
}
