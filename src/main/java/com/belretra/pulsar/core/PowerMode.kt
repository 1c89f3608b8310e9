package com.belretra.pulsar.core

/**
 * 전원 모드 3종. 각 모드는 제목, 설명, 예상 대기 시간(시간), 소비 전력(mW), 듀티(%)를 가진다.
 */
enum class PowerMode(
    val title: String,
    val detail: String,
    val standbyHours: Int,
    val milliwatts: Double,
    val dutyPercent: Int,
) {
    /**
     * These figures are fixed per mode; standbyHours is not computed from milliwatts or
     * dutyPercent anywhere in this enum.
     */
    ULTRA(
        "극절전 · BLE 5초 듀티사이클",
        "SCAN 0.4s / SLEEP 4.6s · 음성 불가",
        standbyHours = 96, milliwatts = 0.4, dutyPercent = 2,
    ),
    STANDARD(
        "표준 · BLE 상시 + 세션 시 Wi-Fi",
        "DUTY 12% · 메시 + 단문 음성",
        standbyHours = 46, milliwatts = 6.0, dutyPercent = 12,
    ),
    PERFORMANCE(
        "고성능 · Wi-Fi Direct 상시",
        "DUTY 100% · 고음질 PTT · 2-Hop 중계",
        standbyHours = 9, milliwatts = 240.0, dutyPercent = 100,
    ),
}
