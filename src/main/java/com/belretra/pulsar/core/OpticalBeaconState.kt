package com.belretra.pulsar.core

/**
 * Last torch (Li-Fi / Morse) transmission. Defaults describe an idle beacon that has sent nothing.
 */
data class OpticalBeaconState(
    val transmitting: Boolean = false,
    val lastText: String = "",
    val lastFrame: String = "",
    val lastCrc: String = "",
    val sentCount: Int = 0,
    val completed: Boolean = false,
    val torchAvailable: Boolean = false,
    val status: String = "대기",
)
