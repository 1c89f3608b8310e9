/*
 * Wires two demo buttons to a PolymorphicPacketMutator and writes the results into caller-held
 * states. One action packs two short payloads under different secrets and shows how their layouts
 * differ. The other packs a text payload, unpacks it with that packet's own layout, and logs the
 * UTF-8 text, or FAIL when unpack returns null.
 */
package com.belretra.pulsar.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.belretra.pulsar.crypto.HybridCryptoEngine
import com.belretra.pulsar.mesh.PolymorphicPacketMutator

import kotlin.text.Charsets

@Composable
internal fun TenTechPolymorphicRow(
    mutator: PolymorphicPacketMutator,
    polyLine: MutableState<String>,
    log: MutableState<String>
) {
    val morphA = remember(mutator) {
        {
            val secret = HybridCryptoEngine.randomBytes(16)
            val packetA = mutator.pack("A1".toByteArray(), secret)
            // The second salt is the SHA-256 of the first secret, so one random draw yields two
            // different byte inputs.
            val saltB = HybridCryptoEngine.sha256(secret)
            val packetB = mutator.pack("A2".toByteArray(), saltB)
            // Only the layouts are compared: the diff text goes to polyLine, and both layout
            // descriptions go to the log.
            val diff = mutator.describeDiff(packetA.layout, packetB.layout)
            polyLine.value = diff.text
            log.value = "🧬 ${packetA.layout.describe()} → ${packetB.layout.describe()}"
        }
    }
    val roundTrip = remember(mutator) {
        {
            val secret = HybridCryptoEngine.randomBytes(16)
            val packet = mutator.pack("현재 위치 안전".toByteArray(), secret)
            // Passing packet.layout back unpacks with the same layout the packet was built with.
            val restored = mutator.unpack(packet, packet.layout)
            log.value = "🧬 복원 ${restored?.toString(Charsets.UTF_8) ?: "FAIL"}"
        }
    }
    SmallRow(
        *arrayOf(
            "2패킷 비교" to morphA,
            "구조 복원" to roundTrip
        )
    )
}
