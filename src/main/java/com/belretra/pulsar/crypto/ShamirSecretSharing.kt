package com.belretra.pulsar.crypto

import java.security.SecureRandom

/**
 * Shamir 비밀 분산 — GF(256) (AES 다항식 x^8+x^4+x^3+x+1) 위에서 바이트마다 따로 나눈다.
 *
 * [split] 은 차수 threshold-1 의 무작위 다항식을 바이트마다 만들고 x = 1..count 에서의 값을
 * 조각으로 준다. threshold 개 이상의 서로 다른 조각이면 [combine] 이 x = 0 에서의
 * 라그랑주 보간으로 비밀을 되살리고, 그보다 적으면 비밀에 대한 정보가 없다.
 */
object ShamirSecretSharing {

    /** 조각 하나: 평가점 [index] (1..255) 와 비밀 길이만큼의 [value]. */
    class Share(val index: Int, val value: ByteArray)

    private val random = SecureRandom()

    private val EXP = IntArray(512)
    private val LOG = IntArray(256)

    init {
        var x = 1
        for (i in 0 until 255) {
            EXP[i] = x
            LOG[x] = i
            // 생성원 3 을 곱한다: x*3 = x*2 xor x
            x = x xor ((x shl 1) xor (if (x and 0x80 != 0) 0x11B else 0))
        }
        for (i in 255 until 512) EXP[i] = EXP[i - 255]
    }

    fun split(secret: ByteArray, threshold: Int, count: Int): List<Share> {
        require(threshold in 1..count) { "임계값 $threshold 는 1..$count 이어야 합니다" }
        require(count <= 255) { "조각은 최대 255개" }
        val values = List(count) { ByteArray(secret.size) }
        val coeffs = ByteArray(threshold)
        for (b in secret.indices) {
            random.nextBytes(coeffs)
            coeffs[0] = secret[b]
            for (s in 0 until count) {
                val x = s + 1
                // 호너법: 최고차 계수부터
                var y = 0
                for (c in threshold - 1 downTo 0) y = mul(y, x) xor (coeffs[c].toInt() and 0xFF)
                values[s][b] = y.toByte()
            }
        }
        coeffs.fill(0)
        return values.mapIndexed { s, v -> Share(s + 1, v) }
    }

    fun combine(shares: List<Share>): ByteArray {
        require(shares.isNotEmpty()) { "조각이 없습니다" }
        require(shares.map { it.index }.toSet().size == shares.size) { "같은 조각이 겹쳤습니다" }
        val size = shares.first().value.size
        require(shares.all { it.value.size == size && it.index in 1..255 }) { "조각 형식이 맞지 않습니다" }
        val out = ByteArray(size)
        for ((i, si) in shares.withIndex()) {
            // x = 0 에서의 라그랑주 기저값 l_i(0) = Π x_j / (x_j - x_i), GF(256) 에서 뺄셈은 xor
            var basis = 1
            for ((j, sj) in shares.withIndex()) {
                if (i == j) continue
                basis = mul(basis, div(sj.index, sj.index xor si.index))
            }
            for (b in 0 until size) {
                out[b] = (out[b].toInt() xor mul(si.value[b].toInt() and 0xFF, basis)).toByte()
            }
        }
        return out
    }

    private fun mul(a: Int, b: Int): Int =
        if (a == 0 || b == 0) 0 else EXP[LOG[a] + LOG[b]]

    private fun div(a: Int, b: Int): Int =
        if (a == 0) 0 else EXP[LOG[a] + 255 - LOG[b]]
}
