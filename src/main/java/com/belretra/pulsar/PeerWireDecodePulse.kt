package com.belretra.pulsar

import com.belretra.pulsar.mesh.PeerWire

/** `PeerWire.decodePulse` 에 대한 바운드 메서드 참조. */
internal class PeerWireDecodePulse(private val receiver: PeerWire) : (ByteArray) -> PeerWire.Pulse? {
    /**
     * Any exception from decodePulse reaches the caller unchanged.
     */
    override fun invoke(p1: ByteArray): PeerWire.Pulse? = receiver.decodePulse(p1)
}
