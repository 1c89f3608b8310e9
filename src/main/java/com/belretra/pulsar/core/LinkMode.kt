/*
 * Two link transports, each with a display title and detail text.
 */
package com.belretra.pulsar.core

enum class LinkMode(val title: String, val detail: String) {
    WIFI_DIRECT("Wi-Fi Direct", "고음질 음성 · Opus 24k"),
    BLE("BLE 초경량", "단문 버스트 · 1.2k")
}
