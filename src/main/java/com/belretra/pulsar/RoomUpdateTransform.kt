/*
 * Captures the ten inputs of a room update, from the direct, owner and locked flags through the
 * session, codes, gate and policy, and applies them later as a PulsarState transform through
 * PulsarViewModel.applyRoomUpdate.
 */
package com.belretra.pulsar

import com.belretra.pulsar.core.PulsarState
import com.belretra.pulsar.core.Room
import com.belretra.pulsar.crypto.Pmsg2SessionManager
import com.belretra.pulsar.ghost.GhostPolicy
import com.belretra.pulsar.security.SentinelEngine

internal class RoomUpdateTransform(
    private val isDirect: Boolean,
    private val isOwner: Boolean,
    private val isLocked: Boolean,
    private val session: Pmsg2SessionManager.Session?,
    private val roomCode: String,
    private val room: Room?,
    private val senderCode: String,
    private val peerCode: String,
    private val gate: SentinelEngine.Gate,
    private val policy: GhostPolicy,
) : (PulsarState) -> PulsarState {
    /**
     * The incoming state is passed last, after the captured values in their declaration order;
     * session and room may be null.
     */
    override fun invoke(state: PulsarState) = PulsarViewModel.applyRoomUpdate(
        isDirect, isOwner, isLocked, session, roomCode, room,
        senderCode, peerCode, gate, policy, state,
    )
}
