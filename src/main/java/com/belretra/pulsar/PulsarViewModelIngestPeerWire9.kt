package com.belretra.pulsar

import com.belretra.pulsar.mesh.PeerWire

/**
 * Two-argument form that forwards the peer fingerprint hex to decodePulse.
 */
internal class PulsarViewModelIngestPeerWire9(
    private val peerWire: PeerWire,
) : Function2<ByteArray, String, PeerWire.Pulse?> {
    override fun invoke(bytes: ByteArray, peerFingerprintHex: String): PeerWire.Pulse? =
        peerWire.decodePulse(bytes, peerFingerprintHex)
}
