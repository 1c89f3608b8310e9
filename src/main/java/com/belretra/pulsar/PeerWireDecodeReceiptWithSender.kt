package com.belretra.pulsar

import com.belretra.pulsar.mesh.PeerWire

/** 문자열 인자를 받는 `PeerWire.decodeReceipt` 에 대한 바운드 메서드 참조. */
internal class PeerWireDecodeReceiptWithSender(private val receiver: PeerWire) : (ByteArray, String) -> PeerWire.Receipt? {
    /**
     * The string is passed as is to the two-argument decodeReceipt overload.
     */
    override fun invoke(p1: ByteArray, p2: String): PeerWire.Receipt? = receiver.decodeReceipt(p1, p2)
}
