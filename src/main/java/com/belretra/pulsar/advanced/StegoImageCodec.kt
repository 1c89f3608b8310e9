package com.belretra.pulsar.advanced

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * 비밀 사진 스테가노그래피 — 순수 코덱(Android 의존 없음).
 *
 * 메시지는 RGB 채널 최하위 비트(LSB)에 심는다. 심기 전에 passphrase(8자 이상)
 * 기반 AES-256-GCM 으로 암호화할 수 있으며, [encrypt]/[decrypt] 는 passphrase 를
 * 명시적으로 받는다.
 *
 * 페이로드 구조: MAGIC(4) + VERSION(1) + LEN(4, big-endian) + CIPHERTEXT.
 * CIPHERTEXT 포맷: SALT(16) + IV(12) + GCM 태그 포함 암호문.
 *
 * 임베딩은 캐리어 이미지의 ARGB IntArray 에 대해 RGB 채널 최하위 비트를
 * 픽셀 순서대로 채워 넣는다.
 */
object StegoImageCodec {

    /** 스테가노그래피 채널. */
    enum class Channel(val mask: Int) {
        R(0x00FF0000),
        G(0x0000FF00),
        B(0x000000FF)
    }

    const val MAGIC = "PST2"
    const val VERSION = 1
    private const val HEADER_BYTES = 9 // MAGIC(4) + VERSION(1) + LEN(4)

    private const val SALT_BYTES = 16
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128
    /**
     * The salt size, IV size and iteration count all shape the stored format and the derived key,
     * so changing any of them leaves earlier images undecryptable.
     */
    private const val PBKDF2_ITERATIONS = 120_000

    /** RGB 픽셀당 3비트 LSB 로 담을 수 있는 바이트 수(헤더 제외). */
    fun capacityBytes(width: Int, height: Int): Int {
        if (width <= 0 || height <= 0) return 0
        val totalBits = width.toLong() * height * 3L // RGB 픽셀당 3비트
        // For example, a 10x10 image gives 300 bits, which is 37 whole bytes; minus the 9-byte
        // header that leaves 28. Very small images give a negative value, so embed rejects every
        // payload for them.
        return (totalBits / 8L).toInt() - HEADER_BYTES
    }

    /** 메시지를 LSB 에 심은 새 픽셀배열을 반환한다. 픽셀 부족, 빈 메시지, 용량 초과 시 null. */
    fun embed(pixels: IntArray, width: Int, height: Int, payload: ByteArray): IntArray? {
        if (pixels.size < width * height) return null
        if (payload.isEmpty() || payload.size > capacityBytes(width, height)) return null

        val frame = ByteBuffer.allocate(HEADER_BYTES + payload.size)
            .put(MAGIC.toByteArray(Charsets.US_ASCII))
            .put(VERSION.toByte())
            .putInt(payload.size)
            .put(payload)
            .array()

        // This works on a copy so the caller's pixels stay untouched. Pixels after the last frame
        // bit keep their original values.
        val out = pixels.copyOf()
        var bitIdx = 0
        val totalBits = frame.size * 8
        for (pixel in 0 until width * height) {
            if (bitIdx >= totalBits) break
            val argb = out[pixel]
            // Alpha is carried over unchanged; only the low bit of R, G and B is rewritten.
            val a = (argb shr 24) and 0xFF
            var r = (argb shr 16) and 0xFF
            var g = (argb shr 8) and 0xFF
            var b = argb and 0xFF
            val channels = intArrayOf(r, g, b)
            for (c in 0 until 3) {
                if (bitIdx >= totalBits) break
                // Frame bits go MSB first and fill R, G and B of each pixel in turn. The 9-byte
                // header (72 bits) therefore occupies pixels 0 to 23, and the payload starts at
                // pixel 24.
                val bit = (frame[bitIdx / 8].toInt() shr (7 - (bitIdx % 8))) and 1
                channels[c] = (channels[c] and 0xFE) or bit
                bitIdx++
            }
            r = channels[0]; g = channels[1]; b = channels[2]
            out[pixel] = (a shl 24) or (r shl 16) or (g shl 8) or b
        }
        return out
    }

    /** LSB 에서 메시지를 추출한다. magic/version 불일치 또는 길이 이상 시 null. */
    fun extract(pixels: IntArray, width: Int, height: Int): ByteArray? {
        if (pixels.size < width * height) return null
        val maxBits = pixels.size * 3
        val header = readBytes(maxBits, pixels, 0, HEADER_BYTES) ?: return null
        if (!header.copyOfRange(0, 4).contentEquals(MAGIC.toByteArray(Charsets.US_ASCII))) return null
        if (header[4].toInt() != VERSION) return null
        val len = ByteBuffer.wrap(header, 5, 4).int
        // This rejects a corrupt or random length before readBytes allocates that many bytes.
        if (len <= 0 || len > capacityBytes(width, height)) return null
        return readBytes(maxBits, pixels, HEADER_BYTES * 8, len)
    }

