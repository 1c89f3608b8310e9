/*
 * Immutable passport status: identity strings, a trust grade defaulting to "C", and export, verify
 * and reject counters starting at zero.
 */
package com.belretra.pulsar.core

data class PassportState(
    val deviceId: String = "",
    val fingerprint: String = "",
    val strongBox: Boolean = false,
    val trust: String = "C",
    val signature: String = "",
    val wire: String = "",
    val exports: Int = 0,
    val verifies: Int = 0,
    val rejects: Int = 0,
    val lastResult: String = "여권 미발급",
)
