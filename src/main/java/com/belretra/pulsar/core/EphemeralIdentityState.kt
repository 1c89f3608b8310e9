/*
 * Holds the shown ephemeral code, callsign and seconds left until rotation, defaulting to dashes
 * and a 600-second interval.
 */
package com.belretra.pulsar.core

/**
 * The visible ephemeral identity and its rotation countdown.
 */
data class EphemeralIdentityState(
    val code: String = "—",
    val callsign: String = "—",
    val remainingSeconds: Long = 0,
    val intervalSeconds: Int = 600,
) {
    /**
     * Shows remaining seconds as zero-padded minutes and seconds, so 125 becomes "02:05"; minutes
     * are not capped.
     */
    val countdown: String
        get() {
            val m = remainingSeconds / 60
            val s = remainingSeconds % 60
            return "%02d:%02d".format(m, s)
        }
}
