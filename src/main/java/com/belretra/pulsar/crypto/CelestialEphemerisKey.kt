/*
 * Splits time into 300-second windows counted from a fixed Unix second and derives a deterministic
 * seed for each window by hashing a canonical string of the window index and three values computed
 * from the window start. LiveWindow holds one window's seed in an atomic reference that burn
 * clears and zeroes. rotate creates the window for the current time and burns the previous holder
 * only when the window index changes. seedFor returns a seed only for a time that falls in the
 * same window as now.
 */
package com.belretra.pulsar.crypto

import java.util.concurrent.atomic.AtomicReference

/**
 * Celestial Ephemeris Key (v1).
 *
 * Окно 5 минут → seed из солнца/GPS-азимута/пульсара UTC.
 * [LiveWindow.burn] обнуляет материал при ротации.
 */
object CelestialEphemerisKey {

    data class Window(
        val index: Long,
        val startSeconds: Long,
        val endSeconds: Long,
        val sunDeciDegrees: Int,
        val gpsAzimuthDeciDegrees: Int,
        val pulsarMillis: Int,
    ) {
        val canonical: String
            get() = "$VERSION_TAG|w=$index|sun=$sunDeciDegrees|gps=$gpsAzimuthDeciDegrees|p=$pulsarMillis"

        val fingerprint: String get() = HybridCryptoEngine.fingerprint(seed(), 4)

        fun seed(): ByteArray = sha256(canonical.toByteArray())

        fun live(nowMillis: Long): Boolean =
            nowMillis >= startSeconds * 1000 && nowMillis < endSeconds * 1000

        fun remainingMillis(nowMillis: Long): Long =
            (endSeconds * 1000 - nowMillis).coerceAtLeast(0)
    }

    class LiveWindow(val window: Window) {
        /**
         * The AtomicReference lets seed and burn be called from different threads without a lock.
         */
        private val material = AtomicReference<ByteArray?>(window.seed())

        val burned: Boolean get() = material.get()?.all { it == 0.toByte() } ?: true

        /**
         * A copy is returned, so a caller zeroing it leaves the stored material intact.
         */
        fun seed(): ByteArray? = material.get()?.copyOf()

        /** 즉시 소거 — 이후 [seed] 는 null (fail-closed). */
        fun burn() {
            // getAndSet hands the array to a single caller, so a second burn finds null and
            // returns early.
            val taken = material.getAndSet(null) ?: return
            taken.fill(0)
        }
    }

    fun windowAt(epochMillis: Long): Window {
        // floorDiv places times before the epoch in negative windows instead of rounding toward
        // zero.
        val elapsed = Math.floorDiv(epochMillis, 1000L) - EPOCH_SECONDS
        val index = Math.floorDiv(elapsed, WINDOW_SECONDS)
        // Example: 650 seconds past the epoch gives index 2, a start of epoch+600 and an end of
        // epoch+900.
        val start = EPOCH_SECONDS + index * WINDOW_SECONDS
        // The position within each period is scaled to 0..3599 tenths of a degree. For example,
        // 21600 seconds into the day gives 900.
        val sun = (Math.floorMod(start, SUN_DAY_SECONDS) * 3_600 / SUN_DAY_SECONDS).toInt()
        val gps = (Math.floorMod(start, GPS_ORBIT_SECONDS) * 3_600 / GPS_ORBIT_SECONDS).toInt()
        // floorMod keeps this value in 0..1336 even for negative starts.
        val pulsar = Math.floorMod(start * 1000, PULSAR_PERIOD_MILLIS).toInt()
        return Window(
            index = index,
            startSeconds = start,
            endSeconds = start + WINDOW_SECONDS,
            sunDeciDegrees = sun,
            gpsAzimuthDeciDegrees = gps,
            pulsarMillis = pulsar,
        )
    }

    /** 활성 창과 다르거나 만료되면 null(차단). */
    fun seedFor(requestedMillis: Long, nowMillis: Long = System.currentTimeMillis()): ByteArray? {
        val requested = windowAt(requestedMillis)
        val current = windowAt(nowMillis)
        if (requested.index != current.index) return null
        if (!current.live(nowMillis)) return null
        return requested.seed()
    }

    fun rotate(previous: LiveWindow?, nowMillis: Long = System.currentTimeMillis()): LiveWindow {
        val next = LiveWindow(windowAt(nowMillis))
        // Rotating within the same window leaves the previous holder unburned.
        if (previous != null && previous.window.index != next.window.index) {
            previous.burn()
        }
        return next
    }

    private fun sha256(bytes: ByteArray): ByteArray = HybridCryptoEngine.sha256(bytes)

    const val VERSION_TAG = "PULSAR-CELESTIAL|v1"
    const val WINDOW_SECONDS = 300L
    private const val PULSAR_PERIOD_MILLIS = 1337L
    private const val SUN_DAY_SECONDS = 86_400L
    private const val GPS_ORBIT_SECONDS = 43_082L
    // UTC Unix seconds (≈2023-11). 창 분할은 floor(elapsed/300)으로 일관.
    const val EPOCH_SECONDS = 1_700_000_000L
}
