package com.belretra.pulsar

import com.belretra.pulsar.mesh.PeerWire

/**
 * Two-argument form that forwards the peer fingerprint hex to decodeCall.
 */
internal class PulsarViewModelIngestPeerWire33(
    private val peerWire: PeerWire,
) : Function2<ByteArray, String, PeerWire.Call?> {
    override fun invoke(bytes: ByteArray, peerFingerprintHex: String): PeerWire.Call? =
        peerWire.decodeCall(bytes, peerFingerprintHex)
}
