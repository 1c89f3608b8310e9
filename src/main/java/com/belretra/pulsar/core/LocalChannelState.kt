/*
 * Holds a local channel's switch, radius, posts and sent/heard counters.
 */
package com.belretra.pulsar.core

data class LocalChannelState(
    val enabled: Boolean = false,
    val radiusMeters: Int = 500,
    val posts: List<LocalPostState> = emptyList(),
    val sent: Int = 0,
    val heard: Int = 0,
)
