/*
 * Holds passphrase-sealed messages in memory under random drop IDs so that each can be fetched
 * once before it expires. drop derives a key from the passphrase and a fresh salt, seals the
 * plaintext, and stores the salt in front of the ciphertext. fetch splits off that salt, derives
 * the same key again and opens the message. A successful fetch removes the drop and zeroes its
 * bytes. Expired drops stay stored until purge clears them, and each derived key is zeroed right
 * after use.
 */
package com.belretra.pulsar.net

import com.belretra.pulsar.core.MemoryGuard
import com.belretra.pulsar.crypto.Hkdf
import com.belretra.pulsar.crypto.HybridCryptoEngine
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class DeadDropRelay(
    private val scope: String = "PULSAR-DEADDROP-v1",
    private val random: SecureRandom = SecureRandom(),
) {
    data class Drop(
        val id: String,
        val alias: String,
        val sealed: ByteArray,
        val sizeBytes: Int,
        val droppedAtMillis: Long,
        val expiresAtMillis: Long,
    ) {
        /**
         * Rounds down to whole seconds and clamps a passed deadline to zero: 125_500 ms left gives
         * "2분 5초", and under a minute the minute part is omitted.
         */
        fun remainingLabel(nowMillis: Long = System.currentTimeMillis()): String {
            val left = (expiresAtMillis - nowMillis).coerceAtLeast(0L)
            val m = left / 60_000L
            val s = (left % 60_000L) / 1000L
            return (if (m > 0) "${m}분 " else "") + "${s}초"
        }
    }

    private val boxes = LinkedHashMap<String, Drop>()
    @Volatile var sentCount: Int = 0; private set
    @Volatile var fetchedCount: Int = 0; private set
    @Volatile var lastId: String = "—"; private set

    /**
     * Seals [plaintext] under [passphrase] and parks it in the dead-drop box.
     * Returns the [Drop] — its [Drop.id] is the drop-code to whisper to the
     * recipient. The drop ID leaks nothing about content.
     */
    fun drop(plaintext: ByteArray, passphrase: String, ttlMinutes: Int = 60): Drop {
        val now = System.currentTimeMillis()
        val salt = ByteArray(SALT_BYTES).also { random.nextBytes(it) }
        val key = derive(passphrase, salt)
        // The layout is 16 salt bytes followed by the engine output, and fetch relies on that
        // prefix length.
        val sealed = salt + HybridCryptoEngine.seal(key, plaintext, scope.toByteArray(Charsets.UTF_8))
        MemoryGuard.zero(key)
        val id = newDropId()
        // The alias is DD- plus the first four ID characters in upper case, so ID a1b2c3d4e5f6
        // gives DD-A1B2.
        val d = Drop(
            id = id,
            alias = "DD-" + id.take(4).uppercase(),
            sealed = sealed,
            sizeBytes = plaintext.size,
            droppedAtMillis = now,
            expiresAtMillis = now + ttlMinutes * 60_000L,
        )
        boxes[id] = d
        sentCount++
        lastId = id
        return d
    }

    fun fetch(id: String, passphrase: String): ByteArray? {
        val key = id.trim().removePrefix("DD-")
        // Accepts either the raw ID, with an optional DD- prefix stripped, or the alias compared
        // case-insensitively.
        val d = boxes.entries.firstOrNull { it.key == key || it.value.alias.equals(id.trim(), true) }?.value ?: return null
        // Expired drops are refused here, but only purge removes them.
        if (d.expiresAtMillis <= System.currentTimeMillis()) return null
        if (d.sealed.size < SALT_BYTES) return null
        val salt = d.sealed.copyOfRange(0, SALT_BYTES)
        val body = d.sealed.copyOfRange(SALT_BYTES, d.sealed.size)
        val k = derive(passphrase, salt)
        val pt = HybridCryptoEngine.open(k, body, scope.toByteArray(Charsets.UTF_8))
        MemoryGuard.zero(k)
        body.fill(0)
        // When open yields null the drop stays stored and fetchedCount is unchanged.
        return pt?.also {
            boxes.remove(d.id)
            d.sealed.fill(0)
            fetchedCount++
        }
    }

    fun pending(nowMillis: Long = System.currentTimeMillis()): List<Drop> =
        boxes.values.filter { it.expiresAtMillis > nowMillis }

    fun purge(nowMillis: Long = System.currentTimeMillis()): Int {
        val expired = boxes.values.filter { it.expiresAtMillis <= nowMillis }
        expired.forEach { d ->
            d.sealed.fill(0)
            boxes.remove(d.id)
        }
        return expired.size
    }

    fun capacity(): Int = MAX_BOXES - boxes.size

    // Salt is random per drop and stored in front of the sealed bytes so the recipient can re-derive the same key.
    private fun derive(passphrase: String, salt: ByteArray): ByteArray {
        val chars = passphrase.toCharArray()
        val spec = PBEKeySpec(chars, salt, KDF_ITERATIONS, 256)
        // The PBKDF2 output is expanded again through Hkdf.derive with the same salt and the scope
        // bytes, and finally wipes the password copies even if the key factory throws.
        try {
            val stretched = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            val key = Hkdf.derive(stretched, salt, scope.toByteArray(Charsets.UTF_8), 32)
            MemoryGuard.zero(stretched)
            return key
        } finally {
            spec.clearPassword()
            chars.fill('\u0000')
        }
    }

    private fun newDropId(): String {
        val b = ByteArray(4)
        random.nextBytes(b)
        // Eight lowercase hex characters from four random bytes, plus four UUID characters, make
        // twelve in total.
        return b.joinToString("") { "%02X".format(it.toInt() and 0xFF) }.lowercase() + UUID.randomUUID().toString().take(4)
    }

    companion object {
        private const val MAX_BOXES = 32
        private const val SALT_BYTES = 16
        private const val KDF_ITERATIONS = 210_000
    }
}
