package com.belretra.pulsar.net

import com.belretra.pulsar.core.ThreatLevel

/**
 * 커버트래픽 송신 결정(순수). 사용자가 켜면 위협 등급과 무관하게 보내고,
 * 끄면 릴레이 레이트리밋(429)을 아끼기 위해 극비(🔴)에서만 자동 전송.
 */
object RelayCoverPolicy {

    /** 커버를 보낼지. */
    fun shouldSend(userEnabled: Boolean, threatLevelKey: String?): Boolean =
        userEnabled || ThreatLevel.fromKey(threatLevelKey) == ThreatLevel.SECRET

    /** 설정 화면에 표시할 한 줄 사유. */
    fun reason(userEnabled: Boolean, threatLevelKey: String?): String = when {
        // The user switch is checked first, so the reason credits the user even when the level is
        // also SECRET.
        userEnabled -> "커버 트래픽 ON · 사용자가 켬"
        shouldSend(userEnabled, threatLevelKey) -> "커버 트래픽 ON · 극비(🔴)"
        else -> "커버 트래픽 OFF · 릴레이 한도 절약(429 방지)"
    }
}
