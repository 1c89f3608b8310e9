package com.belretra.pulsar.service

import com.belretra.pulsar.mesh.PeerWire
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bytes-only overload of decodeCall, bound to one PeerWire; the descriptor must match this
 * overload rather than the two-argument one.
 */
internal class HandlePacketDecodeCallBytes(manager: PeerWire) :
    FunctionReferenceImpl(
        1,
        manager,
        PeerWire::class.java,
        "decodeCall",
        "decodeCall([B)Lcom/belretra/pulsar/mesh/PeerWire\$Call;",
        0,
    ),
    Function1<ByteArray, PeerWire.Call> {
    override fun invoke(p1: ByteArray): PeerWire.Call = (receiver as PeerWire).decodeCall(p1)
}
