package com.belretra.pulsar.service

import com.belretra.pulsar.mesh.PeerWire
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to the two-argument PeerWire.decodePulse; arity 2 and this descriptor must
 * agree.
 */
internal class HandlePacketDecodePulse(manager: PeerWire) :
    FunctionReferenceImpl(
        2,
        manager,
        PeerWire::class.java,
        "decodePulse",
        "decodePulse([BLjava/lang/String;)Lcom/belretra/pulsar/mesh/PeerWire\$Pulse;",
        0,
    ),
    Function2<ByteArray, String, PeerWire.Pulse> {
    /**
     * Forwards both arguments unchanged to the bound PeerWire.
     */
    override fun invoke(
        p1: ByteArray,
        p2: String,
    ): PeerWire.Pulse = (receiver as PeerWire).decodePulse(p1, p2)
}
