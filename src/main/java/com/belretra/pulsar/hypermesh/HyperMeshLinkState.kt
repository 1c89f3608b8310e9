/*
 * Immutable snapshot of one link's connection, authentication and quality figures.
 */
package com.belretra.pulsar.hypermesh

/**
 * Nullable round-trip time and loss let a missing measurement stay distinct from zero.
 */
data class HyperMeshLinkState(
    val id: String,
    val name: String,
    val medium: String,
    val connected: Boolean,
    val authenticated: Boolean,
    val rttMillis: Long?,
    val lossPercent: Int?,
    val confidence: Int,
    val source: String,
    val measured: Boolean,
)
