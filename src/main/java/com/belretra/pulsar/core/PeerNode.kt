/*
 * Immutable peer snapshot: position, distance, battery, rssi, link and hops, all required.
 */
package com.belretra.pulsar.core

data class PeerNode(
    val id: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val distanceMeters: Int,
    val batteryPercent: Int,
    val rssi: Int,
    val link: String,
    val hops: Int,
)
