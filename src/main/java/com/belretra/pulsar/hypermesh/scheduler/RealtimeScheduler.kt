/*
 * Queues outgoing items in four priority classes and returns them one at a time. offer checks P1
 * deadlines, then P0 size and rate, then the per-class item count and byte total, and appends the
 * item to that class's FIFO deque. poll first drops expired P1 heads. It then takes P3 if the
 * bulk-starvation rule fires, otherwise the first non-empty class among P0, P1 and P2, and finally
 * P3. Methods that touch the deques, byte totals or counters are synchronized; noteAudioActive
 * only writes a volatile flag that bulkAllowed reads.
 */
package com.belretra.pulsar.hypermesh.scheduler

/**
 * 전송 앞단에 두는 우선순위 스케줄러 (deterministic).
 * - strict priority: P0 제어 > P1 음성 > P2 메시지 > P3 파일.
 * - class capacity: 우선순위 클래스별 queue 제한 (기본 64) + 누적 byte 제한.
 * - bulk starvation 방지: 높은 우선순위가 [bulkStarvePolls] 회 이어지거나
 *   가장 오래 기다린 P3가 [bulkMaxWaitMillis] 이상 기다리면 파일 chunk 1개를 보낸다.
 * - audio reservation: [noteAudioActive]가 켜지면 [bulkAllowed]는 false를 반환한다.
 */
