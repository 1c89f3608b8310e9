/*
 * Immutable snapshot of radio directory state; the defaults describe a disabled, offline, idle
 * directory with no channels.
 */
package com.belretra.pulsar.core

data class RadioDirectoryState(
    val enabled: Boolean = false,
    val online: Boolean = false,
    val group: String = "cosmic",
    val selectedId: String = "cosmic",
    val playing: Boolean = false,
    val playbackMode: String = "IDLE",
    val channelCount: Int = 0,
    val lastError: String = "",
    val resolvedHost: String = "",
)
