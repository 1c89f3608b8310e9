/*
 * Creates a random three-byte identity, written as a dash-separated hex code, a joined advertise
 * id and a callsign from the first two bytes, which expires intervalMillis after it is issued. The
 * current identity is kept in a volatile field that is read without locking. rotate and
 * rotateIfDue synchronize so that the due check and the replacement happen together. Callers poll
 * rotateIfDue with a clock value and get either a new identity or null.
 */
package com.belretra.pulsar.mesh

import java.security.SecureRandom

/**
 * Generates a short-lived anonymous identity and rotates it after a fixed interval.
 */
class EphemeralIdentityRotator(
    val intervalMillis: Long = DEFAULT_INTERVAL_MILLIS,
    private val random: SecureRandom = SecureRandom()
) {
    data class Identity(
        val code: String,
        val advertiseId: String,
        val callsign: String,
        val issuedAtMillis: Long,
        val expiresAtMillis: Long
    ) {
        // Rounds up to whole seconds, never below zero.
        fun remainingSeconds(nowMillis: Long): Long {
            // With 1 ms left this gives 1, and once expired it gives 0.
            return ((expiresAtMillis - nowMillis + 999L) / 1000L).coerceAtLeast(0L)
        }

        fun remainingLabel(nowMillis: Long): String {
            val seconds = remainingSeconds(nowMillis)
            // For example, 125 seconds gives "02:05".
            return String.format("%02d:%02d", seconds / 60L, seconds % 60L)
        }
    }

    /**
     * Volatile so that lock-free readers see the latest rotation.
     */
    @Volatile
    private var current = newIdentity(System.currentTimeMillis())

    fun current(): Identity = current

    fun isDue(nowMillis: Long): Boolean {
        return nowMillis >= current.expiresAtMillis
    }

    fun remainingSeconds(nowMillis: Long = System.currentTimeMillis()): Long {
        return current.remainingSeconds(nowMillis)
    }

    @Synchronized
    fun rotate(nowMillis: Long = System.currentTimeMillis()): Identity {
        val previous = current
        var next = newIdentity(nowMillis)
        // Draw once more if the advertised id did not change.
        if (next.advertiseId == previous.advertiseId) {
            // The retry happens only once, so a repeated id is still possible.
            next = newIdentity(nowMillis)
        }
        current = next
        return next
    }

    @Synchronized
    fun rotateIfDue(nowMillis: Long = System.currentTimeMillis()): Identity? {
        // rotate uses the same monitor, so this reentrant call does not block.
        return if (isDue(nowMillis)) rotate(nowMillis) else null
    }

    private fun newIdentity(nowMillis: Long): Identity {
        val bytes = ByteArray(3)
        random.nextBytes(bytes)
        // Masking gives 0–255, so a byte of -1 prints "FF" and not "FFFFFFFF".
        val hex = bytes.map { "%02X".format(it.toInt() and 0xff) }
        val code = hex.joinToString("-")
        val advertiseHex = hex.joinToString("")
        val callsign = "GHOST-" + hex[0] + hex[1]
        return Identity(
            code = code,
            advertiseId = advertiseHex,
            callsign = callsign,
            issuedAtMillis = nowMillis,
            expiresAtMillis = nowMillis + intervalMillis
        )
    }

    companion object {
        /**
         * Ten minutes.
         */
        const val DEFAULT_INTERVAL_MILLIS = 10L * 60L * 1000L
    }
}
