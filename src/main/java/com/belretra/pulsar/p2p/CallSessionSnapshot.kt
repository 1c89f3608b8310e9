/*
 * Bundles a call's phase, path, nullable failure, round-trip figures, endpoints, recovery count,
 * reason and log lines as read-only values.
 */
package com.belretra.pulsar.p2p

data class CallSessionSnapshot(
    val phase: CallPhase,
    val path: CallPath,
    val failure: CallFailure?,
    val rttMillis: Int,
    val directRttMillis: Int,
    val localEndpoint: String,
    val remoteEndpoint: String,
    val recoveryCount: Int,
    val reason: String,
    val log: List<String>,
)
