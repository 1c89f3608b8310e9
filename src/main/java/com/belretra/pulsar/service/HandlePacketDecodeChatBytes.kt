package com.belretra.pulsar.service

import com.belretra.pulsar.mesh.PeerWire
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bytes-only decodeChat reference; the descriptor must not name the two-argument overload.
 */
internal class HandlePacketDecodeChatBytes(manager: PeerWire) :
    FunctionReferenceImpl(
        1,
        manager,
        PeerWire::class.java,
        "decodeChat",
        "decodeChat([B)Lcom/belretra/pulsar/mesh/PeerWire\$Chat;",
        0,
    ),
    Function1<ByteArray, PeerWire.Chat> {
    override fun invoke(p1: ByteArray): PeerWire.Chat = (receiver as PeerWire).decodeChat(p1)
}
