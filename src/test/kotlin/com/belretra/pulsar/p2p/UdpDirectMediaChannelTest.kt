/*
 * Sends a three-chunk video frame over loopback UDP between two UdpDirectMediaChannels and checks
 * that the receiver's callback gets it whole. The two channels are given room codes that differ in
 * case and hyphen.
 */
package com.belretra.pulsar.p2p

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class UdpDirectMediaChannelTest {

    @Test
    fun frameLargerThanOneChunkArrivesWhole() {
        val received = LinkedBlockingQueue<Pair<UdpMediaCodec.Kind, ByteArray>>()
        val sender = UdpDirectMediaChannel("AB-12CD", { _, _ -> })
        val receiver = UdpDirectMediaChannel("ab12cd", { kind, body -> received += kind to body })
        try {
            assertTrue(sender.open() && receiver.open())
            assertTrue(sender.punch(listOf(IcePathManager.Candidate("127.0.0.1", receiver.localPort, false)), intervalMs = 50L))

            // CHUNK_BYTES * 2 + 500 fills two chunks and leaves a third of 500 bytes.
            val frame = ByteArray(UdpMediaCodec.CHUNK_BYTES * 2 + 500) { (it * 7).toByte() }   // 3 chunks
            assertTrue(sender.sendMedia(UdpMediaCodec.Kind.VIDEO, frame) > 0)

            // poll waits up to 5 s on the queue that the receiver's callback fills.
            val (kind, body) = received.poll(5, TimeUnit.SECONDS) ?: error("no frame arrived")
            assertEquals(UdpMediaCodec.Kind.VIDEO, kind)
            assertArrayEquals(frame, body)
        } finally {
            sender.close()
            receiver.close()
        }
    }
}
