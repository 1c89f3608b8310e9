package com.belretra.pulsar

import com.belretra.pulsar.mesh.PeerWire

/**
 * Two-argument form that forwards the room code to decodeChat.
 */
internal class PeerWireDecodeChatWithSender(
    private val peerWire: PeerWire,
) : (ByteArray, String) -> PeerWire.Chat? {
    override fun invoke(bytes: ByteArray, code: String): PeerWire.Chat? =
        peerWire.decodeChat(bytes, code)
}
