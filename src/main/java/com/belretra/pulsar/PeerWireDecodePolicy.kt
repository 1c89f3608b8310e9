/*
 * Adapts a PeerWire's policy decoding into a function from raw bytes to an optional PolicySync.
 */
package com.belretra.pulsar

import com.belretra.pulsar.mesh.PeerWire

internal class PeerWireDecodePolicy(private val receiver: PeerWire) : (ByteArray) -> PeerWire.PolicySync? {
    override fun invoke(p1: ByteArray): PeerWire.PolicySync? = receiver.decodePolicy(p1)
}
