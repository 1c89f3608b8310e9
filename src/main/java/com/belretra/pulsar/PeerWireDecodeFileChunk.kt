/*
 * Adapts a PeerWire into a plain function from bytes to a decoded file chunk, or null, through
 * decodeFileChunk.
 */
package com.belretra.pulsar

import com.belretra.pulsar.mesh.PeerWire

private class PeerWireDecodeFileChunk(
    private val peerWire: PeerWire,
) : (ByteArray) -> PeerWire.FileChunk? {
    override fun invoke(bytes: ByteArray): PeerWire.FileChunk? = peerWire.decodeFileChunk(bytes)
}