    private fun bitAt(pixels: IntArray, bitIndex: Int): Int {
        // Bit n lives in pixel n / 3, in channel n % 3 in R, G, B order, mirroring embed.
        val argb = pixels[bitIndex / 3]
        val channelBit = bitIndex % 3
        val channel = when (channelBit) {
            0 -> (argb shr 16) and 0xFF
            1 -> (argb shr 8) and 0xFF
            else -> argb and 0xFF
        }
        return channel and 1
    }

    private fun readBytes(maxBits: Int, pixels: IntArray, fromBit: Int, count: Int): ByteArray? {
        // This refuses reads past the last available bit instead of indexing outside pixels.
        if (fromBit + count * 8 > maxBits) return null
        val out = ByteArray(count)
        for (i in 0 until count) {
            var value = 0
            for (j in 0 until 8) value = (value shl 1) or bitAt(pixels, fromBit + i * 8 + j)
            out[i] = value.toByte()
        }
        return out
    }

    /** passphrase(8자 이상) 기반 AES-256-GCM 암호화. 결과 = SALT + IV + CIPHERTEXT. */
    fun encrypt(payload: ByteArray, passphrase: String, random: SecureRandom = SecureRandom()): ByteArray {
        require(passphrase.length >= 8) { "사진 암호는 8자 이상" }
        val salt = ByteArray(SALT_BYTES).also { random.nextBytes(it) }
        val key = deriveKey(passphrase, salt)
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, so the provider generates one. It is read back from cipher.iv and
            // stored after the salt.
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
            val ciphertext = cipher.doFinal(payload)
            val out = ByteBuffer.allocate(SALT_BYTES + IV_BYTES + ciphertext.size)
            out.put(salt).put(cipher.iv).put(ciphertext)
            out.array()
        } finally {
            // The derived key bytes are wiped whether or not encryption succeeds.
            key.fill(0.toByte())
        }
    }

    /** decrypt — 잘못된 passphrase 또는 변조 시 null(GCM 태그 검증 실패). */
    fun decrypt(blob: ByteArray, passphrase: String): ByteArray? {
        // A blob no longer than salt, IV and the 16-byte tag (44 bytes) holds no ciphertext.
        if (blob.size <= SALT_BYTES + IV_BYTES + TAG_BITS / 8) return null
        // A wrong passphrase or altered data fails the GCM tag check in doFinal, and runCatching
        // turns that into null.
        return runCatching {
            val salt = blob.copyOfRange(0, SALT_BYTES)
            val iv = blob.copyOfRange(SALT_BYTES, SALT_BYTES + IV_BYTES)
            val cipherText = blob.copyOfRange(SALT_BYTES + IV_BYTES, blob.size)
            val key = deriveKey(passphrase, salt)
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
                cipher.doFinal(cipherText)
            } finally {
                key.fill(0.toByte())
            }
        }.getOrNull()
    }

    /** 암호화→임베딩→추출→복호화 자가 검사(합성 64x64). 용량: (64*64*3/8) - 9 = 1527 바이트. */
    fun selfTest(): Boolean {
        val width = 64
        val height = 64
        val pixels = IntArray(width * height) { i -> (0xFF shl 24) or ((i * 2654435761L).toInt()) }
        val plain = "PULSAR STEGO SELF TEST".toByteArray(Charsets.UTF_8)
        val encrypted = encrypt(plain, "pulsar-stego-test")
        val stego = embed(pixels, width, height, encrypted) ?: return false
        val extracted = extract(stego, width, height) ?: return false
        val decrypted = decrypt(extracted, "pulsar-stego-test") ?: return false
        // This compares without stopping at the first differing byte.
        return MessageDigest.isEqual(decrypted, plain)
    }

    private fun deriveKey(passphrase: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(passphrase.toCharArray(), salt, PBKDF2_ITERATIONS, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // This clears the spec's copy of the passphrase characters; the caller's String is
            // unaffected.
            spec.clearPassword()
        }
    }

    /** ByteArray → Base64 문자열. */
    fun toBase64(bytes: ByteArray): String =
        Base64.getEncoder().encodeToString(bytes)

    data class Info(val capacityBytes: Int, val usedBytes: Int, val encrypted: Boolean)
}
