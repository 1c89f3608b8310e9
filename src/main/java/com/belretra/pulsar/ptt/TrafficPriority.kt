package com.belretra.pulsar.ptt

/**
 * TrafficPriority — 트래픽 분류(C0~C7) + 우선순위 송신 스케줄러.
 *   Strict Priority를 쓰되, 음성을 연속으로 일정 횟수 보내면 저우선 트래픽에 한 번 양보해
 *   파일/프레임 starvation을 막는다.
 */
object TrafficPriority {

    /** 트래픽 클래스. 선언 순서가 우선순위다(앞일수록 높음). */
    enum class TrafficClass(val code: String, val label: String, val weight: Int) {
        C0("C0", "PTT 음성", 8),               // 최우선
        C1("C1", "통화 음성", 8),
        C2("C2", "제어·핸드셰이크", 6),
        C3("C3", "채팅 메시지", 4),
        C4("C4", "읽음·입력 신호", 2),
        C5("C5", "파일 조각", 2),
        C6("C6", "영상 프레임", 1),
        C7("C7", "커버·백그라운드", 1),
    }

    /** 송신 대기 항목. */
    data class Item(
        val id: String,
        val traffic: TrafficClass,
        val bytes: Int,
        val enqueuedAt: Long,
    )

    /**
     * 우선순위 스케줄러. 클래스별 FIFO 큐.
     * 음성(C0/C1) 보장: 연속 YIELD_EVERY번 음성을 보내면 한 번은 저우선 트래픽에 양보한다.
     */
    class Scheduler(private val maxPerClass: Int = 64) {
        /**
         * Keeps the order in which each class was first enqueued. enqueue picks its drop victim by
         * this order, and clear() resets it.
         */
        private val queues = LinkedHashMap<TrafficClass, ArrayDeque<Item>>()
        /**
         * Only voice sends raise this count, and only a C5–C7 yield resets it. C2–C4 sends in
         * between leave it unchanged.
         */
        private var voiceServed = 0          // 음성 연속 처리 횟수(양보 트리거)
        private var dropped = 0
        private var sent = 0

        @Synchronized
        fun enqueue(item: Item): Boolean {
            val q = queues.getOrPut(item.traffic) { ArrayDeque() }
            // When this class's queue is full, room is made in a C5–C7 queue instead, and the new
            // item is still appended to its own queue.
            if (q.size >= maxPerClass) {
                // 백로그 상한 초과: 저우선(C5 이하) 큐 중 마지막에 등록된 큐의 가장 오래된 항목을 드롭
                val victim = queues.entries
                    .lastOrNull { it.key.rank() >= TrafficClass.C5.rank() }?.value
                // The item is rejected only when no C5–C7 queue exists yet or the chosen one is
                // empty. "Last" follows the map's insertion order, not rank.
                if (victim == null || victim.isEmpty()) return false
                victim.removeFirst()
                dropped++
            }
            q.addLast(item)
            return true
        }

        /** 다음으로 송신할 항목. 우선순위가 높은 클래스부터, 음성 양보 정책 적용. */
        @Synchronized
        fun next(now: Long = System.currentTimeMillis()): Item? {
            // 음성 양보: 한 번씩은 저우선 큐에서 먼저 꺼내 최소 몫 보장
            if (voiceServed >= YIELD_EVERY) {
                // Once the count reaches YIELD_EVERY, each call tries C5, C6 and C7 first until
                // one is served. For example, after eight C0/C1 sends the ninth call takes a
                // waiting C5 item. C3 and C4 get no yield.
                val lowPick = LOW_CLASSES
                    .mapNotNull { queues[it] }
                    .firstOrNull { it.isNotEmpty() }
                if (lowPick != null) {
                    voiceServed = 0
                    sent++
                    return lowPick.removeFirst()
                }
            }
            // 우선순위 순으로 첫 non-empty 반환
            for (cls in TrafficClass.entries) {
                val q = queues[cls] ?: continue
                if (q.isEmpty()) continue
                if (cls in VOICE_CLASSES) voiceServed++
                sent++
                return q.removeFirst()
            }
            return null
        }

        @Synchronized
        fun backlog(): Int = queues.values.sumOf { it.size }
        @Synchronized
        fun backlogOf(traffic: TrafficClass): Int = queues[traffic]?.size ?: 0
        @Synchronized
        fun droppedCount(): Int = dropped
        @Synchronized
        fun sentCount(): Int = sent

        @Synchronized
        fun clear() { queues.values.forEach { it.clear() }; queues.clear() }

        /**
         * Reordering TrafficClass changes both the send order and which classes can be dropped.
         */
        private fun TrafficClass.rank(): Int = ordinal // 낮을수록 우선

        private companion object {
            val VOICE_CLASSES = listOf(TrafficClass.C0, TrafficClass.C1)
            val LOW_CLASSES = listOf(TrafficClass.C5, TrafficClass.C6, TrafficClass.C7)
            const val YIELD_EVERY = 8 // 음성 8번 연속 시 저우선 1건 양보
        }
    }
}
