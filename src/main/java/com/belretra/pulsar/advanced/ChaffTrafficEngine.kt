/*
 * Generates and recognises decoy frames. frame fills 96 to 384 random bytes and then overwrites
 * the first five with the ASCII magic. isChaff, shouldDiscardSilently, routeInbound and Counter
 * all decide by that same prefix check. nextIntervalMillis supplies the delay before the next
 * decoy.
 */
package com.belretra.pulsar.advanced

import java.security.SecureRandom

/**
 * Emits random-length decoy frames of random bytes tagged with a 5-byte
 * magic prefix, and recognises them so they can be dropped silently on receipt.
 */
object ChaffTrafficEngine {
    const val MAGIC = "PCHF1"

    const val MIN_BYTES: Int = 96
    const val MAX_BYTES: Int = 384

    const val MIN_INTERVAL_MILLIS: Long = 7_000L
    const val MAX_INTERVAL_MILLIS: Long = 53_000L

    fun frame(random: SecureRandom = SecureRandom()): ByteArray {
        // nextInt's bound is exclusive, so the +1 makes MAX_BYTES reachable and size falls in
        // 96..384 inclusive.
        val size = random.nextInt(MAX_BYTES - MIN_BYTES + 1) + MIN_BYTES
        val raw = ByteArray(size)
        random.nextBytes(raw)
        val magicBytes = MAGIC.toByteArray(Charsets.US_ASCII)
        System.arraycopy(magicBytes, 0, raw, 0, magicBytes.size)
        return raw
    }

    fun isChaff(bytes: ByteArray): Boolean {
        if (bytes.size < MAGIC.length) return false
        for (i in MAGIC.indices) {
            // Each byte is compared to the character code, so any payload that happens to begin
            // with these five bytes is also treated as chaff.
            if (bytes[i].toInt() != MAGIC[i].code) return false
        }
        return true
    }

    fun nextIntervalMillis(random: SecureRandom = SecureRandom()): Long {
        val span = MAX_INTERVAL_MILLIS - MIN_INTERVAL_MILLIS
        // Average two draws to tighten cadence toward the band midpoint.
        val r1 = (random.nextDouble() * span).toLong()
        val r2 = (random.nextDouble() * span).toLong()
        // Each draw lies in [0, 46000). Their mean is triangular, peaking near 23000, so results
        // run from 7000 to 52999 ms and cluster around 30000.
        return (r1 + r2) / 2 + MIN_INTERVAL_MILLIS
    }

    fun shouldDiscardSilently(bytes: ByteArray): Boolean = isChaff(bytes)

    fun <T> routeInbound(bytes: ByteArray, real: (ByteArray) -> T): T? {
        // For chaff, real is never called. A real handler that returns null looks the same to the
        // caller.
        return if (isChaff(bytes)) null else real(bytes)
    }

    class Counter {
        private var sentCount = 0
        private var receivedCount = 0
        private var droppedCount = 0

        @Synchronized
        fun onSent() { sentCount++ }

        @Synchronized
        fun onReceived(bytes: ByteArray): Boolean {
            // Only chaff is counted, so received and dropped always rise together. A non-chaff
            // frame returns false and leaves every tally unchanged.
            if (isChaff(bytes)) {
                receivedCount++
                droppedCount++
                return true
            }
            return false
        }

        @Synchronized
        fun stats(): Stats = Stats(sent = sentCount, received = receivedCount, dropped = droppedCount)

        @Synchronized
        fun reset() {
            sentCount = 0
            receivedCount = 0
            droppedCount = 0
        }
    }

    data class Stats(val sent: Int, val received: Int, val dropped: Int)
}
