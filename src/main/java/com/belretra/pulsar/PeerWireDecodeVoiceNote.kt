package com.belretra.pulsar

import com.belretra.pulsar.mesh.PeerWire

/**
 * 문자열 인자를 받는 `PeerWire.decodeVoiceNote` 에 대한 바운드 메서드 참조.
 */
internal class PeerWireDecodeVoiceNote(private val receiver: PeerWire) : (ByteArray, String) -> PeerWire.VoiceNoteFrame? {
    /**
     * Both arguments go unchanged to decodeVoiceNote on the bound instance.
     */
    override fun invoke(p1: ByteArray, p2: String): PeerWire.VoiceNoteFrame? = receiver.decodeVoiceNote(p1, p2)
}
