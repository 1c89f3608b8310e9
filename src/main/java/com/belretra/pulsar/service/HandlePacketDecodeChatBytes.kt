package com.belretra.pulsar.service

import com.belretra.pulsar.mesh.PeerWire

/**
 * Bytes-only decodeChat reference; it does not call the two-argument overload.
 */
internal class HandlePacketDecodeChatBytes(private val receiver: PeerWire) : (ByteArray) -> PeerWire.Chat? {
    override fun invoke(p1: ByteArray): PeerWire.Chat? = receiver.decodeChat(p1)
}
