package com.belretra.pulsar.ptt

import kotlin.math.exp
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * PTT 안내음(송신/수신) PCM 합성기. 16kHz, 16-bit LE 모노 PCM 을 반환한다.
 *
 *   - 진폭 0.6 — 32767 풀스케일의 약 60%
 *   - 각 음 시작/끝 5ms 페이드인/아웃으로 클릭/팝 방지
 */
object PttBeepSynth {

    const val SAMPLE_RATE = 16000
    private const val AMPLITUDE = 0.6
    private const val FADE_MILLIS = 5     // 클릭/팝 방지용 진입/퇴장 페이드

    /** 송신 시작 — 1200Hz, 짧은 무음, 1800Hz. */
    fun transmitStart(): ByteArray = build {
        tone(1200, 55)
        silence(15)
        tone(1800, 65)
    }

    /** 송신 종료 — 1650Hz 톤 + 짧은 스퀄치 꼬리. */
    fun transmitEnd(): ByteArray = build {
        tone(1650, 85)
        squelch(35)
    }

    /** 수신 진입 — 900Hz, 짧은 무음, 1250Hz. */
    fun receiveCue(): ByteArray = build {
        tone(900, 45)
        silence(10)
        tone(1250, 55)
    }

    private class Builder {
        val out = ArrayList<Short>(2048)

        fun silence(ms: Int) {
            repeat(ms * SAMPLE_RATE / 1000) { out.add(0) }
        }

        fun tone(freqHz: Int, ms: Int) {
            // For example, 55 ms gives 880 samples at 16 kHz.
            val n = ms * SAMPLE_RATE / 1000
            // 5 ms is 80 samples. The cap at half the tone keeps fade-in and fade-out from
            // overlapping on very short tones.
            val fade = (SAMPLE_RATE * FADE_MILLIS / 1000).coerceAtMost(n / 2)
            for (i in 0 until n) {
                val env = when {
                    fade == 0 -> 1.0
                    i < fade -> i.toDouble() / fade
                    // The last sample gets 1/fade, not zero.
                    i >= n - fade -> (n - i).toDouble() / fade
                    else -> 1.0
                }
                val s = sin(2.0 * Math.PI * freqHz * i / SAMPLE_RATE) * AMPLITUDE * env
                out.add((s * Short.MAX_VALUE).toInt().toShort())
            }
        }

        /** 짧은 페이드아웃 백색소음 — 스퀄치 꼬리의 질감을 흉내낸다. */
        fun squelch(ms: Int) {
            val n = ms * SAMPLE_RATE / 1000
            // With a fixed seed, every squelch tail is identical. Int multiplication wraps on
            // overflow, which this linear congruential step relies on.
            var seed = 625341585
            for (i in 0 until n) {
                seed = seed * 1103515245 + 12345
                // This takes 15 bits from the upper half, giving noise in about −0.5..0.5.
                val noise = ((seed ushr 16) and 0x7FFF) / 32767.0 - 0.5
                val env = exp(-4.0 * i / n.coerceAtLeast(1))
                // The peak is about 0.6 × 0.5 × 0.18 ≈ 5% of full scale.
                val s = AMPLITUDE * noise * 0.18 * env
                out.add((s * Short.MAX_VALUE).toInt().toShort())
            }
        }

        fun build(): ByteArray {
            val bytes = ByteArray(out.size * 2)
            out.forEachIndexed { idx, s ->
                bytes[idx * 2] = (s.toInt() and 0xFF).toByte()
                // Samples are written little-endian, low byte first.
                bytes[idx * 2 + 1] = (s.toInt() shr 8 and 0xFF).toByte()
            }
            return bytes
        }
    }

    private fun build(block: Builder.() -> Unit): ByteArray = Builder().apply(block).build()

    /** 16비트 LE mono PCM 길이(ms). */
    fun millisOf(pcm: ByteArray): Int = if (pcm.size == 0) 0 else (pcm.size / 2 * 1000) / SAMPLE_RATE
}
