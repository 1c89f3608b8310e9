/*
 * Builds level signatures from audio and derives a room key only when two signatures are close. A
 * signature holds BUCKET_COUNT levels and comes either from real samples or from a fixed formula
 * over a room number; both paths store the result in lastSignature. matches compares summed
 * absolute differences against tolerance times BUCKET_COUNT and counts accepts and rejects.
 * deriveKey runs that check first, then feeds a canonical string through Hkdf with the room salt.
 */
package com.belretra.pulsar.crypto

import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.sqrt

class AcousticRoomFingerprint(
    private val tolerance: Int = 1
) {
    data class Signature(
        val levels: IntArray,
        val capturedAtMillis: Long,
        val micBacked: Boolean
    ) {
        val canonical: String get() = levels.joinToString(",")

        fun distance(other: Signature): Int {
            // Signatures of different lengths get Int.MAX_VALUE, so they never match. Example:
            // [50,60] against [52,57] gives a distance of 5.
            if (levels.size != other.levels.size) return Int.MAX_VALUE
            var total = 0
            for (index in levels.indices) total += abs(levels[index] - other.levels[index])
            return total
        }
    }

    var lastSignature: Signature? = null
        private set
    var matchCount: Int = 0
        private set
    var rejectCount: Int = 0
        private set

    // Buckets start at the loudest sample; each level is the bucket's RMS in dB, shifted and clamped to 0..LEVEL_MAX.
    fun signatureFrom(samples: FloatArray, capturedAtMillis: Long): Signature {
        // Assumes 48000 samples per second, which gives 48000*40/1000 = 1920 samples per bucket.
        val samplesPerBucket = (48000 * BUCKET_MILLIS / 1000)
        // An empty array gives index 0. Every bucket then has count 0, rms 0 and level 0.
        val peak = samples.indices.maxByOrNull { abs(samples[it]) } ?: 0
        val levels = IntArray(BUCKET_COUNT)
        for (bucket in levels.indices) {
            // Buckets begin at the peak; any bucket past the end of the samples gets level 0.
            val start = bucket * samplesPerBucket + peak
            var energy = 0.0
            var count = 0
            for (index in start until start + samplesPerBucket) {
                if (index >= samples.size) break
                val value = samples[index].toDouble()
                energy += value * value
                count++
            }
            val rms = if (count == 0) 0.0 else sqrt(energy / count)
            // Example: rms 0.01 gives about -40 dB plus 120, which is 80. rms 1.0 gives about 120,
            // which is clamped to 99.
            levels[bucket] = (20.0 * log10(1e-6 + rms) + 120.0).coerceIn(0.0, LEVEL_MAX.toDouble()).toInt()
        }
        return Signature(levels, capturedAtMillis, true).also { lastSignature = it }
    }

    fun syntheticSignature(roomId: Int, jitter: Int = 0, capturedAtMillis: Long = System.currentTimeMillis()): Signature {
        val levels = IntArray(BUCKET_COUNT) { bucket ->
            val roomTone = (roomId * 17 + bucket * 29) % 11
            val decay = 92 - bucket * 3
            (decay + roomTone + jitter).coerceIn(0, LEVEL_MAX)
        }
        return Signature(levels, capturedAtMillis, false).also { lastSignature = it }
    }

    fun matches(a: Signature, b: Signature): Boolean {
        // With the default tolerance of 1 the limit is 24, so a total difference of 24 is accepted
        // and 25 is rejected.
        val accepted = a.distance(b) <= tolerance * BUCKET_COUNT
        if (accepted) matchCount++ else rejectCount++
        return accepted
    }

    fun deriveKey(a: Signature, b: Signature, roomSalt: ByteArray): ByteArray? {
        // Calling deriveKey also updates matchCount or rejectCount through matches.
        if (!matches(a, b)) return null
        // Only the levels of a go into the key material. b only has to pass the distance check, so
        // swapping the arguments can change the key.
        val ikm = ("PULSAR-ROOM-FINGERPRINT-v1|${a.canonical}").toByteArray()
        // Produces a 32-byte key.
        return Hkdf.derive(ikm, roomSalt, INFO.toByteArray(), 32)
    }

    fun fingerprintOf(key: ByteArray): String = HybridCryptoEngine.fingerprint(key, 4)

    /**
     * Reports the bucket count and the integer average level, labelled by whether the signature
     * came from the microphone.
     */
    fun summary(signature: Signature): String =
        "버킷 ${signature.levels.size} · 평균 ${signature.levels.average().toInt()} · " +
            if (signature.micBacked) "마이크 실측" else "시연 샘플"

    companion object {
        const val BUCKET_COUNT = 24
        const val BUCKET_MILLIS = 40
        const val LEVEL_MAX = 99
        private const val INFO = "PULSAR-ROOM-FINGERPRINT-v1"
    }
}
