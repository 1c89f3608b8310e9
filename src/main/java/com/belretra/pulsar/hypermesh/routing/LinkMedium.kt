/*
 * Enumerates the transport media for a link, each with a user-facing label, some in Korean.
 */
package com.belretra.pulsar.hypermesh.routing

enum class LinkMedium(val label: String) {
    NEARBY_CONNECTIONS("근거리(BLE/Wi-Fi Direct)"),
    WIFI_DIRECT("Wi-Fi Direct"),
    WIFI_AWARE("Wi-Fi Aware"),
    BLUETOOTH_LE("BLE"),
    INTERNET_P2P("인터넷 P2P"),
    LORA_EXTERNAL("LoRa 동글"),
    OTHER("기타"),
}
