package com.belretra.pulsar.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * HKDF (RFC 5869) 구현체.
 *
 *  − Extract : PRK = HMAC-SHA256(salt, IKM)
 *  − Expand  : OKM = T(1) || T(2) || ... where T(i) = HMAC-SHA256(PRK, T(i-1) || info || i)
 */
object Hkdf {
    private const val ALGORITHM: String = "HmacSHA256"

    /** salt가 비어 있으면 32바이트 0으로 대체한다. */
    fun extract(salt: ByteArray, ikm: ByteArray): ByteArray {
        val mac = Mac.getInstance(ALGORITHM)
        // Per RFC 5869, a missing salt is HashLen zero bytes, which is 32 for SHA-256.
        val key = if (salt.isEmpty()) ByteArray(32) else salt
        mac.init(SecretKeySpec(key, ALGORITHM))
        return mac.doFinal(ikm)
    }

    /** length(1..8160)를 확인하고 length 길이의 OKM을 반환한다. */
    fun expand(prk: ByteArray, info: ByteArray, length: Int): ByteArray {
        // The block counter is a single byte, so at most 255 blocks of 32 bytes can be produced,
        // giving 8160 bytes.
        require(length in 1..255 * 32) { "invalid HKDF length: $length" }
        val mac = Mac.getInstance(ALGORITHM)
        mac.init(SecretKeySpec(prk, ALGORITHM))
        val okm = ByteArray(length)
        var t = ByteArray(0)
        var pos = 0
        var i = 1
        while (pos < length) {
            // t is empty for the first block, matching T(0) as the empty string.
            mac.update(t)
            mac.update(info)
            mac.update(i.toByte())
            t = mac.doFinal()
            // The last block is truncated. For example, length 40 takes all 32 bytes of T(1) and 8
            // bytes of T(2).
            val toCopy = minOf(t.size, length - pos)
            System.arraycopy(t, 0, okm, pos, toCopy)
            pos += toCopy
            i++
        }
        return okm
    }

    /** 한 번에 extract + expand. */
    fun derive(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int = 32): ByteArray =
        expand(extract(salt, ikm), info, length)
}
