/*
 * Rate limiter whose tokens refill continuously up to burst. Callers draw one token with tryTake,
 * or charge any amount with spend, which may push the balance below zero.
 */
package com.belretra.pulsar.net

class TokenBucket(
    private val burst: Double = 6.0,
    private val refillPerMillis: Double = 0.0002,
    initial: Double = burst
) {
    private var tokens: Double = initial.coerceIn(0.0, burst)
    private var lastRefillMillis: Long = -1L

    @Synchronized
    fun available(nowMillis: Long): Double {
        refill(nowMillis)
        return tokens
    }

    @Synchronized
    fun tryTake(nowMillis: Long, keepReserve: Double = 0.0): Boolean {
        refill(nowMillis)
        // At least one token must remain above keepReserve. With a reserve of 2, 2.9 tokens fails
        // and 3.0 succeeds.
        if (tokens < keepReserve + 1.0) return false
        tokens -= 1.0
        return true
    }

    @Synchronized
    fun spend(nowMillis: Long, amount: Double = 1.0, minTokens: Double = -3.0): Double {
        refill(nowMillis)
        // Debt is allowed down to minTokens, so heavy spending delays later tryTake calls until
        // refill catches up.
        tokens = (tokens - amount).coerceAtLeast(minTokens)
        return tokens
    }

    @Synchronized
    fun drain() {
        tokens = 0.0
    }

    @Synchronized
    fun snapshot(nowMillis: Long): Double {
        refill(nowMillis)
        return tokens
    }

    private fun refill(nowMillis: Long) {
        // First call only sets the reference time
        if (lastRefillMillis < 0L) {
            lastRefillMillis = nowMillis
            return
        }
        val elapsed = (nowMillis - lastRefillMillis).coerceAtLeast(0L)
        if (elapsed <= 0L) return
        // The defaults add 0.0002 tokens per millisecond, so a balance of 0.5 becomes 1.0 after
        // 2500 ms.
        tokens = (tokens + elapsed * refillPerMillis).coerceAtMost(burst)
        lastRefillMillis = nowMillis
    }
}
