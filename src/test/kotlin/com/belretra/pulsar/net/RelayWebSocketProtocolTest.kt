/*
 * Encodes three WebSocket frames and reads them back in order from one stream: a masked client
 * text frame with a 16-bit length, an unmasked 70 000-byte binary frame, and an empty ping. The
 * opcodes follow RFC 6455: 1 is text, 2 binary and 9 ping.
 */
package com.belretra.pulsar.net

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream

class RelayWebSocketProtocolTest {

    @Test
    fun framesRoundTripThroughEncodeAndRead() {
        val mask = byteArrayOf(0x11, 0x22, 0x33, 0x44)
        val text = "{\"event\":\"message\",\"message\":\"" + "가".repeat(100) + "\"}"
        // Each 가 is 3 UTF-8 bytes, so the payload is over 300 bytes, past 125. That needs the 126
        // marker and a 2-byte length.
        val client = RelayWebSocketProtocol.textMessage(text, mask)          // 300+ bytes: 16-bit length
        assertEquals(0x81, client[0].toInt() and 0xFF)                        // FIN + text
        assertEquals(0x80 or 126, client[1].toInt() and 0xFF)                 // mask bit set
        // The header is 2 bytes, plus 2 length bytes, plus 4 mask bytes, so the payload starts at
        // 8; once masked, it must differ from the plain text.
        assertFalse(client.copyOfRange(8, client.size).contentEquals(text.toByteArray()))
        // 70 000 is over 65 535, so this frame needs the 64-bit length form; a null mask leaves it
        // unmasked.
        val server = RelayWebSocketProtocol.encodeFrame(2, ByteArray(70_000) { (it % 251).toByte() }, null)
        val ping = RelayWebSocketProtocol.encodeFrame(9, ByteArray(0), null)

        val input = ByteArrayInputStream(client + server + ping)
        val first = RelayWebSocketProtocol.readFrame(input)!!
        assertTrue(first.fin)
        assertEquals(1, first.opcode)
        assertEquals(text, String(first.payload, Charsets.UTF_8))
        val second = RelayWebSocketProtocol.readFrame(input)!!
        assertEquals(2, second.opcode)
        assertArrayEquals(ByteArray(70_000) { (it % 251).toByte() }, second.payload)
        val third = RelayWebSocketProtocol.readFrame(input)!!
        assertEquals(9, third.opcode)
        assertEquals(0, third.payload.size)
        // An exhausted stream gives null, not an exception.
        assertNull(RelayWebSocketProtocol.readFrame(input))
    }
}
