package com.belretra.pulsar

import com.belretra.pulsar.core.Room

/**
 * Most-recently-active first; rooms with no last-seen time count as 0.
 */
internal class RecencyComparator(
    private val lastSeen: Map<String, Long>,
) : Comparator<Room> {
    /**
     * b is compared before a so the order is descending: 200 sorts ahead of 100, and a missing
     * time sorts last.
     */
    override fun compare(a: Room, b: Room): Int =
        compareValues(lastSeen[b.id] ?: 0L, lastSeen[a.id] ?: 0L)
}
