/*
 * Holds one encoded transmission: raw bytes, hex form, CRC and source text.
 */
package com.belretra.pulsar.core

data class OpticalPacket(
    val bytes: ByteArray,
    val hex: String,
    val crc: String,
    val text: String,
)
