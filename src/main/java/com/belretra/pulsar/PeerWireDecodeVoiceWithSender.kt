package com.belretra.pulsar

import com.belretra.pulsar.mesh.PeerWire

/**
 * Two-argument form that forwards the room code to decodeVoice.
 */
private class PeerWireDecodeVoiceWithSender(
    private val peerWire: PeerWire,
) : (ByteArray, String) -> PeerWire.Voice? {
    override fun invoke(bytes: ByteArray, code: String): PeerWire.Voice? =
        peerWire.decodeVoice(bytes, code)
}