class RealtimeScheduler(
    private val capacityPerClass: Int = DEFAULT_CAPACITY,
    private val maxBytesPerClass: Long = DEFAULT_MAX_CLASS_BYTES,
    private val controlRatePerSecond: Int = DEFAULT_CONTROL_RATE,
    private val maxControlBytes: Int = DEFAULT_MAX_CONTROL_BYTES,
    private val bulkStarvePolls: Int = DEFAULT_BULK_STARVE_POLLS,
    private val bulkMaxWaitMillis: Long = DEFAULT_BULK_MAX_WAIT_MILLIS,
) {
    enum class Priority(val label: String) {
        P0_CONTROL("제어"),
        P1_AUDIO("음성"),
        P2_INTERACTIVE("메시지"),
        P3_BULK("파일"),
    }

    /**
     * deadlineMillis is checked only for P1_AUDIO items, in both offer and poll; bytes feeds the
     * per-class byte total.
     */
    data class Item(
        val id: String,
        val priority: Priority,
        val bytes: Int,
        val enqueuedAtMillis: Long,
        /** P1 음성 frame의 폐기 기한. 이 시각이 되면 폐기한다. */
        val deadlineMillis: Long? = null
        ,
    )

    sealed interface Offer {
        data object Accepted : Offer
        data class Rejected(val reason: Reason) : Offer
    }

    enum class Reason { QUEUE_FULL, BYTE_LIMIT, TOO_LARGE, RATE_LIMITED, LATE_FRAME }

    /**
     * Holds one FIFO for each enum entry, built up front, so getValue never throws.
     */
    private val queues: Map<Priority, ArrayDeque<Item>> =
        Priority.entries.associateWith { ArrayDeque<Item>() }
    /**
     * Running byte sum per class; offer compares it against maxBytesPerClass, and it drops
     * whenever an item leaves the queue.
     */
    private val bytes: MutableMap<Priority, Long> =
        Priority.entries.associateWith { 0L }.toMutableMap()
    /**
     * Counts polls in a row served from P0, P1 or P2; it is reset to zero whenever a P3 item is
     * returned.
     */
    private var consecutiveHigher = 0
    @Volatile
    private var audioActive = false
    /**
     * Marks the start of a fixed one-second window for control offers; because it starts at 0, the
     * first window begins at time 0.
     */
    private var controlWindowStart = 0L
    private var controlCount = 0
    private var polled = 0
    private var droppedLate = 0
    private var droppedRejected = 0

    fun noteAudioActive(active: Boolean) { audioActive = active }

    /** 항목을 적재한다. class/byte capacity, control rate, P1 deadline을 모두 적용한다. */
    @Synchronized
    fun offer(item: Item, nowMillis: Long): Offer {
        if (item.priority == Priority.P1_AUDIO) {
            val deadline = item.deadlineMillis
            // A frame offered at or after its deadline is rejected outright; a null deadline never
            // expires.
            if (deadline != null && nowMillis >= deadline) {
                droppedLate++
                return Offer.Rejected(Reason.LATE_FRAME)
            }
        }
        if (item.priority == Priority.P0_CONTROL) {
            if (item.bytes > maxControlBytes) {
                droppedRejected++
                return Offer.Rejected(Reason.TOO_LARGE)
            }
            // The window is fixed, not sliding: at the default rate of 20, the 21st control offer
            // within 1000 ms of the window start is rejected. The count restarts only when an
            // offer arrives 1000 ms or more after that start.
            if (nowMillis - controlWindowStart >= 1000L) {
                controlWindowStart = nowMillis
                controlCount = 0
            }
            if (controlCount >= controlRatePerSecond) {
                droppedRejected++
                return Offer.Rejected(Reason.RATE_LIMITED)
            }
            // The slot is used up here, before the capacity checks, so a control item later
            // rejected as QUEUE_FULL or BYTE_LIMIT still counts toward the rate.
            controlCount++
        }
        val queue = queues.getValue(item.priority)
        if (queue.size >= capacityPerClass) {
            droppedRejected++
            return Offer.Rejected(Reason.QUEUE_FULL)
        }
        // With the default 4,194,304 bytes, a class already holding 4,000,000 rejects a
        // 200,000-byte item, because the sum would be 4,200,000.
        if ((bytes[item.priority] ?: 0L) + item.bytes > maxBytesPerClass) {
            droppedRejected++
            return Offer.Rejected(Reason.BYTE_LIMIT)
        }
        queue.addLast(item)
        bytes[item.priority] = (bytes[item.priority] ?: 0L) + item.bytes
        return Offer.Accepted
    }

    /** 다음에 보낼 항목 1개를 반환한다. 보낼 것이 없으면 null. */
    @Synchronized
    fun poll(nowMillis: Long): Item? {
        // 기한이 지난 음성 frame을 먼저 버린다.
        for (priority in Priority.entries) {
            val queue = queues.getValue(priority)
            // Only P1 heads can be late, so other classes break at once. The loop stops at the
            // first P1 head that is still on time, so expired frames behind it stay until they
            // reach the head.
            while (queue.isNotEmpty()) {
                val head = queue.first()
                val isLateAudio = priority == Priority.P1_AUDIO &&
                    (head.deadlineMillis?.let { nowMillis >= it } ?: false)
                if (!isLateAudio) break
                queue.removeFirst()
                bytes[priority] = (bytes[priority] ?: 0L) - head.bytes
                droppedLate++
            }
        }

        val bulkQueue = queues.getValue(Priority.P3_BULK)
        val bulkWaiting = bulkQueue.firstOrNull()?.let {
            // Waiting time is measured from the head P3 item only; with the default of 250 ms, an
            // item enqueued at 1000 is due at poll time 1250.
            nowMillis - it.enqueuedAtMillis >= bulkMaxWaitMillis
        } ?: false
        // With the default of 8, after eight straight polls answered from P0–P2, the ninth poll
        // returns a queued P3 item.
        if (bulkQueue.isNotEmpty() &&
            (consecutiveHigher >= bulkStarvePolls || bulkWaiting)
        ) {
            consecutiveHigher = 0
            polled++
            return take(Priority.P3_BULK)
        }

        for (priority in listOf(Priority.P0_CONTROL, Priority.P1_AUDIO, Priority.P2_INTERACTIVE)) {
            if (queues.getValue(priority).isNotEmpty()) {
                consecutiveHigher++
                polled++
                return take(priority)
            }
        }
        // This is reached only when P0–P2 are empty and the forced-bulk rule did not fire.
        if (bulkQueue.isNotEmpty()) {
            consecutiveHigher = 0
            polled++
            return take(Priority.P3_BULK)
        }
        return null
    }

    private fun take(priority: Priority): Item {
        val queue = queues.getValue(priority)
        val item = queue.removeFirst()
        // Clamped so the stored total never goes negative.
        bytes[priority] = ((bytes[priority] ?: 0L) - item.bytes).coerceAtLeast(0L)
        return item
    }

    /** 지금 bulk chunk를 보내도 되는가. 음성 reservation이 켜져 있으면 막힌다. */
    @Synchronized
    fun bulkAllowed(): Boolean = !audioActive &&
        queues.getValue(Priority.P0_CONTROL).isEmpty() &&
        queues.getValue(Priority.P1_AUDIO).isEmpty()

    @Synchronized
    fun pending(priority: Priority): Int = queues.getValue(priority).size

    @Synchronized
    fun counts(): Map<Priority, Int> = Priority.entries.associateWith { queues.getValue(it).size }

    /**
     * bulkStarved carries the current P3 queue length.
     */
    @Synchronized
    fun stats(): Stats = Stats(
        polled = polled,
        droppedLate = droppedLate,
        droppedRejected = droppedRejected,
        bulkStarved = queues.getValue(Priority.P3_BULK).size,
    )

    /**
     * The stats counters, control window and audio flag keep their values.
     */
    @Synchronized
    fun clear() {
        queues.values.forEach { it.clear() }
        bytes.keys.forEach { bytes[it] = 0L }
        consecutiveHigher = 0
    }

    data class Stats(
        val polled: Int,
        val droppedLate: Int,
        val droppedRejected: Int,
        val bulkStarved: Int,
    )

    @Synchronized
    fun line(): String {
        /**
         * counts() re-enters the same monitor, which synchronized methods allow.
         */
        val counts = counts()
        return "P0 ${counts[Priority.P0_CONTROL]} · P1 ${counts[Priority.P1_AUDIO]} · " +
            "P2 ${counts[Priority.P2_INTERACTIVE]} · P3 ${counts[Priority.P3_BULK]} · " +
            "지연폐기 $droppedLate"
    }

    companion object {
        const val DEFAULT_CAPACITY = 64
        const val DEFAULT_MAX_CLASS_BYTES = 4L * 1024L * 1024L
        const val DEFAULT_CONTROL_RATE = 20
        const val DEFAULT_MAX_CONTROL_BYTES = 4096
        const val DEFAULT_BULK_STARVE_POLLS = 8
        const val DEFAULT_BULK_MAX_WAIT_MILLIS = 250L
    }
}
