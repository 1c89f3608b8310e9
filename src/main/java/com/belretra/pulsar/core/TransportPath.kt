package com.belretra.pulsar.core

/**
 * 오프라인 전송 경로: Wi-Fi Direct, BLE, LoRa, 초음파와 각 최대 도달 거리(m).
 */
enum class TransportPath(val label: String, val detail: String, val maxRangeMeters: Int) {
    WIFI_DIRECT("Wi-Fi Direct", "고대역 · 재밍에 가장 취약", 120),
    BLE("BLE", "저전력 · 중거리", 80),
    /**
     * maxRangeMeters for LoRa stores the 10 km upper bound.
     */
    LORA("LoRa", "3~10 km · 초저속 단문", 10000),
    ULTRASONIC("초음파", "수십 m · 완전 근거리 백업", 30)
}
