package com.belretra.pulsar.service

import com.belretra.pulsar.mesh.PeerWire

/**
 * Bytes-only overload of decodeCall, bound to one PeerWire; it calls this overload rather than
 * the two-argument one.
 */
internal class HandlePacketDecodeCallBytes(private val receiver: PeerWire) : (ByteArray) -> PeerWire.Call? {
    override fun invoke(p1: ByteArray): PeerWire.Call? = receiver.decodeCall(p1)
}
