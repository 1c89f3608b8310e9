package com.belretra.pulsar.service

import com.belretra.pulsar.mesh.PeerWire
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to decodeVoiceBlock taking bytes and a string; arity 2 and this descriptor must
 * match that overload.
 */
internal class VoiceBlockDecoder(manager: PeerWire) :
    FunctionReferenceImpl(
        2,
        manager,
        PeerWire::class.java,
        "decodeVoiceBlock",
        "decodeVoiceBlock([BLjava/lang/String;)Lcom/belretra/pulsar/mesh/PeerWire\$VoiceBlock;",
        0,
    ),
    Function2<ByteArray, String, PeerWire.VoiceBlock> {
    override fun invoke(
        p1: ByteArray,
        p2: String,
    ): PeerWire.VoiceBlock = (receiver as PeerWire).decodeVoiceBlock(p1, p2)
}
