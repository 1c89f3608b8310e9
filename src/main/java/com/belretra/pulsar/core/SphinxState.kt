/*
 * Immutable snapshot of a packet sender's settings and counters; the defaults describe a stopped
 * sender with 512-size packets and a 3000 ms mean interval.
 */
package com.belretra.pulsar.core

data class SphinxState(
    val running: Boolean = false,
    val packetSize: Int = 512,
    val coverSent: Int = 0,
    val realSent: Int = 0,
    val meanIntervalMillis: Long = 3000,
    val lastIntervalMillis: Long = 0,
    val lastPacketHex: String = "",
    val lastRoute: String = "",
)
