package com.belretra.pulsar.service

import com.belretra.pulsar.mesh.PeerWire
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bytes-only decodePulse reference; the descriptor selects this overload by name and signature.
 */
internal class HandlePacketDecodePulseBytes(manager: PeerWire) :
    FunctionReferenceImpl(
        1,
        manager,
        PeerWire::class.java,
        "decodePulse",
        "decodePulse([B)Lcom/belretra/pulsar/mesh/PeerWire\$Pulse;",
        0,
    ),
    Function1<ByteArray, PeerWire.Pulse> {
    override fun invoke(p1: ByteArray): PeerWire.Pulse = (receiver as PeerWire).decodePulse(p1)
}
