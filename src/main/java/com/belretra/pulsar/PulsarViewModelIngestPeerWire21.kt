package com.belretra.pulsar

import com.belretra.pulsar.mesh.PeerWire

/**
 * Two-argument form that forwards the peer fingerprint hex to decodeVoiceBlock.
 */
internal class PulsarViewModelIngestPeerWire21(
    private val peerWire: PeerWire,
) : Function2<ByteArray, String, PeerWire.VoiceBlock?> {
    override fun invoke(bytes: ByteArray, peerFingerprintHex: String): PeerWire.VoiceBlock? =
        peerWire.decodeVoiceBlock(bytes, peerFingerprintHex)
}
