/*
 * Hop identifier with key bytes; generated equals compares the ByteArray by reference.
 */
package com.belretra.pulsar.core

data class SphinxHop(
    val id: String,
    val key: ByteArray,
)
