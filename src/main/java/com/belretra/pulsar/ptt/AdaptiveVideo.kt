package com.belretra.pulsar.ptt

import kotlin.ranges.coerceIn

/**
 * 피어 혼잡도에 따른 적응형 비디오 프로파일 선택.
 *
 * 혼잡도(0..1) 가 높을수록 해상도/프레임/비트레이트를 낮춘다. 음성이 도는 중(voiceActive)에는
 * 비디오를 더 보수적으로 깎아 음성 품질·지연을 보호한다.
 */
object AdaptiveVideo {

    data class Quality(
        val width: Int,
        val height: Int,
        val fps: Int,
        val bitrateKbps: Int
    ) {
        /** 진단/로그 표기용. */
        val label: String get() = "${width}x$height · ${fps}fps · ${bitrateKbps}kbps"
    }

    // 세로(portrait) 기준 프로파일.
    val HIGH = Quality(720, 1280, 24, 900)
    val MEDIUM = Quality(480, 854, 20, 450)
    val LOW = Quality(360, 640, 15, 220)
    val VOICE_FIRST = Quality(240, 426, 10, 90)

    /**
     * @param congestion 0.0(쾌적) ~ 1.0(혼잡). 범위 밖 값은 0..1 로 clamp.
     * @param voiceActive 지금 음성이 도는 중인지 — 참이면 비디오를 더 보수화.
     */
    fun select(congestion: Double, voiceActive: Boolean): Quality {
        val c = congestion.coerceIn(0.0, 1.0)
        return when {
            // Thresholds are checked from the top down, so each branch only sees values below the
            // one before it; at 0.85 or more, voiceActive has no effect.
            c >= 0.85 -> VOICE_FIRST               // 매우 혼잡 → 음성 보호 최우선
            c >= 0.65 -> if (voiceActive) VOICE_FIRST else LOW
            // With voice active, each band drops one profile. For example, c = 0.5 gives MEDIUM
            // when silent and LOW with voice.
            c >= 0.40 -> if (voiceActive) LOW else MEDIUM
            c >= 0.20 -> if (voiceActive) MEDIUM else HIGH
            else -> HIGH                           // 쾌적 → 최고 품질
        }
    }
}
