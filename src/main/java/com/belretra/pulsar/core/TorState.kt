/*
 * Immutable snapshot of a Tor connection status, with two derived display strings.
 */
package com.belretra.pulsar.core

data class TorState(
    val enabled: Boolean = false,
    val mode: String = "OFF",
    val onionAddress: String = "—",
    val socksPort: Int = 9050,
    val realTor: Boolean = false,
    val relayedPackets: Int = 0,
    val queuedPackets: Int = 0,
    val lastError: String = "",
) {
    /**
     * Addresses longer than 18 characters keep the first 10, an ellipsis and the last 6, so a
     * 22-character address becomes 17 characters; the default dash is returned unchanged.
     */
    val shortAddress: String
        get() = if (onionAddress.length > 18) "${onionAddress.take(10)}…${onionAddress.takeLast(6)}" else onionAddress

    /**
     * Any unrecognised mode, including the default "OFF", falls through to the offline label.
     */
    val bridgeLabel: String
        get() = when (mode) {
            "ONLINE" -> "Tor 직통 · IP 비노출"
            "CONNECTING" -> "회선 협상 중"
            "DEMO" -> "데모 회선 · Orbot 미검출"
            "ERROR" -> "회선 오류"
            else -> "오프라인 전용"
        }
}
