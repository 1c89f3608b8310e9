/*
 * Adapts a PeerWire into a plain function from bytes to a decoded call, or null, through
 * decodeCall.
 */
package com.belretra.pulsar

import com.belretra.pulsar.mesh.PeerWire

private class PeerWireDecodeCall(
    private val peerWire: PeerWire,
) : (ByteArray) -> PeerWire.Call? {
    override fun invoke(bytes: ByteArray): PeerWire.Call? = peerWire.decodeCall(bytes)
}
