package com.belretra.pulsar.service

import com.belretra.pulsar.mesh.PeerWire

/**
 * Bytes-only decodeVoiceBlock reference; it calls the one-argument overload.
 */
internal class VoiceBlockDecoderBytes(private val receiver: PeerWire) : (ByteArray) -> PeerWire.VoiceBlock? {
    override fun invoke(p1: ByteArray): PeerWire.VoiceBlock? = receiver.decodeVoiceBlock(p1)
}
