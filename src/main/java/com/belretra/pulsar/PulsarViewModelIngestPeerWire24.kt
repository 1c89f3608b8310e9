package com.belretra.pulsar

import com.belretra.pulsar.mesh.PeerWire

/**
 * Two-argument form that forwards the peer fingerprint hex to decodeFileChunk.
 */
internal class PulsarViewModelIngestPeerWire24(
    private val peerWire: PeerWire,
) : Function2<ByteArray, String, PeerWire.FileChunk?> {
    override fun invoke(bytes: ByteArray, peerFingerprintHex: String): PeerWire.FileChunk? =
        peerWire.decodeFileChunk(bytes, peerFingerprintHex)
}
