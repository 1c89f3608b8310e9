package com.belretra.pulsar.hypermesh.packet

/**
 * Decides whether a [MeshEnvelope] should be accepted or rejected.
 *
 * This class is stateless — it never consults a clock itself. Callers pass
 * "now" as epoch seconds so the policy stays in the domain layer and is trivial
 * to test.
 */
class PacketExpiryManager(
    private val maxClockSkewSeconds: Long = DEFAULT_MAX_SKEW_SECONDS,
) {

    enum class Reason {
        EXPIRED,
        HOP_LIMIT_EXHAUSTED,
        HOP_LIMIT_OUT_OF_RANGE,
        VERSION_UNSUPPORTED,
        PAYLOAD_TOO_LARGE,
        CREATED_IN_FUTURE,
    }

    sealed interface Verdict {
        data object Accepted : Verdict
        data class Rejected(val reason: Reason) : Verdict
    }

    /**
     * @param nowEpochSeconds wall-clock time in seconds since epoch, supplied by
     *   the caller. Passing it in keeps this deterministic and testable.
     */
    fun check(envelope: MeshEnvelope, nowEpochSeconds: Long): Verdict {
        // Checks run in this order and the first failure decides the reason, so a packet failing
        // several rules reports the earliest one. Accepted hop limits are 1..16.
        if (envelope.hopLimit <= 0) return Verdict.Rejected(Reason.HOP_LIMIT_EXHAUSTED)
        if (envelope.hopLimit > 16) {
            return Verdict.Rejected(Reason.HOP_LIMIT_OUT_OF_RANGE)
        }
        if (envelope.version != 1) {
            return Verdict.Rejected(Reason.VERSION_UNSUPPORTED)
        }
        if (!envelope.payloadFits(262144)) {
            return Verdict.Rejected(Reason.PAYLOAD_TOO_LARGE)
        }
        // Only flag "created in the future" when it is more than the allowed
        // clock skew ahead of our clock.
        val createdAt = envelope.createdAtEpochSeconds
        // A createdAt or now of zero or less skips this check. Being exactly maxClockSkewSeconds
        // ahead still passes: with a skew of 300 and now 1000, createdAt 1300 passes and 1301 is
        // rejected.
        if (createdAt > 0 && nowEpochSeconds > 0 &&
            createdAt - nowEpochSeconds > maxClockSkewSeconds
        ) {
            return Verdict.Rejected(Reason.CREATED_IN_FUTURE)
        }
        // Expiry is checked only after every structural and clock-skew rule has passed.
        if (envelope.isExpired(nowEpochSeconds)) return Verdict.Rejected(Reason.EXPIRED)
        return Verdict.Accepted
    }

    /** Seconds of custody life a packet has left at 'now', floored at 0. */
    fun custodyRemainingSeconds(envelope: MeshEnvelope, nowEpochSeconds: Long): Long? =
        envelope.remainingSeconds(nowEpochSeconds)?.coerceAtLeast(0L)

    companion object {
        /** Five minutes. */
        const val DEFAULT_MAX_SKEW_SECONDS = 5L * 60L
    }
}
