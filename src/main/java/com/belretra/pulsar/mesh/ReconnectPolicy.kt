/*
 * Allows a handshake when it is manual, when there was no earlier attempt (zero or negative time),
 * or when the clock runs backwards; otherwise it waits out the cooldown, 7000 ms by default.
 */
package com.belretra.pulsar.mesh

object ReconnectPolicy {
    const val AUTO_COOLDOWN_MILLIS = 7000L

    fun shouldSendHandshake(
        manual: Boolean,
        lastAttemptMillis: Long,
        nowMillis: Long,
        cooldownMillis: Long = AUTO_COOLDOWN_MILLIS
    ): Boolean {
        if (manual) return true
        if (lastAttemptMillis <= 0L) return true
        if (nowMillis < lastAttemptMillis) return true
        // For example, a last attempt at 1000 and now at 7500 gives 6500, which is below 7000, so
        // no handshake.
        return nowMillis - lastAttemptMillis >= cooldownMillis
    }
}
