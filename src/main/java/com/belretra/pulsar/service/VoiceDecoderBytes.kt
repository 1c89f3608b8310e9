package com.belretra.pulsar.service

import com.belretra.pulsar.mesh.PeerWire
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bytes-only decodeVoice reference; the descriptor must name this overload.
 */
internal class VoiceDecoderBytes(manager: PeerWire) :
    FunctionReferenceImpl(
        1,
        manager,
        PeerWire::class.java,
        "decodeVoice",
        "decodeVoice([B)Lcom/belretra/pulsar/mesh/PeerWire\$Voice;",
        0,
    ),
    Function1<ByteArray, PeerWire.Voice> {
    override fun invoke(p1: ByteArray): PeerWire.Voice = (receiver as PeerWire).decodeVoice(p1)
}
