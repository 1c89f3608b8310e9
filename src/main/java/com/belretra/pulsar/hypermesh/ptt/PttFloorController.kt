package com.belretra.pulsar.hypermesh.ptt

/**
 * Fail-safe push-to-talk floor ("발언권") controller.
 *
 * - Every grant carries an expiry, so the floor is always eventually released.
 * - Request timeouts, expired leases and finished release graces all fall back to IDLE.
 *
 * When a remote member reports speaking while this device transmits,
 * [onRemoteSpeaking] decides which side keeps the floor.
 */
class PttFloorController(
    private val leaseMillis: Long = DEFAULT_LEASE_MILLIS,
    private val requestTimeoutMillis: Long = DEFAULT_REQUEST_TIMEOUT_MILLIS,
    private val releaseGraceMillis: Long = DEFAULT_RELEASE_GRACE_MILLIS,
) {

    enum class State(val label: String) {
        IDLE("대기"),
        REQUESTING_FLOOR("발언권 요청"),
        TRANSMITTING("송신 중"),
        RELEASING_FLOOR("발언권 반납"),
    }

    data class Lease(
        val peerId: String,
        val acquiredAtMillis: Long,
        val expiresAtMillis: Long,
    ) {
        /**
         * The lease expires at expiresAtMillis exactly. For example, a lease acquired at 1_000
         * with a 4_000 ms lease is inactive from 5_000 on.
         */
        fun active(nowMillis: Long): Boolean = nowMillis < expiresAtMillis
    }

    data class Snapshot(
        val state: State,
        val peerId: String,
        val lease: Lease?,
        val note: String,
        val collisions: Int,
    ) {
        /**
         * Pressed stays false during the release grace.
         */
        val pressed: Boolean get() = state == State.REQUESTING_FLOOR || state == State.TRANSMITTING
    }

    private var state: State = State.IDLE
    private var lease: Lease? = null
    private var pendingSince: Long = 0L
    private var releaseAt: Long = 0L
    private var collisions: Int = 0
    private var note: String = ""

    @Synchronized
    fun snapshot(nowMillis: Long = System.currentTimeMillis()): Snapshot {
        tickLocked(nowMillis)
        return Snapshot(state, lease?.peerId.orEmpty(), lease, note, collisions)
    }

    /** User pressed the talk button. Moves IDLE to REQUESTING_FLOOR. */
    @Synchronized
    fun press(peerId: String, nowMillis: Long): Snapshot {
        tickLocked(nowMillis)
        when (state) {
            // Pressing during the release grace starts a new request at once and drops the old
            // lease.
            State.IDLE, State.RELEASING_FLOOR -> {
                state = State.REQUESTING_FLOOR
                lease = null
                pendingSince = nowMillis
                note = "발언권 요청"
            }
            State.TRANSMITTING -> note = "이미 송신 중"
            State.REQUESTING_FLOOR -> note = "발언권 요청 중"
        }
        return Snapshot(state, lease?.peerId.orEmpty(), lease, note, collisions)
    }

    /** This device was granted the floor. Only valid while requesting. */
    @Synchronized
    fun granted(peerId: String, nowMillis: Long): Snapshot {
        tickLocked(nowMillis)
        // A grant that arrives without a pending request changes no state. Its note appears only
        // in the returned snapshot and is not stored.
        if (state != State.REQUESTING_FLOOR) {
            return Snapshot(state, lease?.peerId.orEmpty(), lease, "요청 없이 온 승인 무시", collisions)
        }
        lease = Lease(
            peerId = peerId,
            acquiredAtMillis = nowMillis,
            expiresAtMillis = nowMillis + leaseMillis,
        )
        state = State.TRANSMITTING
        // Integer division, so the default 4_000 ms shows 4 and 1_500 would show 1.
        note = "송신 중 · ${leaseMillis / 1000}초 임대"
        return Snapshot(state, peerId, lease, note, collisions)
    }

    /** User released the talk button. Starts a short grace before clearing UI state. */
    @Synchronized
    fun release(peerId: String, nowMillis: Long): Snapshot {
        tickLocked(nowMillis)
        when (state) {
            // The lease is kept during RELEASING_FLOOR, so snapshots still report its peerId until
            // the grace ends.
            State.TRANSMITTING, State.REQUESTING_FLOOR -> {
                state = State.RELEASING_FLOOR
                releaseAt = nowMillis
                note = "발언권 반납"
            }
            else -> {
                state = State.IDLE
                lease = null
                note = "대기"
            }
        }
        return Snapshot(state, lease?.peerId.orEmpty(), lease, note, collisions)
    }

    /** Heartbeat while holding. Extends the lease from 'now'. */
    @Synchronized
    fun renew(peerId: String, nowMillis: Long): Snapshot {
        tickLocked(nowMillis)
        // Renewing resets acquiredAtMillis to now, which moves the cutoff onRemoteSpeaking uses to
        // decide who started first. Outside TRANSMITTING this does nothing.
        if (state == State.TRANSMITTING) {
            lease = Lease(peerId, nowMillis, nowMillis + leaseMillis)
            note = "송신 중 · ${leaseMillis / 1000}초 임대"
        }
        return Snapshot(state, lease?.peerId.orEmpty(), lease, note, collisions)
    }

    /** Lets the host advance expiries/timeouts on a wall-clock tick. */
    @Synchronized
    fun tick(nowMillis: Long): Snapshot {
        tickLocked(nowMillis)
        return Snapshot(state, lease?.peerId.orEmpty(), lease, note, collisions)
    }

    data class Conflict(
        val remoteWins: Boolean,
        val state: State,
        val note: String,
        val collisions: Int,
    )

    /**
     * A remote member claims to be speaking. If it overlaps our own transmit,
     * a remote transmit that started before our grant is discarded; otherwise
     * (started at or after our grant) the remote wins and we release the floor.
     */
    @Synchronized
    fun onRemoteSpeaking(remotePeerId: String, remoteStartedAtMillis: Long, nowMillis: Long): Conflict {
        tickLocked(nowMillis)
        val mine = lease
        if (state != State.TRANSMITTING || mine == null) {
            return Conflict(false, state, note, collisions)
        }
        /**
         * A report carrying our own lease's peerId is not a collision.
         */
        if (remotePeerId == mine.peerId) {
            return Conflict(false, state, note, collisions)
        }
        collisions += 1
        /**
         * On equal start times the remote wins. The collision count rises even when we keep the
         * floor.
         */
        if (remoteStartedAtMillis < mine.acquiredAtMillis) {
            note = "동시 발언 · 오래된 상대 발언 폐기"
            return Conflict(false, state, note, collisions)
        }
        state = State.RELEASING_FLOOR
        releaseAt = nowMillis
        note = "동시 발언 · 오래된 내 발언권 반납"
        return Conflict(true, state, note, collisions)
    }

    /**
     * Reset also zeroes the collision count.
     */
    @Synchronized
    fun reset() {
        state = State.IDLE
        lease = null
        pendingSince = 0L
        releaseAt = 0L
        collisions = 0
        note = ""
    }

    /**
     * Every public method calls this first, so timeouts are applied before the requested action.
     * It must only run while holding this monitor, which every caller does.
     */
    private fun tickLocked(nowMillis: Long) {
        when (state) {
            State.TRANSMITTING -> {
                val current = lease
                if (current != null && !current.active(nowMillis)) {
                    // Lease expired without release: fall back to free instead of
                    // keeping the channel locked.
                    state = State.IDLE
                    lease = null
                    note = "발언권 만료 · 대기로 복귀"
                }
            }
            State.REQUESTING_FLOOR -> {
                // A pendingSince of 0 counts as unset. For example, a press at 10_000 with a 1_500
                // ms timeout falls back to IDLE at 11_500.
                if (pendingSince > 0 && nowMillis - pendingSince >= requestTimeoutMillis) {
                    state = State.IDLE
                    lease = null
                    note = "발언권 응답 없음 · 대기로 복귀"
                }
            }
            State.RELEASING_FLOOR -> {
                // With the default 250 ms grace, a release at 20_000 becomes IDLE on the first
                // tick at or after 20_250.
                if (releaseAt > 0 && nowMillis - releaseAt >= releaseGraceMillis) {
                    state = State.IDLE
                    lease = null
                    note = "대기"
                }
            }
            State.IDLE -> Unit
        }
    }

    companion object {
        const val DEFAULT_LEASE_MILLIS: Long = 4_000L
        const val DEFAULT_REQUEST_TIMEOUT_MILLIS: Long = 1_500L
        const val DEFAULT_RELEASE_GRACE_MILLIS: Long = 250L
    }
}
