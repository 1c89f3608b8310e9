package com.belretra.pulsar.service

import com.belretra.pulsar.mesh.PeerWire

/**
 * Bytes-only decodeVoice reference; it calls this overload.
 */
internal class VoiceDecoderBytes(private val receiver: PeerWire) : (ByteArray) -> PeerWire.Voice? {
    override fun invoke(p1: ByteArray): PeerWire.Voice? = receiver.decodeVoice(p1)
}
