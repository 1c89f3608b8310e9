/*
 * Adapts a PeerWire into a plain function from bytes to a decoded chat, or null, through
 * decodeChat.
 */
package com.belretra.pulsar

import com.belretra.pulsar.mesh.PeerWire

private class PeerWireDecodeChat(
    private val peerWire: PeerWire,
) : (ByteArray) -> PeerWire.Chat? {
    override fun invoke(bytes: ByteArray): PeerWire.Chat? = peerWire.decodeChat(bytes)
}
