package com.belretra.pulsar.core

/**
 * Satellite (NTN) codebook mode; off by default.
 */
data class NtnState(
    val mode: Boolean = false,
)
