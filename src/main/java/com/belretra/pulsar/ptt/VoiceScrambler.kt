package com.belretra.pulsar.ptt

import com.belretra.pulsar.core.VoiceMask
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin

/**
 * 실시간 음성 변조기 — 16-bit LE / 8kHz / mono PCM 프레임을 같은 길이로 변조한다.
 *
 *  - [VoiceMask.OFF]   그대로 통과
 *  - [VoiceMask.LOW]   피치 ×0.72(−28%). 지연선 피치 시프트라 포먼트도 함께 내려가 성문이 가려진다
 *  - [VoiceMask.HIGH]  피치 ×1.38(+38%), 포먼트 상향
 *  - [VoiceMask.ROBOT] 82 Hz 링 변조 뒤 300~3000 Hz 대역 제한
 *
 * 지연선·위상·필터 상태는 프레임 사이에 이어지므로 프레임 경계에서 끊기지 않는다.
 * [reset] 은 새 녹음을 시작할 때 그 상태를 지운다. 녹음 스레드 하나에서만 부른다.
 */
class VoiceScrambler {

    @Volatile private var preset: VoiceMask = VoiceMask.OFF

    // 피치 시프트: 입력을 지연선에 쓰고, 지연이 창 길이 안에서 미끄러지는 두 탭을 삼각 창으로 섞어 읽는다.
    private val line = FloatArray(LINE_SIZE)
    private var writePos = 0
    private var sweep = 0.0

    // 링 변조 위상과 대역 제한 필터 상태
    private var ringPhase = 0.0
    private var hpIn = 0f
    private var hpOut = 0f
    private var lpOut = 0f

    fun setPreset(mask: VoiceMask) {
        preset = mask
    }

    fun reset() {
        line.fill(0f)
        writePos = 0
        sweep = 0.0
        ringPhase = 0.0
        hpIn = 0f
        hpOut = 0f
        lpOut = 0f
    }

    /** [frame] 을 변조한 같은 길이의 새 배열. 홀수 길이의 마지막 바이트는 그대로 둔다. */
    fun process(frame: ByteArray): ByteArray {
        val mask = preset
        if (mask == VoiceMask.OFF) return frame.copyOf()
        val out = ByteArray(frame.size)
        var i = 0
        while (i + 1 < frame.size) {
            val x = ((frame[i].toInt() and 0xFF) or (frame[i + 1].toInt() shl 8)).toShort().toFloat()
            val y = when (mask) {
                VoiceMask.LOW -> shift(x, LOW_RATIO)
                VoiceMask.HIGH -> shift(x, HIGH_RATIO)
                VoiceMask.ROBOT -> robot(x)
                VoiceMask.OFF -> x
            }
            val v = y.toInt().coerceIn(-32768, 32767)
            out[i] = (v and 0xFF).toByte()
            out[i + 1] = ((v shr 8) and 0xFF).toByte()
            i += 2
        }
        if (i < frame.size) out[i] = frame[i]
        return out
    }

    /** 샘플 하나의 피치를 [ratio] 배로 옮긴다(지연의 기울기 = 1 − ratio). */
    private fun shift(x: Float, ratio: Double): Float {
        line[writePos] = x
        sweep += 1.0 - ratio
        if (sweep < 0.0) sweep += WINDOW
        if (sweep >= WINDOW) sweep -= WINDOW
        val other = (sweep + WINDOW / 2.0) % WINDOW
        // 삼각 창 두 개는 합이 늘 1이고, 지연이 창 끝에서 되감기는 순간 그 탭의 무게는 0이다.
        val y = tap(sweep) * weight(sweep) + tap(other) * weight(other)
        writePos = (writePos + 1) and (LINE_SIZE - 1)
        return y.toFloat()
    }

    private fun tap(delay: Double): Double {
        val pos = writePos - delay - 1.0
        val base = kotlin.math.floor(pos)
        val frac = pos - base
        val a = line[base.toInt() and (LINE_SIZE - 1)]
        val b = line[(base.toInt() + 1) and (LINE_SIZE - 1)]
        return a + (b - a) * frac
    }

    private fun weight(delay: Double): Double = 1.0 - abs(2.0 * delay / WINDOW - 1.0)

    private fun robot(x: Float): Float {
        val ring = x * sin(ringPhase).toFloat()
        ringPhase += 2.0 * PI * RING_HZ / SAMPLE_RATE
        if (ringPhase >= 2.0 * PI) ringPhase -= 2.0 * PI
        // 1차 고역 통과(300 Hz) 뒤 1차 저역 통과(3000 Hz)
        hpOut = HP_A * (hpOut + ring - hpIn)
        hpIn = ring
        lpOut += LP_A * (hpOut - lpOut)
        return lpOut * ROBOT_GAIN
    }

    private companion object {
        const val SAMPLE_RATE = 8_000.0
        const val LOW_RATIO = 0.72
        const val HIGH_RATIO = 1.38
        /** 피치 시프트 창: 320샘플 = 40 ms. */
        const val WINDOW = 320.0
        /** 지연선 길이(2의 거듭제곱, 창 + 보간 여유보다 크다). */
        const val LINE_SIZE = 512
        const val RING_HZ = 82.0
        /** 링 변조로 줄어든 평균 진폭(≈1/√2)과 필터 손실을 되돌리는 이득. */
        const val ROBOT_GAIN = 1.6f
        val HP_A = exp(-2.0 * PI * 300.0 / SAMPLE_RATE).toFloat()
        val LP_A = (1.0 - exp(-2.0 * PI * 3000.0 / SAMPLE_RATE)).toFloat()
    }
}
