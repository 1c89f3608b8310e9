/*
 * One torch state and how many timing units it lasts.
 */
package com.belretra.pulsar.core

data class OpticalPulse(
    val on: Boolean,
    val units: Int,
)
