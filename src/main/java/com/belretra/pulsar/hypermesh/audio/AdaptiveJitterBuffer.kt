package com.belretra.pulsar.hypermesh.audio

import kotlin.math.abs

internal class AdaptiveJitterBuffer(
    private val capacity: Int = DEFAULT_CAPACITY,
    private val frameMillis: Int = DEFAULT_FRAME_MILLIS,
    private val maxTargetFrames: Int = DEFAULT_MAX_TARGET_FRAMES,
    private val maxFrameBytes: Int = DEFAULT_MAX_FRAME_BYTES
) {
    private class Slot {
        var used: Boolean = false
        var sequence: Long = -1L
        var length: Int = 0
        var arrivedAtNanos: Long = 0L
        var data: ByteArray = ByteArray(0)
    }

    private val slots: Array<Slot> = Array(capacity) { Slot() }

    // Occupied slot indices, kept sorted by ascending sequence number. Only
    // the first orderSize entries are meaningful.
    private val order = IntArray(capacity)
    private var orderSize = 0

    private var lastDelivered = -1L
    private var started = false

    // Slot handed out by the last poll(); it stays reserved until the next poll().
    private var handedOut = -1

    // Jitter as an exponential moving average of the deviation between the
    // observed inter-arrival interval and the nominal frame interval.
    private var jitterNanosEma = 0L
    private var lastArrivalNanos = -1L

    private var delivered = 0
    private var droppedLate = 0
    private var droppedDuplicate = 0
    private var droppedOverflow = 0

    // Side channel for the last poll() result: the exact data length and the
    // sequence number.
    @Volatile
    var lastPollLength = 0
        private set

    /**
     * Both poll fields are volatile, so they can be read without taking the lock.
     */
    @Volatile
    var lastPollSequence = -1L
        private set

    data class Stats(
        val delivered: Int,
        val droppedLate: Int,
        val droppedDuplicate: Int,
        val droppedOverflow: Int,
        val jitterMillis: Long,
        val targetFrames: Int,
        val pending: Int
    )

    enum class Offer { ACCEPTED, DROPPED_DUPLICATE, DROPPED_LATE, DROPPED_OVERFLOW, DROPPED_TOO_LARGE, DROPPED_EMPTY }

    @Synchronized
    fun offer(sequence: Long, data: ByteArray, length: Int, arrivedAtNanos: Long): Offer {
        if (length <= 0) return Offer.DROPPED_EMPTY
        if (length > maxFrameBytes) return Offer.DROPPED_TOO_LARGE
        // Sequences at or below the last delivered one, and sequences still pending, are rejected.
        if (started && sequence <= lastDelivered) {
            droppedDuplicate++
            return Offer.DROPPED_DUPLICATE
        }
        for (k in 0 until orderSize) {
            if (slots[order[k]].sequence == sequence) {
                droppedDuplicate++
                return Offer.DROPPED_DUPLICATE
            }
        }
        updateJitter(arrivedAtNanos)
        if (orderSize >= capacity) {
            // The buffer is full: evict the pending frame with the lowest
            // sequence number.
            val oldestSlot = order[0]
            // The evicted frame may carry a higher sequence than the new one; the new frame is
            // inserted anyway.
            dropSlot(oldestSlot)
            droppedOverflow++
            return insert(sequence, data, length, arrivedAtNanos)
        }
        return insert(sequence, data, length, arrivedAtNanos)
    }

    @Synchronized
    fun gate(sequence: Long, arrivedAtNanos: Long): Gate {
        // Captured before updateJitter overwrites lastArrivalNanos, so the silence and lateness
        // checks below see the previous arrival, not this one.
        val prevArrival = lastArrivalNanos
        updateJitter(arrivedAtNanos)

        // A sequence at or below the first one starts a stream: play it at once.
        if (sequence <= 1L) {
            // Any sequence at or below 1 resets lastDelivered, even in the middle of a stream.
            lastDelivered = sequence
            started = true
            delivered++
            return Gate.PLAY
        }

        // A long silence between arrivals is taken as a sender restart, so
        // the new sequence is accepted instead of being treated as a duplicate.
        if (prevArrival >= 0L && arrivedAtNanos - prevArrival > RESTART_SILENCE_NANOS) {
            lastDelivered = sequence
            started = true
            delivered++
            return Gate.PLAY
        }

        if (started && sequence <= lastDelivered) {
            // A smaller sequence than the already-played stream is normally a
            // duplicate/old frame. Re-anchor only for a large backwards jump
            // so ordinary reordering/retries are still dropped.
            if (lastDelivered - sequence > RESTART_GAP) {
                // Example: after 20 was played, 15 (gap 5) re-anchors and plays, while 17 (gap 3)
                // is dropped as a duplicate. This path leaves delivered unchanged.
                lastDelivered = sequence
                return Gate.PLAY
            }
            droppedDuplicate++
            return Gate.DROP_DUPLICATE
        }

        // Only excess inter-arrival time beyond one frame counts as late.
        val interval = if (prevArrival >= 0L) arrivedAtNanos - prevArrival else 0L
        val excess = (interval - frameNanos()).coerceAtLeast(0L)
        // Frames are late only when the excess is beyond the target depth
        // plus two frames.
        val lateLimitNanos = (targetLocked() + 2) * frameNanos()
        if (excess > lateLimitNanos) {
            droppedLate++
            return Gate.DROP_LATE
        }

        lastDelivered = sequence
        started = true
        delivered++
        return Gate.PLAY
    }

    enum class Gate { PLAY, DROP_DUPLICATE, DROP_LATE }

    // Returns a slot index whose bytes the caller should play, or -1 when the
    // next frame has not reached the target depth yet, or -2 when the head
    // frame aged out and was dropped. An index is handed out, not an array.
    @Synchronized
    fun poll(nowNanos: Long): Int {
        if (handedOut >= 0) {
            slots[handedOut].used = false
            handedOut = -1
        }
        if (orderSize == 0) return -1
        val head = order[0]
        val slot = slots[head]
        // The head is playable from target frames after its arrival until two frames later; with
        // 60 ms frames and target 1, between 60 ms and 180 ms. The target is recomputed on each
        // call, so this window moves with the jitter.
        val dueAt = slot.arrivedAtNanos + targetLocked() * frameNanos()
        if (nowNanos < dueAt) return -1
        if (nowNanos > slot.arrivedAtNanos + (targetLocked() + 2) * frameNanos()) {
            // Too old to play: drop it and signal a gap.
            droppedLate++
            dropSlot(head)
            return -2
        }
        // Only the index is handed out; the caller reads the bytes with copyOut().
        lastPollLength = slot.length
        lastPollSequence = slot.sequence
        lastDelivered = slot.sequence
        started = true
        delivered++
        dropSlot(head)
        slot.used = true
        handedOut = head
        return head
    }

    @Synchronized
    fun copyOut(slot: Int, dest: ByteArray): Int {
        // Turns poll's -1 and -2 results into a zero-byte copy. At most dest.size bytes are
        // copied, and the count is returned.
        if (slot !in 0 until capacity) return 0
        val s = slots[slot]
        val n = minOf(s.length, dest.size)
        System.arraycopy(s.data, 0, dest, 0, n)
        return n
    }

    @Synchronized
    fun lengthOf(slot: Int): Int = if (slot in 0 until capacity) slots[slot].length else 0

    @Synchronized
    fun targetFrames(): Int = targetLocked()

    @Synchronized
    fun jitterMillis(): Long = jitterNanosEma / 1_000_000L

    @Synchronized
    fun stats(): Stats = Stats(
        delivered = delivered,
        droppedLate = droppedLate,
        droppedDuplicate = droppedDuplicate,
        droppedOverflow = droppedOverflow,
        jitterMillis = jitterMillis(),
        targetFrames = targetLocked(),
        pending = orderSize
    )

    @Synchronized
    fun reset() {
        orderSize = 0
        slots.forEach { it.used = false }
        lastDelivered = -1L
        started = false
        jitterNanosEma = 0L
        lastArrivalNanos = -1L
        delivered = 0
        droppedLate = 0
        droppedDuplicate = 0
        droppedOverflow = 0
        lastPollLength = 0
        lastPollSequence = -1L
        handedOut = -1
    }

    private fun targetLocked(): Int {
        // Keeps a zero frameMillis from dividing by zero.
        val frameNanos = frameNanos().coerceAtLeast(1L)
        // Floors to whole frames; for example, 130 ms of jitter at 60 ms frames gives 2, which is
        // then capped at maxTargetFrames.
        val wanted = (jitterNanosEma / frameNanos).toInt()
        return wanted.coerceIn(0, maxTargetFrames)
    }

    /**
     * The Long literal makes the multiply 64-bit, so a large frameMillis does not overflow Int.
     */
    private fun frameNanos(): Long = frameMillis * 1_000_000L

    private fun updateJitter(arrivedAtNanos: Long) {
        val prev = lastArrivalNanos
        lastArrivalNanos = arrivedAtNanos
        // The first arrival and a timestamp going backwards only record lastArrivalNanos and leave
        // the EMA unchanged.
        if (prev < 0L || arrivedAtNanos < prev) return
        val interval = arrivedAtNanos - prev
        // Example: EMA 0 with a 100 ms interval at 60 ms frames gives a 40 ms deviation and a new
        // EMA of 5 ms. Integer division truncates both terms.
        val deviation = abs(interval - frameNanos())
        // 1/8 smoothing, kept in nanos with no allocation.
        jitterNanosEma = jitterNanosEma - jitterNanosEma / 8L + deviation / 8L
    }

    private fun insert(sequence: Long, data: ByteArray, length: Int, arrivedAtNanos: Long): Offer {
        var freeIndex = -1
        for (i in slots.indices) {
            if (!slots[i].used) {
                freeIndex = i
                break
            }
        }
        if (freeIndex < 0) {
            droppedOverflow++
            return Offer.DROPPED_OVERFLOW
        }
        val s = slots[freeIndex]
        // A slot buffer grows to the exact length only when it is too small, and it is kept for
        // reuse after drops and reset.
        if (s.data.size < length) s.data = ByteArray(length)
        System.arraycopy(data, 0, s.data, 0, length)
        s.used = true
        s.sequence = sequence
        s.length = length
        s.arrivedAtNanos = arrivedAtNanos

        // Insert into the sorted order array with a small insertion sort,
        // keeping the path allocation-free.
        var i = orderSize
        // The strict comparison keeps equal sequences in arrival order; an in-order arrival stops
        // at once without shifting.
        while (i > 0 && slots[order[i - 1]].sequence > sequence) {
            order[i] = order[i - 1]
            i--
        }
        order[i] = freeIndex
        orderSize++
        return Offer.ACCEPTED
    }

    private fun dropSlot(slotIndex: Int) {
        // Shift the order array down over the removed position.
        var pos = -1
        for (i in 0 until orderSize) {
            if (order[i] == slotIndex) {
                pos = i
                break
            }
        }
        if (pos >= 0) {
            for (i in pos until orderSize - 1) order[i] = order[i + 1]
            orderSize--
        }
        // The slot is freed even when its index was not found in order.
        slots[slotIndex].used = false
    }

    companion object {
        const val DEFAULT_CAPACITY = 16
        const val DEFAULT_FRAME_MILLIS = 60

        // Upper bound for the adaptive target depth, in frames.
        const val DEFAULT_MAX_TARGET_FRAMES = 3
        const val DEFAULT_MAX_FRAME_BYTES = 8192
        const val FIRST_SEQUENCE = 1L
        const val RESTART_GAP = 4L

        // A silence longer than this between arrivals is treated as a sender
        // restart.
        const val RESTART_SILENCE_NANOS = 3_000_000_000L

        /**
         * These match the literal -1 and -2 that poll returns.
         */
        const val NOT_READY = -1
        const val DROPPED = -2
    }
}
