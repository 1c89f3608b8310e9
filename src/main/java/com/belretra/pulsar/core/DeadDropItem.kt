/*
 * Immutable record of one pending item, whose text fields default to a dash placeholder.
 */
package com.belretra.pulsar.core

data class DeadDropItem(
    val id: String = "—",
    val alias: String = "—",
    val sizeBytes: Int = 0,
    val ttlLabel: String = "—"
)
