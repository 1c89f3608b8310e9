package com.belretra.pulsar.crypto

/**
 * Real-time signature badge (anti-replay).
 *
 * Every verified frame gets a signed badge whose payload binds:
 *  - a `seq` number          (the badge's position in the signing sequence)
 *  - a `frameHash`           (binds the badge to ONE specific frame)
 *  - `issuedAtMillis`        (blocks replay via timestamp window)
 *
 * A badge is rejected when its signature does not match its payload or when it
 * is older than the allowed age. `tamperTest()` proves forged badges are
 * rejected, `replayTest()` proves aged-out badges are rejected.
 *
 * Rolling code = first characters of the badge signature, rotating per signed frame.
 */
class DeepfakeSignBadge(
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    data class Badge(
        val seq: Int,
        val frameHash: String,
        val issuedAtMillis: Long,
        val enclave: String,
        val signatureHex: String = "",
    ) {
        /**
         * This string is exactly what gets signed, so every field except signatureHex is bound.
         * Adding or reordering a field invalidates all earlier signatures.
         */
        val canonical: String
            get() = "$VERSION|seq=$seq|frame=$frameHash|ts=$issuedAtMillis|hsm=$enclave"

        /** Short rolling badge code. */
        val rollingCode: String get() = signatureHex.take(8)
    }

    data class VerifyResult(val ok: Boolean, val code: String, val ageMillis: Long = 0L)

    // Each instance has its own key pair, so a badge verifies only on the instance that signed it.
    private val keyPair: SignatureVerifier.KeyPair = SignatureVerifier.generate()

    var signed = 0
        private set
    var rejects = 0
        private set
    var enclaveLabel = "TEE"
        private set
    var lastCode = "READY"
        private set

    fun bindEnclave(strongBox: Boolean) {
        enclaveLabel = if (strongBox) "StrongBox" else "TEE"
    }

    /** Create + sign a badge for a verified frame. Each call consumes a new sequence. */
    fun sign(frameHash: String): Badge {
        // The sequence is signed + 1, and the counter advances only after signing returns. A
        // throwing sign leaves the counter unchanged.
        val next = Badge(signed + 1, frameHash, clock(), enclaveLabel)
        val sig = SignatureVerifier.sign(keyPair.privateKey, next.canonical.toByteArray(Charsets.UTF_8))
        signed++
        lastCode = "SIGNED"
        return next.copy(signatureHex = MlsGroupSpace.hex(sig))
    }

    /**
     * Verify a badge: signature must be valid AND the timestamp must be within
     * [maxAgeMillis] (replay window).
     */
    fun verify(badge: Badge, maxAgeMillis: Long = MAX_AGE_MILLIS): VerifyResult {
        // The age is clamped at zero, so a badge stamped in the future counts as age 0 and passes
        // the freshness check.
        val age = (clock() - badge.issuedAtMillis).coerceAtLeast(0L)
        val sigOk = SignatureVerifier.verify(
            keyPair.publicKey,
            badge.canonical.toByteArray(Charsets.UTF_8),
            CryptoPassport.hexBytes(badge.signatureHex),
        )
        // The signature is checked before age, so a forged badge that is also stale reports a
        // mismatch, not staleness.
        val result = when {
            !sigOk -> VerifyResult(false, "BADGE_SIGNATURE_MISMATCH", age)
            age > maxAgeMillis -> VerifyResult(false, "STALE_BADGE", age)
            else -> VerifyResult(true, "LIVE_SIGNED", age)
        }
        // Every failed verify counts, including those made by the self-tests.
        if (!result.ok) rejects++
        lastCode = result.code
        return result
    }

    /** REPLAY ATTACK TEST: re-present a captured badge with its timestamp aged out. */
    fun replayTest(maxAgeMillis: Long = MAX_AGE_MILLIS): VerifyResult {
        val fp = HybridCryptoEngine.fingerprint(ByteArray(12) { 0x17 }, 2)
        val original = sign(fp)
        // Adversary replays the badge later — clock has moved past the window.
        val aged = original.copy(issuedAtMillis = original.issuedAtMillis - maxAgeMillis - 1_000)
        // Re-sign so the signature is valid for that aged payload; freshness must still reject it.
        val resign = SignatureVerifier.sign(keyPair.privateKey, aged.canonical.toByteArray(Charsets.UTF_8))
        return verify(aged.copy(signatureHex = MlsGroupSpace.hex(resign)), maxAgeMillis)
    }

    /**
     * TAMPER TEST: flip the frame binding after signing — a sign-and-swap frame
     * forgery. The signature must no longer match its payload and be rejected.
     */
    fun tamperTest(): VerifyResult {
        val fp = HybridCryptoEngine.fingerprint(ByteArray(12) { 0x42 }, 2)
        val badge = sign(fp)
        // The changed frameHash alters canonical, so the original signature no longer matches.
        val forged = badge.copy(frameHash = "DEADBEEF")
        return verify(forged)
    }

    fun selfTest(): Boolean {
        return try {
            val good = sign("AA55")
            // A wide window keeps scheduling delay from failing the fresh badge.
            val accepted = verify(good, maxAgeMillis = 60_000).ok
            // Short-circuits: if the fresh badge is refused, the tamper and replay tests do not
            // run.
            accepted && !tamperTest().ok && !replayTest().ok
        } catch (_: Throwable) {
            false
        }
    }

    companion object {
        const val VERSION = "PULSAR-LIVE|v1"
        const val MAX_AGE_MILLIS = 1_500L
    }
}
