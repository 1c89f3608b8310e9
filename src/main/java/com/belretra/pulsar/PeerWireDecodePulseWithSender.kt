package com.belretra.pulsar

import com.belretra.pulsar.mesh.PeerWire

/**
 * Two-argument form that forwards the room code to decodePulse.
 */
internal class PeerWireDecodePulseWithSender(
    private val peerWire: PeerWire,
) : (ByteArray, String) -> PeerWire.Pulse? {
    override fun invoke(bytes: ByteArray, code: String): PeerWire.Pulse? =
        peerWire.decodePulse(bytes, code)
}
