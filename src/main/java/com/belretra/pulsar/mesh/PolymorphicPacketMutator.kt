/*
 * Derives a packet layout from a seed's SHA-256 digest and uses it to wrap a payload in a noise
 * header, a magic byte, dummy fill bytes and a noise trailer. pack and layoutFor read the same
 * digest, so one seed always gives the same layout and noise bytes. unpack does not derive
 * anything itself: the caller must pass the layout from layoutFor with the seed used for pack. The
 * generated, rejected and lastLayout fields are shared state that pack and unpack update on each
 * call. describeDiff counts how many layout fields differ between two layouts.
 */
package com.belretra.pulsar.mesh

import com.belretra.pulsar.crypto.HybridCryptoEngine

class PolymorphicPacketMutator {
    data class Layout(
        val headerLength: Int,
        val magicOffset: Int,
        val dummyLengths: IntArray,
        val trailerLength: Int,
        val bodyOffset: Int,
        val magic: Int
    ) {
        val dummyCount: Int get() = dummyLengths.size
        val totalOverhead: Int get() = headerLength + trailerLength

        /**
         * The signature joins the header length, magic offset, dummy lengths and trailer length
         * with no separator between fields, and leaves out bodyOffset and magic.
         */
        fun signature(): String =
            buildString {
                append(headerLength)
                append(magicOffset)
                append(dummyLengths.joinToString("/"))
                append(trailerLength)
            }

        fun describe(): String =
            buildString {
                append(headerLength)
                append(magicOffset)
                append(dummyCount)
                append(dummyLengths.joinToString("+"))
                append(trailerLength)
                append(bodyOffset)
            }
    }

    data class Packet(val bytes: ByteArray, val layout: Layout) {
        val size: Int get() = bytes.size

        @OptIn(ExperimentalStdlibApi::class)
        val hex: String get() = bytes.toHexString()
    }

    var generated = 0
        private set
    var rejected = 0
        private set
    var lastLayout: Layout? = null
        private set

    fun layoutFor(seed: ByteArray): Layout {
        val material = HybridCryptoEngine.sha256(seed + byteArrayOf())
        // The low nibble is 0..15, so % 12 + 4 gives 4..15; for example 0x2E gives 14 % 12 + 4 =
        // 6.
        val headerLength = (material[0].toInt() and 0x0F) % 12 + 4
        // The result is in 0..headerLength-1, so the magic byte always falls inside the header.
        val magicOffset = (material[1].toInt() and 0xFF) % headerLength
        // This gives 1..4 dummy regions, so digest bytes 3..6 at most are read below, each giving
        // 1..8 bytes.
        val dummyCount = (material[2].toInt() and 0xFF) % 4 + 1
        val dummyLengths = IntArray(dummyCount) { index ->
            (material[index + 3].toInt() and 0xFF) % 8 + 1
        }
        val trailerLength = (material[7].toInt() and 0xFF) % 4 + 1
        // For example, a 6-byte header with dummies [3, 5] puts the body at offset 14.
        val bodyOffset = headerLength + dummyLengths.sum()
        // The magic value is always in 0..255 because only the low byte is XORed.
        val magic = (material[8].toInt() and 0xFF) xor 0xA5
        return Layout(headerLength, magicOffset, dummyLengths, trailerLength, bodyOffset, magic)
    }

    fun pack(payload: ByteArray, seed: ByteArray): Packet {
        val layout = layoutFor(seed)
        val out = ByteArray(layout.bodyOffset + payload.size + layout.trailerLength)
        // The input matches layoutFor's input, so the noise equals the layout material.
        val noise = HybridCryptoEngine.sha256(seed + byteArrayOf())
        var cursor = 0
        repeat(layout.headerLength) {
            out[cursor++] = (noise[it % noise.size].toInt() and 0xFF).toByte()
        }
        // The header loop leaves cursor equal to headerLength, so this position is just
        // magicOffset, and the magic overwrites one noise byte.
        val magicPosition = cursor - layout.headerLength + layout.magicOffset
        out[magicPosition] = layout.magic.toByte()
        for (dummy in layout.dummyLengths) {
            repeat(dummy) { i ->
                // Noise index uses the cursor before it advances
                out[cursor] = (noise[(cursor + i) % noise.size].toInt() and 0xFF).toByte()
                cursor++
            }
        }
        // Once the dummy loop ends, cursor equals bodyOffset, so the payload directly follows the
        // last dummy byte.
        payload.copyInto(out, destinationOffset = layout.bodyOffset)
        // Trailer noise is indexed from payload.size, so the same seed with different payload
        // sizes gives different trailers.
        repeat(layout.trailerLength) { i ->
            out[layout.bodyOffset + payload.size + i] =
                (noise[(payload.size + i) % noise.size].toInt() and 0xFF).toByte()
        }
        generated++
        lastLayout = layout
        return Packet(out, layout)
    }

    fun unpack(packet: Packet, layout: Layout): ByteArray? {
        if (packet.bytes.size < layout.bodyOffset + layout.trailerLength) {
            rejected++
            return null
        }
        // The header starts at byte 0 in pack, so magicOffset is also the absolute index here.
        val magicActual = packet.bytes[layout.magicOffset].toInt() and 0xFF
        if (magicActual != (layout.magic and 0xFF)) {
            rejected++
            return null
        }
        val bodyEnd = packet.bytes.size - layout.trailerLength
        val length = bodyEnd - layout.bodyOffset
        if (length < 0) {
            rejected++
            return null
        }
        return packet.bytes.copyOfRange(layout.bodyOffset, bodyEnd)
    }

    /**
     * A null previous layout counts as all five compared fields changed, with an empty previous
     * signature.
     */
    fun describeDiff(previous: Layout?, next: Layout): Diff {
        if (previous == null) {
            return Diff(previous = "", next = next.signature(), changedFields = 5)
        }
        var changed = 0
        if (previous.headerLength != next.headerLength) changed++
        if (previous.magicOffset != next.magicOffset) changed++
        if (!previous.dummyLengths.contentEquals(next.dummyLengths)) changed++
        if (previous.trailerLength != next.trailerLength) changed++
        if (previous.magic != next.magic) changed++
        return Diff(previous.signature(), next.signature(), changed)
    }

    data class Diff(val previous: String, val next: String, val changedFields: Int) {
        /**
         * The text concatenates both signatures and the count over the five compared fields, with
         * no separators.
         */
        val text: String get() = "$previous$next$changedFields/5"
    }
}
