package com.belretra.pulsar.crypto

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Folds entropy material into a SHA-256 accumulator.
 *
 * Two independent sources are mixed in:
 *   1. **Sensor jitter** — raw sample timing (nanos), the delta between
 *      samples and the raw bits of each float reading.
 *   2. **SecureRandom** — drawn on every [seed] call.
 */
class EntropyMixer(
    private val nowNanos: () -> Long = { System.nanoTime() },
    private val samplesPerSeed: Int = 16,
) {
    // MessageDigest is not thread-safe, so every method touching it is synchronized.
    private val digest = MessageDigest.getInstance("SHA-256")
    private var accumulator = ByteArray(0)
    private var lastNanos = 0L

    var samples = 0
        private set
    var seeds = 0
        private set

    /**
     * Mix one sample. Returns a fresh 32-byte seed every
     * [samplesPerSeed] samples (at least every sample), otherwise null.
     */
    @Synchronized
    fun addSample(value: Float): ByteArray? {
        val now = nowNanos()
        // The first sample has no predecessor, so its jitter is 0.
        val dt = if (lastNanos != 0L) now - lastNanos else 0L
        lastNanos = now

        // float bits in the high word, inter-sample jitter xor-ed in; then the timestamp, both little-endian
        val bits = (value.toRawBits().toLong() shl 32) xor dt
        val material = ByteArray(16)
        for (i in 0 until 8) {
            material[i] = ((bits ushr (i * 8)) and 0xFFL).toByte()
            material[i + 8] = ((now ushr (i * 8)) and 0xFFL).toByte()
        }

        // This chains state as SHA-256(previous accumulator || material). The first round hashes
        // material alone.
        digest.update(accumulator)
        digest.update(material)
        accumulator = digest.digest()
        samples++

        if (samples % samplesPerSeed.coerceAtLeast(1) == 0) {
            seeds++
            return accumulator.copyOf()
        }
        return null
    }

    /** Force a seed combining accumulator + a SecureRandom draw. */
    @Synchronized
    fun seed(random: SecureRandom = SecureRandom()): ByteArray {
        val prng = ByteArray(16)
        random.nextBytes(prng)
        digest.update(accumulator)
        digest.update(prng)
        accumulator = digest.digest()
        seeds++
        return accumulator.copyOf()
    }

    /** Short hex fingerprint of the first 6 bytes of the current pool. */
    @Synchronized
    fun fingerprint(): String =
        accumulator.take(6).joinToString("") { "%02x".format(it) }
}
