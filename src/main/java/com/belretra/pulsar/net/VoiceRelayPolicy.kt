package com.belretra.pulsar.net

// Short voice/video burst queue policy. Packets are held only while online and the remaining
// cooldown is short (<=1.5s); queued packets expire after the same hold time.
object VoiceRelayPolicy {
    const val MAX_HOLD_MILLIS = 1_500L
    const val MAX_QUEUE = 7

    fun shouldHold(online: Boolean, cooldownRemainingMillis: Long): Boolean = when {
        !online -> false
        // With no remaining cooldown the packet is not held.
        cooldownRemainingMillis <= 0L -> false
        cooldownRemainingMillis <= MAX_HOLD_MILLIS -> true
        else -> false
    }

    /**
     * The check is strictly greater, so a packet exactly 1500 ms old has not expired.
     */
    fun expired(queuedAtMillis: Long, nowMillis: Long): Boolean =
        nowMillis - queuedAtMillis > MAX_HOLD_MILLIS
}
