package com.belretra.pulsar.crypto

import kotlin.text.Charsets

/**
 * The tiny key-update control message: carries an offer or accept of a new
 * ratchet public key.
 *
 * **Wire format.** A self-describing 37-byte block:
 *   ```
 *   off 0..3   MAGIC "PDH1"
 *   off 4      type  0x01 offer / 0x02 accept
 *   off 5..36  new ratchet public key (32 bytes)
 *   ```
 */
object PcsControl {
    const val MAGIC = "PDH1"
    const val TYPE_OFFER = 0x01
    const val TYPE_ACCEPT = 0x02
    const val PUB_BYTES = 32

    /** magic(4) + type(1) + pubkey(32). */
    const val TOTAL_BYTES = 4 + 1 + PUB_BYTES

    data class Control(val type: Int, val publicKey: ByteArray) {
        val offer get() = type == TYPE_OFFER
        val accept get() = type == TYPE_ACCEPT

        /**
         * The hash uses the key's contents rather than array identity, so equal keys hash alike.
         */
        override fun hashCode() = 31 * type + publicKey.contentHashCode()
    }

    fun encode(type: Int, publicKey: ByteArray): ByteArray? {
        if (type != TYPE_OFFER && type != TYPE_ACCEPT) return null
        if (publicKey.size != PUB_BYTES) return null
        // a degenerate (all-zero) key is never encoded
        if (publicKey.all { it.toInt() == 0 }) return null
        val out = ByteArray(TOTAL_BYTES)
        // The magic is ASCII, so its four chars fill exactly offsets 0..3.
        System.arraycopy(MAGIC.toByteArray(Charsets.US_ASCII), 0, out, 0, 4)
        out[4] = type.toByte()
        publicKey.copyInto(out, 5)
        return out
    }

    /**
     * Parse a full decrypted plaintext as a key-update control, or null. Minimum length +
     * magic + known type + no all-zero key must all hold; any other payload simply fails
     * to parse.
     */
    fun parse(plain: ByteArray): Control? {
        // This is only a lower bound. Bytes after offset 36 are ignored, so a longer plaintext
        // with a valid 37-byte prefix still parses.
        if (plain.size < TOTAL_BYTES) return null
        val magic = MAGIC.toByteArray(Charsets.US_ASCII)
        for (i in 0 until 4) if (plain[i] != magic[i]) return null
        // Masking reads the byte unsigned, so 0x81 becomes 129 rather than -127 and fails the type
        // check.
        val type = plain[4].toInt() and 0xFF
        if (type != TYPE_OFFER && type != TYPE_ACCEPT) return null
        val pub = plain.copyOfRange(5, 5 + PUB_BYTES)
        if (pub.all { it.toInt() == 0 }) return null
        return Control(type, pub)
    }
}
