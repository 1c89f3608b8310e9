/*
 * Immutable snapshot of pending DeadDropItem entries with sent and fetched counters, defaulting to
 * empty and zero.
 */
package com.belretra.pulsar.core

data class DeadDropState(
    val pending: List<DeadDropItem> = emptyList(),
    val sentCount: Int = 0,
    val fetchedCount: Int = 0,
    val lastId: String = "—",
    val lastMessage: String = ""
)
