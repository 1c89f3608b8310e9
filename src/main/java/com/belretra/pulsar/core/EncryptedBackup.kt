/*
 * Turns a string map into a passphrase-sealed byte package and back again. Export encodes the
 * contents as sorted key=base64 lines and derives an AES key from the passphrase and a fresh
 * random salt with PBKDF2. It then encrypts with GCM, binding the magic as associated data, and
 * prefixes the magic, a version byte, the salt and the nonce. Import reads that header in the same
 * order, derives the key again from the stored salt, decrypts, and decodes the lines; its failure
 * paths yield null. The derived key is zeroed after each use.
 */
package com.belretra.pulsar.core

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Passphrase-encrypted backup package.
 *
 * The values are sealed with AES-256-GCM under a key derived with
 * PBKDF2-HMAC-SHA256.
 *
 * File layout:
 *   "PULSAR-BACKUP-1" | version(1) | salt(16) | nonce(12) | AES-GCM(ciphertext+tag)
 */
object EncryptedBackup {

    const val MAGIC = "PULSAR-BACKUP-1"
    const val ITERATIONS = 120_000
    const val MIN_PASSPHRASE = 8

    private const val KEY_BITS = 256
    private const val TAG_BITS = 128
    private const val SALT_BYTES = 16
    private const val NONCE_BYTES = 12

    /** What gets sealed. */
    data class Contents(val values: Map<String, String>) {
        /** One key=base64(value) line per entry, sorted by key; blank keys are skipped. */
        fun encoded(): ByteArray =
            buildString {
                // Sorting makes the output order independent of the map's iteration order, and
                // base64 keeps '=' or newlines inside a value from breaking the line format.
                for ((k, v) in values.toSortedMap()) {
                    if (k.isBlank()) continue
                    append(clean(k)).append('=')
                    append(Base64.getEncoder().encodeToString(v.toByteArray()))
                    append('\n')
                }
            }.toByteArray()

        companion object {
            // A malformed base64 value throws inside runCatching, so one bad line makes the whole
            // decode return null rather than a partial map.
            fun decode(bytes: ByteArray): Contents? = runCatching {
                val map = LinkedHashMap<String, String>()
                for (line in String(bytes).lineSequence()) {
                    val l = line.trim()
                    if (l.isEmpty()) continue
                    // The split is at the first '=', so base64 padding stays in the value; a line
                    // with no '=' gets an empty key and is skipped.
                    val k = l.substringBefore('=', "")
                    val v = l.substringAfter('=', "")
                    if (k.isBlank()) continue
                    // If two lines clean to the same key, the later line overwrites the earlier
                    // one.
                    map[clean(k)] = String(Base64.getDecoder().decode(v))
                }
                Contents(map)
            }.getOrNull()

            // Keeps letters, digits, '_', '-' and '.'; drops every other character.
            private fun clean(k: String) = k.filter { it.isLetterOrDigit() || it == '_' || it == '-' || it == '.' }
        }
    }

    data class Package(val fileName: String, val bytes: ByteArray, val entries: Int) {
        val humanSize get() = FileTransferManager.humanBytes(bytes.size.toLong())
    }

    /** Seal [contents]. Null on a passphrase shorter than [MIN_PASSPHRASE] or an encryption failure. */
    fun export(
        contents: Contents,
        passphrase: CharArray,
        fileName: String = "PULSAR-backup.pb",
        random: SecureRandom = SecureRandom(),
    ): Package? {
        if (passphrase.size < MIN_PASSPHRASE) return null
        return runCatching {
            // A fresh salt and nonce are drawn on each export, so sealing the same contents twice
            // gives different bytes.
            val salt = ByteArray(SALT_BYTES).also { random.nextBytes(it) }
            val nonce = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
            val key = deriveKey(passphrase, salt)
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
                // Import must feed the same magic bytes as associated data before doFinal, or the
                // tag check fails.
                cipher.updateAAD(MAGIC.toByteArray())
                val sealed = cipher.doFinal(contents.encoded())
                // With a 15-byte ASCII magic, the header is 15 + 1 + 16 + 12 = 44 bytes, followed
                // by the ciphertext with its 16-byte tag appended.
                val out = ByteArray(MAGIC.length + 1 + SALT_BYTES + NONCE_BYTES + sealed.size)
                var o = 0
                MAGIC.toByteArray().copyInto(out, o); o += MAGIC.length
                out[o] = 1; o += 1
                salt.copyInto(out, o); o += SALT_BYTES
                nonce.copyInto(out, o); o += NONCE_BYTES
                sealed.copyInto(out, o)
                Package(fileName, out, contents.values.size)
            } finally {
                // The derived key is zeroed whether sealing succeeds or throws.
                key.fill(0)
            }
        }.getOrNull()
    }

    /**
     * Unseal. Null on a short passphrase, a foreign, truncated or unknown-version
     * file, a wrong passphrase or corrupted data.
     */
    fun import(bytes: ByteArray, passphrase: CharArray): Contents? {
        if (passphrase.size < MIN_PASSPHRASE) return null
        return runCatching {
            val magic = MAGIC.toByteArray()
            // This needs the 44-byte header plus at least one sealed byte; the bare return leaves
            // import itself with null before any indexing.
            if (bytes.size < magic.size + 1 + SALT_BYTES + NONCE_BYTES + 1) return null
            if (!magic.indices.all { bytes[it] == magic[it] }) return null
            var o = magic.size
            // Masking reads the byte as unsigned; only version 1 is accepted.
            if (bytes[o].toInt() and 0xff != 1) return null       // version
            o += 1
            val salt = bytes.copyOfRange(o, o + SALT_BYTES); o += SALT_BYTES
            val nonce = bytes.copyOfRange(o, o + NONCE_BYTES); o += NONCE_BYTES
            val sealed = bytes.copyOfRange(o, bytes.size)
            val key = deriveKey(passphrase, salt)
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
                cipher.updateAAD(magic)
                // A wrong passphrase or altered bytes make the GCM tag fail here, and the thrown
                // exception becomes null through runCatching.
                val plain = cipher.doFinal(sealed)
                try { Contents.decode(plain) } finally {
                    SecretBytes.wipe(plain, salt, nonce)
                }
            } finally {
                key.fill(0)
            }
        }.getOrNull()
    }

    /** True for a Pulsar encrypted backup package, regardless of passphrase. */
    fun isBackup(bytes: ByteArray): Boolean {
        val magic = MAGIC.toByteArray()
        // Only the magic prefix is compared; the version and integrity are not checked.
        return bytes.size >= magic.size && magic.indices.all { bytes[it] == magic[it] }
    }

    /** First six bytes of the SHA-256 as hex, for the viewer. */
    fun fingerprint(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .take(6).joinToString("") { "%02x".format(it) }

    /** Keys that must never appear in a backup: any key containing one of these words. */
    fun forbiddenKey(key: String): Boolean {
        val k = key.lowercase()
        // The match is a substring test on the lowercased key, so "barcode" matches "code" and
        // "Spinner" matches "pin".
        return listOf("pin", "code", "invite", "token", "message", "phone", "email", "password")
            .any(k::contains)
    }

    private fun deriveKey(passphrase: CharArray, salt: ByteArray): ByteArray {
        // 120,000 iterations and 256 bits give a 32-byte AES key.
        val spec = PBEKeySpec(passphrase, salt, ITERATIONS, KEY_BITS)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // The spec's copy of the passphrase is cleared even if derivation throws.
            spec.clearPassword()
        }
    }
}
