package com.belretra.pulsar.service

import com.belretra.pulsar.mesh.PeerWire
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to the two-argument PeerWire.decodeCall; arity 2 and this descriptor must name
 * the same overload.
 */
internal class HandlePacketDecodeCall(manager: PeerWire) :
    FunctionReferenceImpl(
        2,
        manager,
        PeerWire::class.java,
        "decodeCall",
        "decodeCall([BLjava/lang/String;)Lcom/belretra/pulsar/mesh/PeerWire\$Call;",
        0,
    ),
    Function2<ByteArray, String, PeerWire.Call> {
    /**
     * The receiver is always the PeerWire passed to the constructor, so the cast holds.
     */
    override fun invoke(
        p1: ByteArray,
        p2: String,
    ): PeerWire.Call = (receiver as PeerWire).decodeCall(p1, p2)
}
