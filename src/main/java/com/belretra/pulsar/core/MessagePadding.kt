package com.belretra.pulsar.core

/**
 * Fixed-size payload padding for metadata resistance.
 *
 * Without padding, a passive observer of the ciphertext stream reads message
 * *lengths* (and therefore content shape — "yes/no" vs a paragraph) straight
 * off the wire. This is the math that turns a block-size setting into an
 * actual on-wire size.
 *
 * Pure, no Android deps -> fully unit-testable.
 */
object MessagePadding {

    /** Default block size, in bytes. */
    const val MIN_BLOCK = 256

    /** Largest block a UI/setting may request, in bytes. */
    const val MAX_BLOCK = 4096

    /**
     * Sanitize a requested block size: anything below 128 (including
     * non-positive values) falls back to [MIN_BLOCK]; anything above
     * [MAX_BLOCK] is clamped down.
     */
    fun effectiveBlock(requested: Int): Int =
        if (requested <= 0 || requested < 128) MIN_BLOCK else requested.coerceAtMost(MAX_BLOCK)

    /**
     * Length [length] rounded UP to the next multiple of the effective block.
     * Length 0 pads to a full block. The result is always >= [length] and
     * always a multiple of the block.
     */
    fun paddedLength(length: Int, block: Int = MIN_BLOCK): Int {
        val b = effectiveBlock(block)
        if (length <= 0) return b
        val rem = length % b
        return if (rem == 0) length else length + (b - rem)
    }

    /** Pad [plain] with zero bytes up to its padded length. */
    fun pad(plain: ByteArray, block: Int = MIN_BLOCK): ByteArray {
        val target = paddedLength(plain.size, block)
        return if (target == plain.size) plain else plain.copyOf(target)
    }

    /** Strip trailing zero padding. Assumes the real payload does not end in 0 bytes (true for UTF-8 text). */
    fun unpad(plain: ByteArray): ByteArray {
        var end = plain.size
        while (end > 0 && plain[end - 1] == 0.toByte()) end--
        return if (end == plain.size) plain else plain.copyOfRange(0, end)
    }

    /**
     * Whether an already-padded payload of [paddedBytes] still fits a relay
     * text frame of [textLimitChars] characters once [frameOverhead] bytes
     * are added and the result is base64-encoded (4/3 expansion, rounded up).
     * Guards against padding a valid message into an un-sendable frame.
     */
    fun fitsRelay(paddedBytes: Int, textLimitChars: Int = 4000, frameOverhead: Int = 96): Boolean {
        if (paddedBytes <= 0) return false
        val framed = paddedBytes + frameOverhead
        val b64Len = 4 * ((framed + 2) / 3)
        return b64Len <= textLimitChars
    }
}
