/*
 * Holds one routing outcome as an immutable value; the defaults describe auto mode resolved to
 * offline mesh at 0 kbps.
 */
package com.belretra.pulsar.core

data class RouteDecision(
    val requested: TransportMode = TransportMode.AUTO,
    val effective: TransportMode = TransportMode.OFFLINE_MESH,
    val link: String = "확인 전",
    val reason: String = "연결 감지 대기",
    val downstreamKbps: Int = 0,
    val videoProfile: String = "영상 없음 · 오프라인 메시",
    val audioProfile: String = "Opus 16kHz · BLE 단문"
) {
    val isAuto: Boolean get() = requested == TransportMode.AUTO
    /**
     * Built from the effective mode, not the requested one.
     */
    val label: String get() = "${effective.title} · ${effective.badge}"
}
