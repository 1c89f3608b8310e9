/*
 * Adapts a PeerWire into a plain function from bytes to a decoded voice block, or null, through
 * decodeVoiceBlock.
 */
package com.belretra.pulsar

import com.belretra.pulsar.mesh.PeerWire

private class PeerWireDecodeVoiceBlock(
    private val peerWire: PeerWire,
) : (ByteArray) -> PeerWire.VoiceBlock? {
    override fun invoke(bytes: ByteArray): PeerWire.VoiceBlock? = peerWire.decodeVoiceBlock(bytes)
}
