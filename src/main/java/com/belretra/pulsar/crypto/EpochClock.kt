package com.belretra.pulsar.crypto

/**
 * Wall-clock epochs of [EPOCH_MILLIS] each.
 */
object EpochClock {
    const val EPOCH_MILLIS = 6L * 60L * 60L * 1000L  // 6h

    fun of(millis: Long): Long {
        // Truncating division would put -1 ms in epoch 0, but floorDiv gives -1.
        if (millis < 0) return Math.floorDiv(millis, EPOCH_MILLIS)
        return millis / EPOCH_MILLIS
    }

    /** [previous, current, next] epochs for a jitter window. */
    fun window(millis: Long): LongArray {
        val e = of(millis)
        return longArrayOf(e - 1, e, e + 1)
    }

    /** Time left on the current epoch. */
    fun remainingMillis(millis: Long): Long {
        val e = of(millis)
        // At 3 h into epoch 0, this returns 3 h.
        return ((e + 1) * EPOCH_MILLIS - millis).coerceAtLeast(0L)
    }
}
