/*
 * Simulates a LoRa bridge: connect stores the listener and sets the connected flag, then reports
 * log text and status to it. send returns false when disconnected or when the payload exceeds 222
 * bytes, and otherwise counts the send. status combines fixed radio values with the distance and
 * the send count.
 */
package com.belretra.pulsar.mesh

class SimulatedLoRaBridge(private val distanceKm: Double = 4.2) : LoRaBridgeAdapter {
    override val name = ""
    private var connected = false
    private var sent = 0
    private var listener: LoRaBridgeAdapter.Listener? = null

    override val isConnected: Boolean get() = connected

    override fun connect(listener: LoRaBridgeAdapter.Listener): Boolean {
        this.listener = listener
        connected = true
        listener.onLog("${distanceKm}")
        listener.onStatus(status())
        return true
    }

    override fun disconnect() {
        connected = false
        listener?.onLog("")
        listener?.onStatus(status())
    }

    override fun send(payload: ByteArray): Boolean {
        if (!isConnected) return false
        if (payload.size > 222) return false
        sent++
        listener?.onLog("${payload.size}${distanceKm}")
        listener?.onStatus(status())
        return true
    }

    fun status(): LoRaBridgeAdapter.Status =
        LoRaBridgeAdapter.Status(
            name,
            isConnected,
            868.1,
            9,
            125,
            -118,
            distanceKm,
            sent
        )
}
