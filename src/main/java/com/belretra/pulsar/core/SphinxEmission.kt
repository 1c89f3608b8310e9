/*
 * Pairs one SphinxPacket with an interval given in milliseconds.
 */
package com.belretra.pulsar.core

data class SphinxEmission(
    val packet: SphinxPacket,
    val intervalMillis: Long,
)
