/*
 * Adapts a PeerWire's receipt decoding into a function from raw bytes to an optional Receipt.
 */
package com.belretra.pulsar

import com.belretra.pulsar.mesh.PeerWire

internal class PeerWireDecodeReceipt(private val receiver: PeerWire) : (ByteArray) -> PeerWire.Receipt? {
    override fun invoke(p1: ByteArray): PeerWire.Receipt? = receiver.decodeReceipt(p1)
}
