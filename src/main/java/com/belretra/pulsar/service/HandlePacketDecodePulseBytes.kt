package com.belretra.pulsar.service

import com.belretra.pulsar.mesh.PeerWire

/**
 * Bytes-only decodePulse reference; it selects this overload by its signature.
 */
internal class HandlePacketDecodePulseBytes(private val receiver: PeerWire) : (ByteArray) -> PeerWire.Pulse? {
    override fun invoke(p1: ByteArray): PeerWire.Pulse? = receiver.decodePulse(p1)
}
