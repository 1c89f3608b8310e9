package com.belretra.pulsar.service

import com.belretra.pulsar.mesh.PeerWire
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to the two-argument PeerWire.decodeChat; keep arity and descriptor in step with
 * it.
 */
internal class HandlePacketDecodeChat(manager: PeerWire) :
    FunctionReferenceImpl(
        2,
        manager,
        PeerWire::class.java,
        "decodeChat",
        "decodeChat([BLjava/lang/String;)Lcom/belretra/pulsar/mesh/PeerWire\$Chat;",
        0,
    ),
    Function2<ByteArray, String, PeerWire.Chat> {
    override fun invoke(
        p1: ByteArray,
        p2: String,
    ): PeerWire.Chat = (receiver as PeerWire).decodeChat(p1, p2)
}
