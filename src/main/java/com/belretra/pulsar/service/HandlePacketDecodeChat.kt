package com.belretra.pulsar.service

import com.belretra.pulsar.mesh.PeerWire

/**
 * Bound reference to the two-argument PeerWire.decodeChat; null when the frame does not open.
 */
internal class HandlePacketDecodeChat(private val receiver: PeerWire) : (ByteArray, String) -> PeerWire.Chat? {
    override fun invoke(
        p1: ByteArray,
        p2: String,
    ): PeerWire.Chat? = receiver.decodeChat(p1, p2)
}
