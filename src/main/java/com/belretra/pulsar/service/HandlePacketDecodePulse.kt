package com.belretra.pulsar.service

import com.belretra.pulsar.mesh.PeerWire

/**
 * Bound reference to the two-argument PeerWire.decodePulse; null when the frame does not open.
 */
internal class HandlePacketDecodePulse(private val receiver: PeerWire) : (ByteArray, String) -> PeerWire.Pulse? {
    /**
     * Forwards both arguments unchanged to the bound PeerWire.
     */
    override fun invoke(
        p1: ByteArray,
        p2: String,
    ): PeerWire.Pulse? = receiver.decodePulse(p1, p2)
}
