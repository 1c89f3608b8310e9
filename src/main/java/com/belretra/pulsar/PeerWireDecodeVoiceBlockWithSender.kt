package com.belretra.pulsar

import com.belretra.pulsar.mesh.PeerWire

/**
 * Two-argument form that forwards the room code to decodeVoiceBlock.
 */
internal class PeerWireDecodeVoiceBlockWithSender(
    private val peerWire: PeerWire,
) : (ByteArray, String) -> PeerWire.VoiceBlock? {
    override fun invoke(bytes: ByteArray, code: String): PeerWire.VoiceBlock? =
        peerWire.decodeVoiceBlock(bytes, code)
}
