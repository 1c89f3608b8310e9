package com.belretra.pulsar

import com.belretra.pulsar.mesh.PeerWire

/**
 * Two-argument form that forwards the peer fingerprint hex to decodeVoice.
 */
private class PulsarViewModelIngestPeerWire30(
    private val peerWire: PeerWire,
) : Function2<ByteArray, String, PeerWire.Voice?> {
    override fun invoke(bytes: ByteArray, peerFingerprintHex: String): PeerWire.Voice? =
        peerWire.decodeVoice(bytes, peerFingerprintHex)
}
