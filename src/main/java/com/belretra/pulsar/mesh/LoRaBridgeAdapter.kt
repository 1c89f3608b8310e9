/*
 * Declares a connectable LoRa bridge adapter that reports status, received frames and log lines
 * through a Listener, plus a helper that wraps a payload in a five-byte header of magic, sequence
 * and length.
 */
package com.belretra.pulsar.mesh

import java.nio.ByteBuffer

/**
 * Long-range adapter over a LoRa bridge.
 *
 * Frame: 2 magic | 2 sequence | 1 length | ≤222 byte payload.
 */
interface LoRaBridgeAdapter {
    interface Listener {
        fun onStatus(status: Status)
        fun onFrame(frame: ByteArray)
        fun onLog(line: String)
    }

    data class Status(
        val adapterName: String,
        val connected: Boolean,
        val frequencyMhz: Double,
        val spreadingFactor: Int,
        val bandwidthKhz: Int,
        val rssi: Int,
        val distanceKm: Double,
        val sentFrames: Int
    )

    val name: String
    val isConnected: Boolean
    fun connect(listener: Listener): Boolean
    fun disconnect()
    fun send(payload: ByteArray): Boolean

    companion object {
        const val MAGIC: Short = 0x4c52
        const val MAX_PAYLOAD_BYTES = 222

        fun frame(sequence: Int, payload: ByteArray): ByteArray =
            ByteBuffer.allocate(2 + 2 + 1 + payload.size).apply {
                putShort(MAGIC)
                // Only the low 16 bits of the sequence are kept, so 70000 is written as 4464;
                // ByteBuffer writes big-endian by default.
                putShort((sequence and 0xffff).toShort())
                put(payload.size.toByte())
                put(payload)
            }.array()
    }
}
