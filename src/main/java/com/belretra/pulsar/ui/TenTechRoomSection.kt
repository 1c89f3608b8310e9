/*
 * Shows two actions that compare synthetic acoustic signatures from an AcousticRoomFingerprint and
 * report the outcome in roomLine and log.
 */
package com.belretra.pulsar.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belretra.pulsar.crypto.AcousticRoomFingerprint

@Composable
internal fun TenTechRoomSection(
    room: AcousticRoomFingerprint,
    roomLine: MutableState<String>,
    log: MutableState<String>,
) {
    SmallRow(
        "같은 방" to remember(room) {
            {
                val a = room.syntheticSignature(3, 0)
                val b = room.syntheticSignature(3, 1)
                // A null key from deriveKey is shown as the mismatch text; otherwise the key's
                // fingerprint is displayed.
                val k = room.deriveKey(a, b, ByteArray(8))
                roomLine.value = if (k != null) "키 일치 · ${room.fingerprintOf(k)}" else "불일치"
                // The log text reuses roomLine.value, so roomLine must be set first.
                log.value = "🪞 같은 방 → ${roomLine.value}"
            }
        },
        "옆방" to remember(room) {
            {
                val a = room.syntheticSignature(3)
                // Signatures 3 and 9 are compared with matches only, and no key is derived.
                val b = room.syntheticSignature(9)
                val ok = room.matches(a, b)
                roomLine.value = if (ok) "일치" else "거부 · 다른 방"
                log.value = "🪞 옆방 지문 → ${roomLine.value}"
            }
        },
    )
}
