/*
 * Chooses a transport path by walking a fixed priority list and taking the first entry that passes
 * every check. The jammed set is shared state: markJammed and clearJamming change it, and the next
 * select call reads it. Each select call also overwrites current.
 */
package com.belretra.pulsar.mesh

import com.belretra.pulsar.core.PowerMode
import com.belretra.pulsar.core.TransportPath

/**
 * 재밍(통신 방해) 대응 자동 경로 선택기.
 *
 * 재밍으로 표시된 경로를 건너뛰고 다음 우선순위의 가용 경로로 우회한다.
 *   1순위 Wi-Fi Direct →
 *   2순위 BLE →
 *   3순위 LoRa(연결된 경우) →
 *   4순위 Ultrasonic(근거리 백업)
 */
class AntiJammingRouter {

    data class Selection(val path: TransportPath, val reason: String)

    private val jammed = mutableSetOf<TransportPath>()
    var current: TransportPath = TransportPath.WIFI_DIRECT
        private set

    fun markJammed(path: TransportPath) { jammed.add(path) }
    fun clearJamming() { jammed.clear() }
    fun isJammed(path: TransportPath) = path in jammed
    /**
     * Returns a snapshot copy, so later marks or clears do not change a set a caller already
     * holds.
     */
    fun jammedPaths(): Set<TransportPath> = jammed.toSet()

    /**
     * 거리/전력/LoRa 연결/재밍 상태를 종합해 최적 경로를 고른다.
     */
    fun select(
        distanceMeters: Int,
        powerMode: PowerMode,
        loRaConnected: Boolean
    ): Selection {
        val order = listOf(
            TransportPath.WIFI_DIRECT,
            TransportPath.BLE,
            TransportPath.LORA,
            TransportPath.ULTRASONIC
        )
        for (path in order) {
            if (path in jammed) continue
            // A path is dropped as soon as the distance is beyond its maxRangeMeters. Only a
            // strictly greater distance excludes it.
            if (distanceMeters > path.maxRangeMeters) continue
            if (path == TransportPath.LORA && !loRaConnected) continue
            // In ULTRA mode Wi-Fi Direct is skipped even when it is unjammed and in range.
            if (path == TransportPath.WIFI_DIRECT && powerMode == PowerMode.ULTRA) continue
            current = path
            return Selection(path, reasonFor(path, distanceMeters))
        }
        // 전부 불가 시 초음파로 복귀
        current = TransportPath.ULTRASONIC
        // This line is reached when every path, ULTRASONIC included, was skipped, for example
        // because ultrasonic is jammed or out of range. Ultrasonic is still returned and recorded
        // as current.
        return Selection(TransportPath.ULTRASONIC, "모든 장거리 경로 차단 · 초음파 근거리 백업")
    }

    private fun reasonFor(path: TransportPath, distance: Int): String = when (path) {
        TransportPath.WIFI_DIRECT -> "거리 ${distance}m · 고대역 링크 유지"
        TransportPath.BLE -> if (distance > TransportPath.WIFI_DIRECT.maxRangeMeters)
            "거리 ${distance}m · Wi-Fi Direct 범위 초과 → BLE 자동 강등" else "극절전 모드 · BLE 저전력 링크"
        TransportPath.LORA -> "거리 ${distance}m · BLE 범위 초과 → LoRa 장거리 홉"
        TransportPath.ULTRASONIC -> "재밍/차단 · 초음파 근거리 백업"
    }
}
