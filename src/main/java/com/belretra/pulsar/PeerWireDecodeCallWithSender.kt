package com.belretra.pulsar

import com.belretra.pulsar.mesh.PeerWire

/**
 * Two-argument form that forwards the room code to decodeCall.
 */
internal class PeerWireDecodeCallWithSender(
    private val peerWire: PeerWire,
) : (ByteArray, String) -> PeerWire.Call? {
    override fun invoke(bytes: ByteArray, code: String): PeerWire.Call? =
        peerWire.decodeCall(bytes, code)
}
