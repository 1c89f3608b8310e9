package com.belretra.pulsar.service

import com.belretra.pulsar.mesh.PeerWire

/**
 * Bound reference to the two-argument PeerWire.decodeCall; null when the frame does not open.
 */
internal class HandlePacketDecodeCall(private val receiver: PeerWire) : (ByteArray, String) -> PeerWire.Call? {
    /**
     * The receiver is always the PeerWire passed to the constructor.
     */
    override fun invoke(
        p1: ByteArray,
        p2: String,
    ): PeerWire.Call? = receiver.decodeCall(p1, p2)
}
