/*
 * Holds one star's position, radius and phase as immutable floats.
 */
package com.belretra.pulsar.ui

internal data class Star(
    val x: Float,
    val y: Float,
    val radius: Float,
    val phase: Float,
)
