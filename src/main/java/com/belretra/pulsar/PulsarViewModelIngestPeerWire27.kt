package com.belretra.pulsar

import com.belretra.pulsar.mesh.PeerWire

/**
 * Two-argument form that forwards the peer fingerprint hex to decodeChat.
 */
internal class PulsarViewModelIngestPeerWire27(
    private val peerWire: PeerWire,
) : Function2<ByteArray, String, PeerWire.Chat?> {
    override fun invoke(bytes: ByteArray, peerFingerprintHex: String): PeerWire.Chat? =
        peerWire.decodeChat(bytes, peerFingerprintHex)
}
