/*
 * Adapts a PeerWire into a function from bytes to a voice note frame, or null; the class name
 * differs from the delegate name decodeVoiceNote.
 */
package com.belretra.pulsar

import com.belretra.pulsar.mesh.PeerWire

private class PeerWireDecodeVoiceNoteBytes(
    private val peerWire: PeerWire,
) : (ByteArray) -> PeerWire.VoiceNoteFrame? {
    override fun invoke(bytes: ByteArray): PeerWire.VoiceNoteFrame? = peerWire.decodeVoiceNote(bytes)
}
