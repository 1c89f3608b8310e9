package com.belretra.pulsar.service

import com.belretra.pulsar.mesh.PeerWire
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bytes-only decodeVoiceBlock reference; the descriptor must name the one-argument overload.
 */
internal class VoiceBlockDecoderBytes(manager: PeerWire) :
    FunctionReferenceImpl(
        1,
        manager,
        PeerWire::class.java,
        "decodeVoiceBlock",
        "decodeVoiceBlock([B)Lcom/belretra/pulsar/mesh/PeerWire\$VoiceBlock;",
        0,
    ),
    Function1<ByteArray, PeerWire.VoiceBlock> {
    override fun invoke(p1: ByteArray): PeerWire.VoiceBlock = (receiver as PeerWire).decodeVoiceBlock(p1)
}
