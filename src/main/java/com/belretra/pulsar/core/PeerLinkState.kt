/*
 * Immutable linked-peer record; connectedAtMillis defaults to zero when not given.
 */
package com.belretra.pulsar.core

data class PeerLinkState(
    val id: String,
    val name: String,
    val connectedAtMillis: Long = 0,
)
