/*
 * One local post: text, category, sender, distance, timestamp and ownership flag.
 */
package com.belretra.pulsar.core

data class LocalPostState(
    val id: String,
    val text: String,
    val category: String,
    val sender: String,
    val distanceMeters: Int,
    val atMillis: Long,
    val mine: Boolean,
)
