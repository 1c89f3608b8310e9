package com.belretra.pulsar.ptt

import kotlin.math.abs
import kotlin.math.tanh
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * PCM(16-bit LE, 모노) 증폭 + 소프트 니 리미터.
 *
 *   1) [receive] 는 피크 기준 자동 이득(상한 [RX_MAX_GAIN])으로 최대한 크게 올리고,
 *   2) 리미터가 풀스케일의 [KNEE] 비율을 넘는 샘플부터 tanh 로 압축해
 *      풀스케일의 [LIMIT] 비율을 넘지 않게 한다. 작은 신호는 선형 그대로 통과.
 */
object PcmGain {

    private const val LIMIT = 0.97f          // 하드 상한(풀스케일 비율)
    private const val KNEE = 0.72f           // 이 비율 이하는 선형
    private const val TARGET_PEAK = 0.86f    // 수신 자동 이득 목표 피크(풀스케일 비율)
    const val RX_MAX_GAIN = 3.0f             // 수신 이득 상한
    const val TX_GAIN = 1.8f                 // 송신 입력 이득 상한

    /** 수신 PCM 증폭. 이득으로 크게 올린 뒤 리미터로 클리핑 차단. */
    fun receive(pcm: ByteArray): ByteArray {
        val g = gainFor(pcm, RX_MAX_GAIN)
        // gainFor never returns less than 1. A silent block or one at target peak reaches harden
        // with gain 1 and is copied unchanged, without the limiter.
        return if (g <= 1f) harden(pcm, 1f) else harden(pcm, g)
    }

    /** 송신 입력 PCM 증폭. 이미 목표 피크 이상이면 그대로. */
    fun transmit(pcm: ByteArray): ByteArray {
        val peak = peakOf(pcm)
        if (peak >= 32767f * TARGET_PEAK) return harden(pcm, 1f)
        // This aims at LIMIT rather than TARGET_PEAK, capped at TX_GAIN. For example, peak 10000
        // gives 31784/10000 ≈ 3.18, capped to 1.8. The floor of 1 avoids dividing by zero on
        // silence.
        val g = (32767f * LIMIT / peak.toFloat().coerceAtLeast(1f)).coerceAtMost(TX_GAIN)
        return harden(pcm, g)
    }

    /** PCM 피크(최대 |sample|, 16-bit). */
    fun peakOf(pcm: ByteArray): Int {
        var peak = 0
        var i = 0
        while (i + 1 < pcm.size) {
            // The little-endian low byte is masked and the high byte carries the sign; toShort
            // restores the 16-bit sign, so -32768 yields 32768.
            val v = abs(((pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)).toShort().toInt())
            if (v > peak) peak = v
            i += 2
        }
        return peak
    }

    /** 목표 피크까지 필요한 선형 이득(1..[maxGain]). */
    fun gainFor(pcm: ByteArray, maxGain: Float): Float {
        val peak = peakOf(pcm)
        if (peak <= 0) return 1f
        // For example, peak 5000 gives 28180/5000 ≈ 5.6, clamped to 3.0.
        return (32767f * TARGET_PEAK / peak).coerceIn(1f, maxGain)
    }

    /** [gain] 증폭 + 소프트 니 리미터. 이득≈1 이면 리미터 없이 원본 통과. */
    fun harden(pcm: ByteArray, gain: Float): ByteArray {
        val out = ByteArray(pcm.size)
        // This tolerance lets gains at or near 1 bypass the limiter and reproduce the input
        // samples exactly.
        val apply = gain > 1.0001f
        var i = 0
        while (i + 1 < pcm.size) {
            val x = ((pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)).toShort().toInt()
            val v = if (apply) limit(x * gain) else x
            out[i] = (v and 0xFF).toByte()
            out[i + 1] = ((v shr 8) and 0xFF).toByte()
            i += 2
        }
        if (i < pcm.size) out[i] = pcm[i]            // 남은 단일 바이트 그대로
        return out
    }

    /**
     * 소프트 니 tanh 리미터.
     *  - |x| ≤ knee : 선형
     *  - |x| >  knee : tanh 로 압축 → |out| = knee + span·tanh(u) < limit
     */
    fun limit(x: Float): Int {
        val full = 32767f
        val limit = LIMIT * full
        val knee = KNEE * full
        val xa = abs(x)
        if (xa <= knee) return x.toInt().coerceIn(-32768, 32767)
        // knee ≈ 23592, limit ≈ 31784, span ≈ 8192. x = 40000 gives u ≈ 2.0 and tanh ≈ 0.964, so
        // the output is ≈ 31491.
        val span = (limit - knee).coerceAtLeast(1f)
        val u = ((xa - knee) / span).toDouble()
        var y = (knee + span * tanh(u).toFloat())
        if (x < 0) y = -y
        return y.toInt().coerceIn(-32768, 32767)
    }
}
