/*
 * Adapts PeerWire's two-argument policy decoding, which takes bytes plus a string, into a function
 * returning an optional PolicySync.
 */
package com.belretra.pulsar

import com.belretra.pulsar.mesh.PeerWire

internal class PeerWireDecodePolicyWithSender(private val receiver: PeerWire) : (ByteArray, String) -> PeerWire.PolicySync? {
    override fun invoke(p1: ByteArray, p2: String): PeerWire.PolicySync? = receiver.decodePolicy(p1, p2)
}
