package com.belretra.pulsar.ptt

/**
 * IMA ADPCM (4비트) 코덱 — 8 kHz PCM16LE 를 4:1 로 압축한다.
 *
 * 블록 = 3바이트 헤더(시작 예측값 int16 LE + 스텝 인덱스 1바이트) + 바이트당 2샘플
 * (하위 니블이 먼저). 헤더는 출력 샘플이 아니므로 n 바이트 블록은 (n - 3) * 2 샘플로 풀린다.
 * 홀수 샘플 수는 마지막 니블을 0으로 채워 한 샘플이 늘어난다.
 */
object ImaAdpcm {

    private const val HEADER_BYTES = 3

    private val INDEX_TABLE = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8)

    private val STEP_TABLE = intArrayOf(
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
        337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
        2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
        15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767,
    )

    /** PCM16LE -> ADPCM 블록. 끝의 홀수 바이트는 버린다. */
    fun encode(pcm: ByteArray): ByteArray {
        val samples = pcm.size / 2
        val out = ByteArray(HEADER_BYTES + (samples + 1) / 2)
        var predictor = if (samples > 0) sampleAt(pcm, 0) else 0
        var index = 0
        out[0] = predictor.toByte()
        out[1] = (predictor shr 8).toByte()
        out[2] = index.toByte()
        for (i in 0 until samples) {
            val step = STEP_TABLE[index]
            var diff = sampleAt(pcm, i) - predictor
            var nibble = 0
            if (diff < 0) { nibble = 8; diff = -diff }
            var delta = step shr 3
            if (diff >= step) { nibble = nibble or 4; diff -= step; delta += step }
            if (diff >= step shr 1) { nibble = nibble or 2; diff -= step shr 1; delta += step shr 1 }
            if (diff >= step shr 2) { nibble = nibble or 1; delta += step shr 2 }
            predictor = (if (nibble and 8 != 0) predictor - delta else predictor + delta).coerceIn(-32768, 32767)
            index = (index + INDEX_TABLE[nibble]).coerceIn(0, STEP_TABLE.lastIndex)
            val o = HEADER_BYTES + i / 2
            out[o] = if (i % 2 == 0) nibble.toByte() else (out[o].toInt() or (nibble shl 4)).toByte()
        }
        return out
    }

    /** ADPCM 블록 -> PCM16LE. 헤더보다 짧은 입력은 빈 배열. */
    fun decode(adpcm: ByteArray): ByteArray {
        if (adpcm.size <= HEADER_BYTES) return ByteArray(0)
        var predictor = ((adpcm[0].toInt() and 0xFF) or (adpcm[1].toInt() shl 8)).toShort().toInt()
        var index = (adpcm[2].toInt() and 0xFF).coerceIn(0, STEP_TABLE.lastIndex)
        val out = ByteArray((adpcm.size - HEADER_BYTES) * 4)
        var o = 0
        for (b in HEADER_BYTES until adpcm.size) {
            val byte = adpcm[b].toInt() and 0xFF
            for (nibble in intArrayOf(byte and 0x0F, byte shr 4)) {
                val step = STEP_TABLE[index]
                var delta = step shr 3
                if (nibble and 4 != 0) delta += step
                if (nibble and 2 != 0) delta += step shr 1
                if (nibble and 1 != 0) delta += step shr 2
                predictor = (if (nibble and 8 != 0) predictor - delta else predictor + delta).coerceIn(-32768, 32767)
                index = (index + INDEX_TABLE[nibble]).coerceIn(0, STEP_TABLE.lastIndex)
                out[o++] = predictor.toByte()
                out[o++] = (predictor shr 8).toByte()
            }
        }
        return out
    }

    private fun sampleAt(pcm: ByteArray, i: Int): Int =
        ((pcm[2 * i].toInt() and 0xFF) or (pcm[2 * i + 1].toInt() shl 8)).toShort().toInt()
}
