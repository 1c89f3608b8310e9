/*
 * Derives per-message keys from a room code and hands out message indices. messageKey first
 * derives a session root from the normalized code, then derives the key from that root plus the
 * code hash, epoch and index. Codes that differ only in case or punctuation produce the same keys.
 */
package com.belretra.pulsar.crypto

import com.belretra.pulsar.core.SecretBytes
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import kotlin.math.ln

/**
 * MessageKeyLadder derives a separate key for every message from the room
 * code, epoch and message index, and hands out increasing message indices
 * starting from a random offset.
 */
object MessageKeyLadder {
    private val rootSalt = "PULSAR-SESSION-ROOT-v1".toByteArray(Charsets.UTF_8)
    private val msgSalt = "PULSAR-MSG-KEY-v1".toByteArray(Charsets.UTF_8)
    private val random = SecureRandom()
    private var counter: Long = 0L
    /**
     * Masking keeps 48 bits, so indices start below 2^48 and rise by one per call.
     */
    private val startIndex: Long = random.nextLong() and 0xFFFFFFFFFFFFL

    /**
     * Synchronized so that concurrent callers never receive the same index.
     */
    @Synchronized
    fun nextIndex(): Long = startIndex + (counter++)

    fun sessionRoot(code: String): ByteArray =
        Hkdf.derive(normalize(code).toByteArray(Charsets.UTF_8), rootSalt, "room:${codeHash(code)}".toByteArray(Charsets.UTF_8), 32)

    fun messageKey(code: String, epoch: Long, index: Long): ByteArray {
        val root = sessionRoot(code)
        try {
            return Hkdf.derive(
                root,
                msgSalt,
                "msg:${codeHash(code)}:$epoch:$index".toByteArray(Charsets.UTF_8),
                32,
            )
        } finally {
            // The root is wiped in finally, so it is cleared even when derivation throws.
            SecretBytes.wipe(root)
        }
    }

    fun codeHash(code: String): String =
        MessageDigest.getInstance("SHA-256").digest(normalize(code).toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }.take(16)

    fun entropyBits(code: String): Double {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val body = normalize(code).removePrefix("AEM").replace("-", "")
        if (body.isEmpty()) return 0.0
        val validChars = body.count { it in alphabet }
        // Each character from the 32-symbol alphabet adds 5 bits, so "AEM-ABCD-EFGH" leaves body
        // "ABCDEFGH" and gives 40.0.
        return validChars * (ln(alphabet.length.toDouble()) / ln(2.0))
    }

    fun normalize(code: String): String =
        code.trim().uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }
}
