/*
 * Suppresses repeats of packet and message IDs seen within a time window, keeping two tables under
 * one lock and one drop counter. Each insertion-ordered map stores the time a key was last added.
 * Re-adding moves the key to the end, so with non-decreasing times the oldest entry comes first,
 * eviction stops at the first fresh one and the size cap trims from the front.
 */
package com.belretra.pulsar.hypermesh.packet

/**
 * Bounded, TTL-based duplicate suppressor keyed by packet ID or message ID.
 */
class PacketDeduplicator(
    private val ttlMillis: Long = DEFAULT_TTL_MILLIS,
    private val maxEntries: Int = DEFAULT_MAX_ENTRIES,
) {
    private val packets = LinkedHashMap<String, Long>(64, 0.75f, false)
    private val messages = LinkedHashMap<String, Long>(64, 0.75f, false)

    @Volatile
    private var dropped: Int = 0

    fun droppedCount(): Int = dropped

    fun seenOrAdd(packetId: ByteArray, nowElapsedMillis: Long): Boolean =
        seenOrAdd(key(packetId), packets, nowElapsedMillis)

    fun messageSeenOrAdd(messageId: String, nowElapsedMillis: Long): Boolean {
        // Blank IDs are never treated as duplicates.
        if (messageId.isBlank()) return false
        return seenOrAdd(messageId, messages, nowElapsedMillis)
    }

    @Synchronized
    fun clear() {
        packets.clear()
        messages.clear()
    }

    @Synchronized
    fun size(): Int = packets.size + messages.size

    private fun seenOrAdd(
        key: String,
        table: LinkedHashMap<String, Long>,
        now: Long,
    ): Boolean = synchronized(this) {
        evict(table, now)
        val previous = table[key]
        // The window is inclusive: an age exactly equal to ttlMillis still counts as a duplicate.
        if (previous != null && now - previous <= ttlMillis) {
            dropped++
            return@synchronized true
        }

        table.remove(key)
        table[key] = now
        while (table.size > maxEntries) {
            val first = table.keys.firstOrNull() ?: break
            table.remove(first)
        }
        false
    }

    private fun evict(table: LinkedHashMap<String, Long>, now: Long) {
        val it = table.entries.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            if (now - entry.value <= ttlMillis) break
            it.remove()
        }
    }

    companion object {
        const val DEFAULT_TTL_MILLIS = 120_000L
        const val DEFAULT_MAX_ENTRIES = 2_048

        /**
         * Turns each byte into two lowercase hex digits; 0xAB gives 171, 171 ushr 4 = 10 gives
         * 'a', and 171 and 15 = 11 gives 'b'.
         */
        fun key(bytes: ByteArray): String {
            val out = StringBuilder(bytes.size * 2)
            for (b in bytes) {
                val v = b.toInt() and 0xff
                out.append(HEX[v ushr 4]).append(HEX[v and 0x0f])
            }
            return out.toString()
        }

        private val HEX = "0123456789abcdef".toCharArray()
    }
}
