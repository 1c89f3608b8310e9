package com.belretra.pulsar.service

import com.belretra.pulsar.mesh.PeerWire
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to the two-argument decodeVoice; arity and descriptor must agree.
 */
internal class VoiceDecoder(manager: PeerWire) :
    FunctionReferenceImpl(
        2,
        manager,
        PeerWire::class.java,
        "decodeVoice",
        "decodeVoice([BLjava/lang/String;)Lcom/belretra/pulsar/mesh/PeerWire\$Voice;",
        0,
    ),
    Function2<ByteArray, String, PeerWire.Voice> {
    override fun invoke(
        p1: ByteArray,
        p2: String,
    ): PeerWire.Voice = (receiver as PeerWire).decodeVoice(p1, p2)
}
