package com.belretra.pulsar.mesh

import java.security.MessageDigest

/**
 * 확률적 블룸 필터.
 * "이 키를 이전에 봤을 수도 있는가"라는 질문에 확률적으로 답한다.
 *
 * @param bitCount  내부 비트 배열 크기(오탐률 ≈ (1 - e^(-kn/m))^k).
 * @param hashCount k개의 해시 함수 사용.
 */
class BloomFilter(
    private val bitCount: Int = 8_192,
    private val hashCount: Int = 3
) {
    /**
     * Rounds up to whole bytes: 8,192 bits gives 1,024 bytes.
     */
    private val bits = ByteArray((bitCount + Byte.SIZE_BITS - 1) / Byte.SIZE_BITS)
    /**
     * One shared MessageDigest is not thread-safe, which is why add and mightContain are
     * synchronized.
     */
    private val digest = MessageDigest.getInstance("SHA-256")

    @Synchronized
    fun add(key: ByteArray) {
        for (pos in positions(key)) setBit(pos)
    }

    @Synchronized
    fun mightContain(key: ByteArray): Boolean = positions(key).all { getBit(it) }

    /** 이중 해시 기법: 한 번의 SHA-256 다이제스트로 k개의 위치 모두를 유도한다. */
    private fun positions(key: ByteArray): IntArray {
        val h = digest.digest(key)
        val h1 = readInt(h, 0) and Int.MAX_VALUE
        // Parsed as (x or 1) and MAX_VALUE, so h2 is odd and non-negative, giving a nonzero step.
        val h2 = readInt(h, 4) or 1 and Int.MAX_VALUE
        // Long math avoids overflow; each position lands in 0 until bitCount.
        return IntArray(hashCount) { i -> ((h1 + i.toLong() * h2) % bitCount).toInt() }
    }

    private fun readInt(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xFF) shl 24) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 16) or
            ((bytes[offset + 2].toInt() and 0xFF) shl 8) or
            (bytes[offset + 3].toInt() and 0xFF)

    private fun setBit(position: Int) {
        bits[position / 8] = (bits[position / 8].toInt() or (1 shl (position % 8))).toByte()
    }

    private fun getBit(position: Int): Boolean =
        (bits[position / 8].toInt() shr (position % 8)) and 1 == 1

    @Synchronized fun clear() = bits.fill(0)
}
