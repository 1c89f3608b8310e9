package com.belretra.pulsar.service

import com.belretra.pulsar.mesh.PeerWire

/**
 * Bound reference to decodeVoiceBlock taking bytes and a string; null when the frame does not
 * open.
 */
internal class VoiceBlockDecoder(private val receiver: PeerWire) : (ByteArray, String) -> PeerWire.VoiceBlock? {
    override fun invoke(
        p1: ByteArray,
        p2: String,
    ): PeerWire.VoiceBlock? = receiver.decodeVoiceBlock(p1, p2)
}
