/*
 * Gathers numbered shares per id until every slot of a set is filled, then folds them in index
 * order with RelayProtocol.xorJoin. Pending sets sit in an insertion-ordered map capped at
 * maxPending, expire drops idle ones, and every method locks the same instance.
 */
package com.belretra.pulsar.net

class ShareAssembler(
    private val maxPending: Int = 24
) {
    private class Entry(
        val total: Int,
        val parts: Array<ByteArray?>,
        var updatedAt: Long
    )

    private val entries = LinkedHashMap<String, Entry>()
    var assembled: Int = 0
        private set
    var incomplete: Int = 0
        private set

    @Synchronized
    fun accept(share: RelayProtocol.Share, nowMillis: Long = System.currentTimeMillis()): ByteArray? {
        var entry = entries[share.id]
        // A known id arriving with a different total throws away the parts gathered so far and
        // starts a fresh set.
        if (entry == null || entry.total != share.total) {
            entry = Entry(share.total, arrayOfNulls(share.total), nowMillis)
            entries[share.id] = entry
            // Evict the oldest pending share set once over capacity
            if (entries.size > maxPending) {
                // This removes the set inserted first, not the one updated least recently, because
                // refreshing an existing id keeps its place.
                entries.keys.firstOrNull()?.let { entries.remove(it) }
            }
        }
        entry.parts[share.index] = share.data
        entry.updatedAt = nowMillis
        if (entry.parts.any { it == null }) {
            // This counts shares, not sets. With total 3, shares 0 and 2 each add one here before
            // share 1 completes the set.
            incomplete++
            return null
        }
        entries.remove(share.id)
        var out = entry.parts[0] ?: return null
        for (i in 1 until entry.total) {
            val part = entry.parts[i] ?: return null
            out = RelayProtocol.xorJoin(out, part) ?: return null
        }
        assembled++
        return out
    }

    @Synchronized
    fun expire(
        nowMillis: Long = System.currentTimeMillis(),
        ttlMillis: Long = 60_000L
    ): Int {
        val before = entries.size
        entries.entries.removeAll { nowMillis - it.value.updatedAt > ttlMillis }
        return before - entries.size
    }

    @Synchronized
    fun clear() {
        entries.clear()
    }

    @Synchronized
    fun pending(): Int = entries.size
}
