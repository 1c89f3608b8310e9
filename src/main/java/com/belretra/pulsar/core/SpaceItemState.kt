/*
 * Immutable item record with id, text, done flag, hash and bad flag.
 */
package com.belretra.pulsar.core

data class SpaceItemState(
    val id: String,
    val text: String,
    val done: Boolean = false,
    val hash: String = "",
    val bad: Boolean = false,
)
