package com.belretra.pulsar

import com.belretra.pulsar.mesh.PeerWire

/**
 * Two-argument form that forwards the room code to decodeFileChunk.
 */
internal class PeerWireDecodeFileChunkWithSender(
    private val peerWire: PeerWire,
) : (ByteArray, String) -> PeerWire.FileChunk? {
    override fun invoke(bytes: ByteArray, code: String): PeerWire.FileChunk? =
        peerWire.decodeFileChunk(bytes, code)
}
