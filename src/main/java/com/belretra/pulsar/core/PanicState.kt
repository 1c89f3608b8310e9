/*
 * Immutable panic status; defaults are armed, zero wipes, no sensor attached.
 */
package com.belretra.pulsar.core

data class PanicState(
    val armed: Boolean = true,
    val wipes: Int = 0,
    val lastReason: String = "",
    val lastMagnitude: Float = 0f,
    val sensorAttached: Boolean = false,
)
