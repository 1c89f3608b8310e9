package com.belretra.pulsar.core

import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * The PIN gate: a real PIN, optional decoy and self-destruct PINs, and a
 * rate limiter, all persisted through a [Store] and timed by an injectable
 * clock.
 */
class PinGate(
    private val store: Store,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    /** Persistence boundary. */
    interface Store {
        fun load(): Snapshot
        fun save(snapshot: Snapshot)
    }

    data class Snapshot(
        val salt: String = "",
        val hash: String = "",
        /** An optional decoy PIN. */
        val decoySalt: String = "",
        val decoyHash: String = "",
        /**
         * An optional self-destruct PIN. It is matched after the real and the
         * decoy PIN.
         */
        val burnSalt: String = "",
        val burnHash: String = "",
        val failures: Int = 0,
        val lockedUntil: Long = 0L,
    ) {
        /**
         * Both fields must be present; a snapshot with only one counts as first run.
         */
        val configured: Boolean get() = salt.isNotEmpty() && hash.isNotEmpty()
    }

    enum class Result {
        /** Real PIN. Open the real storage. */
        OK,

        /** Decoy PIN matched. */
        DECOY,

        /** Self-destruct PIN matched. */
        BURN,

        WRONG,

        /** Still inside the timed cooldown. Nothing is accepted yet. */
        LOCKED,

        /** No PIN has been set. First run. */
        NEED_SETUP,

        /** Too short, or not numeric. */
        TOO_SHORT,
    }

    val isConfigured: Boolean get() = store.load().configured

    /** Whether a decoy PIN is set. */
    fun hasDecoy(): Boolean = store.load().decoySalt.isNotEmpty()

    /** Whether a self-destruct PIN is set. */
    fun hasBurn(): Boolean = store.load().burnSalt.isNotEmpty()

    /**
     * Set the real PIN. Returns false (unchanged) if it does not have a valid
     * shape. Setting it clears the failure count and any lock.
     */
    fun setPin(pin: String): Boolean {
        if (!validShape(pin)) return false
        val current = store.load()
        val salt = newSalt()
        // copy keeps the decoy and burn fields unchanged.
        store.save(
            current.copy(
                salt = Base64.getEncoder().encodeToString(salt),
                hash = Base64.getEncoder().encodeToString(hash(pin, salt)),
                failures = 0,
                lockedUntil = 0L,
            ),
        )
        return true
    }

    /**
     * Set (or clear, with a null or blank PIN) the decoy PIN. Returns false
     * and changes nothing if the PIN does not have a valid shape or is "0000".
     */
    fun setDecoyPin(pin: String?): Boolean {
        val current = store.load()
        if (pin.isNullOrBlank()) {
            // Empty strings are what hasDecoy and verify treat as no decoy set.
            store.save(current.copy(decoySalt = "", decoyHash = ""))
            return true
        }
        if (!validShape(pin) || pin == "0000") return false
        if (matches(pin, current.salt, current.hash)) return false
        if (current.burnSalt.isNotEmpty() && matches(pin, current.burnSalt, current.burnHash)) return false
        val salt = newSalt()
        store.save(
            current.copy(
                decoySalt = Base64.getEncoder().encodeToString(salt),
                decoyHash = Base64.getEncoder().encodeToString(hash(pin, salt)),
            ),
        )
        return true
    }

    /**
     * Set (or clear) the self-destruct PIN. It must be a usable PIN and must
     * not collide with the real or the decoy PIN.
     */
    fun setBurnPin(pin: String?): Boolean {
        val current = store.load()
        if (pin.isNullOrBlank()) {
            store.save(current.copy(burnSalt = "", burnHash = ""))
            return true
        }
        if (!validShape(pin)) return false
        // verify tries the real and decoy PINs first, so a burn PIN equal to either would never be
        // reached.
        if (matches(pin, current.salt, current.hash)) return false
        if (current.decoySalt.isNotEmpty() && matches(pin, current.decoySalt, current.decoyHash)) return false
        val salt = newSalt()
        store.save(
            current.copy(
                burnSalt = Base64.getEncoder().encodeToString(salt),
                burnHash = Base64.getEncoder().encodeToString(hash(pin, salt)),
            ),
        )
        return true
    }

    /**
     * Check an entry against the state as of [clock]. A matching real, decoy
     * or burn PIN clears the failure count and lock.
     */
    fun verify(pin: String): Result {
        var current = store.load()
        if (!current.configured) return Result.NEED_SETUP

        val now = clock()
        // The lock is checked before any PIN is compared, so even the real PIN is refused until
        // lockedUntil passes. A lockedUntil of 0 never blocks a positive clock.
        if (now < current.lockedUntil) return Result.LOCKED
        if (pin.isEmpty()) return Result.WRONG

        // The real PIN is tried first and wins over a decoy or burn PIN with the same digits.
        if (matches(pin, current.salt, current.hash)) {
            // This saves only when there is something to clear, so a normal unlock does not write
            // to the store.
            if (current.failures != 0 || current.lockedUntil != 0L) {
                store.save(current.copy(failures = 0, lockedUntil = 0L))
            }
            return Result.OK
        }

        // The decoy and burn PINs are only tried when set, decoy first.
        if (current.decoySalt.isNotEmpty() && matches(pin, current.decoySalt, current.decoyHash)) {
            store.save(current.copy(failures = 0, lockedUntil = 0L))
            return Result.DECOY
        }

        if (current.burnSalt.isNotEmpty() && matches(pin, current.burnSalt, current.burnHash)) {
            store.save(current.copy(failures = 0, lockedUntil = 0L))
            return Result.BURN
        }

        // The count only goes back to zero on a matching PIN or setPin. An expired lock leaves it
        // as is, so the next failure waits longer.
        current = current.copy(failures = current.failures + 1)
        val delay = backoffMillis(current.failures)
        store.save(
            current.copy(
                lockedUntil = if (delay > 0) now + delay else 0L,
            ),
        )
        // The attempt that starts a wait already reports LOCKED rather than WRONG.
        return if (delay > 0) Result.LOCKED else Result.WRONG
    }

    // A lock that has already passed gives 0, not a negative value.
    fun remainingLockMillis(): Long = (store.load().lockedUntil - clock()).coerceAtLeast(0L)

    /** Clear everything, back to first run. */
    fun reset() = store.save(Snapshot())

    companion object {
        const val MIN_LENGTH = 6
        const val MAX_LENGTH = 12
        const val MAX_ATTEMPTS = 10
        const val HARD_LOCK_MILLIS = 15 * 60_000L
        private const val ITERATIONS = 60_000
        private const val KEY_BITS = 256

        /**
         * Two free tries, then an exponential wait capped at thirty seconds,
         * and from [MAX_ATTEMPTS] failures on a hard fifteen-minute lock.
         */
        fun backoffMillis(failures: Int): Long = when {
            failures >= MAX_ATTEMPTS -> HARD_LOCK_MILLIS
            // failures counts the failed attempt just made: 3 waits 1 s, 4 waits 2 s, 7 waits 16
            // s, and 8 (32 s) and 9 are capped at 30 s. Counts of 10 and above hit the branch
            // above, so the shift never exceeds 6.
            failures >= 3 -> (1L shl (failures - 3)).coerceAtMost(30L) * 1_000L
            else -> 0L
        }

        /** Six to twelve digits. */
        fun validShape(pin: String): Boolean =
            pin.length in MIN_LENGTH..MAX_LENGTH && pin.all { it.isDigit() }

        // A fresh 16-byte salt is made on every set, so the same PIN stored twice gives different
        // hashes.
        private fun newSalt(): ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }

        private fun hash(pin: String, salt: ByteArray): ByteArray {
            val spec = PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, KEY_BITS)
            return try {
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            } finally {
                // This runs even if derivation throws, wiping the spec's char copy of the PIN.
                spec.clearPassword()
            }
        }

        // Malformed Base64 or a failing key derivation counts as no match instead of throwing.
        // isEqual compares the whole array without stopping at the first differing byte.
        private fun matches(pin: String, saltB64: String, hashB64: String): Boolean {
            return runCatching {
                val salt = Base64.getDecoder().decode(saltB64)
                val expected = Base64.getDecoder().decode(hashB64)
                MessageDigest.isEqual(hash(pin, salt), expected)
            }.getOrDefault(false)
        }
    }

    /** In-memory store. */
    class MemoryStore(private var snapshot: Snapshot = Snapshot()) : Store {
        override fun load() = snapshot
        override fun save(snapshot: Snapshot) {
            this.snapshot = snapshot
        }
    }

    /** SharedPreferences-backed store. */
    class PrefsStore(context: Context) : Store {
        private val prefs = context.getSharedPreferences("pulsar_pin", Context.MODE_PRIVATE)
        override fun load() = Snapshot(
            salt = prefs.getString(KEY_SALT, "") ?: "",
            hash = prefs.getString(KEY_HASH, "") ?: "",
            decoySalt = prefs.getString(KEY_DECOY_SALT, "") ?: "",
            decoyHash = prefs.getString(KEY_DECOY_HASH, "") ?: "",
            burnSalt = prefs.getString(KEY_BURN_SALT, "") ?: "",
            burnHash = prefs.getString(KEY_BURN_HASH, "") ?: "",
            failures = prefs.getInt(KEY_FAILURES, 0),
            lockedUntil = prefs.getLong(KEY_LOCKED_UNTIL, 0L),
        )

        override fun save(snapshot: Snapshot) {
            // All fields go into one edit, so they are committed together. apply updates memory at
            // once and writes to disk in the background.
            prefs.edit()
                .putString(KEY_SALT, snapshot.salt)
                .putString(KEY_HASH, snapshot.hash)
                .putString(KEY_DECOY_SALT, snapshot.decoySalt)
                .putString(KEY_DECOY_HASH, snapshot.decoyHash)
                .putString(KEY_BURN_SALT, snapshot.burnSalt)
                .putString(KEY_BURN_HASH, snapshot.burnHash)
                .putInt(KEY_FAILURES, snapshot.failures)
                .putLong(KEY_LOCKED_UNTIL, snapshot.lockedUntil)
                .apply()
        }

        companion object {
            private const val KEY_SALT = "salt"
            private const val KEY_HASH = "hash"
            private const val KEY_DECOY_SALT = "decoy_salt"
            private const val KEY_DECOY_HASH = "decoy_hash"
            private const val KEY_BURN_SALT = "burn_salt"
            private const val KEY_BURN_HASH = "burn_hash"
            private const val KEY_FAILURES = "failures"
            private const val KEY_LOCKED_UNTIL = "locked_until"
        }
    }
}
