package com.belretra.pulsar.core

import com.belretra.pulsar.mesh.OnionRouter
import java.security.SecureRandom
import kotlin.math.ln

/**
 * Sphinx-style Poisson mix sender.
 *
 * Every emission is one packet of exactly [packetSize] bytes, onion-sealed through [hops]
 * (first hop outermost). A queued real payload goes out when one is waiting, otherwise a cover
 * packet with random content; both have the same layout, so an observer sees only a steady
 * stream of equal packets. The wait before the next emission is drawn from an exponential
 * distribution with mean [meanIntervalMillis] (a Poisson process), so timing leaks nothing either.
 *
 * Innermost plaintext: kind (1 byte: 1 real, 0 cover), length (2 bytes), payload, random padding.
 */
class SphinxEngine(
    private val hops: List<SphinxHop>,
    val packetSize: Int = 512,
    val meanIntervalMillis: Long = 3000,
    private val random: SecureRandom = SecureRandom(),
) {
    @Volatile var running: Boolean = false
        private set
    @Volatile var coverSent: Int = 0
        private set
    @Volatile var realSent: Int = 0
        private set

    private val queue = ArrayDeque<ByteArray>()

    /** Bytes a real payload may use in one packet. */
    val capacity: Int = packetSize - hops.indices.sumOf { i ->
        val next = if (i == hops.lastIndex) "" else hops[i + 1].id
        LAYER_HEADER + next.toByteArray(Charsets.UTF_8).size + SEAL_OVERHEAD
    } - INNER_HEADER

    init {
        require(hops.isNotEmpty()) { "Sphinx 경로가 비어 있습니다" }
        require(capacity > 0) { "패킷 크기 ${packetSize}B 가 ${hops.size}홉 봉인에 모자랍니다" }
    }

    fun start() { running = true }

    fun stop() {
        running = false
        synchronized(queue) { queue.clear() }
    }

    /** Queues a real payload for the next emission; false when it does not fit one packet. */
    fun submit(payload: ByteArray): Boolean {
        if (payload.size > capacity) return false
        synchronized(queue) { queue.addLast(payload) }
        return true
    }

    /** Builds the next packet (real if one is queued, else cover) and the wait after it. */
    fun next(): SphinxEmission {
        val real = synchronized(queue) { queue.removeFirstOrNull() }
        val inner = ByteArray(INNER_HEADER + capacity).also { random.nextBytes(it) }
        val body = real ?: ByteArray(0)
        inner[0] = if (real != null) 1 else 0
        inner[1] = (body.size shr 8).toByte()
        inner[2] = body.size.toByte()
        body.copyInto(inner, INNER_HEADER)
        val wrapped = OnionRouter.wrap(inner, hops.map { OnionRouter.Hop(it.id, it.key) })
        if (real != null) realSent++ else coverSent++
        return SphinxEmission(SphinxPacket(wrapped, hops.map { it.id }, real == null), nextIntervalMillis())
    }

    private fun nextIntervalMillis(): Long {
        val u = random.nextDouble()
        return (-ln(1.0 - u) * meanIntervalMillis).toLong().coerceAtLeast(1L)
    }

    private companion object {
        /** OnionRouter layer: flag 1 + name length 1 + payload length 4. */
        const val LAYER_HEADER = 6
        /** HybridCryptoEngine.seal: 12-byte nonce + 16-byte GCM tag. */
        const val SEAL_OVERHEAD = 28
        const val INNER_HEADER = 3
    }
}
