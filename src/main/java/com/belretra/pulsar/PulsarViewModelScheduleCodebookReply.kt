/*
 * Builds a simulated incoming codebook answer and appends it to the room as a verified message
 * that carries the current burn and NTN settings.
 */
package com.belretra.pulsar

import com.belretra.pulsar.core.Direction
import com.belretra.pulsar.core.Message
import com.belretra.pulsar.core.Room
import com.belretra.pulsar.crypto.TacticalCode
import com.belretra.pulsar.crypto.TacticalCodebook

import java.util.UUID

import kotlinx.coroutines.delay

// After a short pause, posts an incoming codebook answer: B1 for A2, A2 for anything else.
internal suspend fun PulsarViewModel.scheduleCodebookReply(sent: TacticalCode, room: Room) {
    delay(1100L)
    // If the codebook has no entry for the chosen id, nothing is appended.
    val reply = TacticalCodebook.entry(if (sent.id == "A2") "B1" else "A2") ?: return
    val now = System.currentTimeMillis()
    // Burn is read after the delay; with burn 30 and now 1000, expiry is 31000, and burn 0 gives
    // expiry 0.
    val burn = _state.value.burnSeconds
    // NTN mode sets the flag to 64 (1 shl 6), otherwise 0.
    appendMessage(
        Message(
            id = UUID.randomUUID().toString(),
            roomId = room.id,
            direction = Direction.IN,
            author = "노드-A",
            text = reply.sentence(),
            cipherTag = reply.token(),
            createdMillis = now,
            burnSeconds = burn,
            expiresAtMillis = if (burn > 0) now + burn * 1000L else 0L,
            ntn = if (_state.value.ntn.mode) 1 shl 6 else 0,
            verified = true,
            signer = "NODE-A · 2B CB",
            codebookId = reply.id,
            codebookBytes = TacticalCodebook.WIRE_BYTES,
        ),
    )
}
