/*
 * Adapts a PeerWire into a plain function from bytes to a decoded voice, or null, through
 * decodeVoice.
 */
package com.belretra.pulsar

import com.belretra.pulsar.mesh.PeerWire

private class PeerWireDecodeVoice(
    private val peerWire: PeerWire,
) : (ByteArray) -> PeerWire.Voice? {
    override fun invoke(bytes: ByteArray): PeerWire.Voice? = peerWire.decodeVoice(bytes)
}
