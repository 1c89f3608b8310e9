package com.belretra.pulsar.service

import com.belretra.pulsar.mesh.PeerWire

/**
 * Bound reference to the two-argument decodeVoice; null when the frame does not open.
 */
internal class VoiceDecoder(private val receiver: PeerWire) : (ByteArray, String) -> PeerWire.Voice? {
    override fun invoke(
        p1: ByteArray,
        p2: String,
    ): PeerWire.Voice? = receiver.decodeVoice(p1, p2)
}
