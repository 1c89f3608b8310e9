/*
 * Snapshot of a LoRa radio link: adapter, radio settings, signal readings, sent frames and peers.
 */
package com.belretra.pulsar.core

/**
 * Defaults describe a disconnected link with preset radio values; copy() yields updated snapshots.
 */
data class LoRaState(
    val connected: Boolean = false,
    val adapterName: String = "LoRa 동글 (데모)",
    val frequencyMhz: Double = 868.1,
    val spreadingFactor: Int = 9,
    val bandwidthKhz: Int = 125,
    val rssi: Int = -118,
    val distanceKm: Double = 4.2,
    val sentFrames: Int = 0,
    val nodes: List<PeerNode> = emptyList(),
)
