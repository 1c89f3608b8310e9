package com.belretra.pulsar.advanced

/**
 * **Unanswered-Auto-Purge** — 답장이 도착하지 않은 메시지를 일정 시간 후 파기 대상으로 만든다.
 *
 * 답장 시도가 끊긴 메시지가 영구 코퍼스에 잔존하지 않도록, 만료된 메시지를 파기 대상으로 보고한다.
 *
 * 엔진은 **순수 로직** (DB/타이머 의존 없음) 이다. 호출 측은
 *   1) 디코드된 메시지를 등록(onDecrypted)
 *   2) 답장/roomId 변화를 감지해 [onReply] 호출
 *   3) [due] 로 만료 메시지를 받아 처리 후 [markPurged] 호출
 * 형태로 연결한다.
 */
class UnansweredAutoPurge(
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    enum class Scope(val label: String) { MESSAGE("메시지만"), THREAD("스레드 전체") }

    data class Pending(
        val messageId: String,
        val roomId: String,
        val decryptedAtMillis: Long,
        val deadlineMillis: Long,
        val scope: Scope
    )

    private val pending = LinkedHashMap<String, Pending>()  // messageId → Pending (입력 순서 보존)
    private val purged = LinkedHashSet<String>()
    private var cancels = 0

    /**
     * 디코드에 성공한 상대 메시지를 기록한다. 창 만료까지 답장이 안 오면 만료 대상이 된다.
     * 이미 같은 messageId 가 등록돼 있으면 **더 이른 디코드 시각의 기록이 우선**.
     */
    @Synchronized
    fun onDecrypted(messageId: String, roomId: String, windowMillis: Long, scope: Scope = Scope.MESSAGE, atMillis: Long = clock()) {
        // Blank ids or a non-positive window are dropped silently.
        if (messageId.isBlank() || roomId.isBlank() || windowMillis <= 0) return
        // A purged messageId stays blocked until clear().
        if (purged.contains(messageId)) return
        val existing = pending[messageId]
        // A later or equal registration time is ignored. An earlier one replaces the entry,
        // including its window and scope.
        if (existing != null && existing.decryptedAtMillis <= atMillis) return
        pending[messageId] = Pending(
            messageId = messageId,
            roomId = roomId,
            decryptedAtMillis = atMillis,
            deadlineMillis = atMillis + windowMillis,
            scope = scope
        )
    }

    /**
     * **rearm-on-reply**: 해당 roomId 의 미답장 메시지들을 모두 취소한다.
     * 새 수신 메시지가 들어왔거나 (= 대화가 이어진다고 보고) / 사용자가 답장을 보낸 경우
     * 호출한다. 취소된 메시지 수를 반환.
     */
    @Synchronized
    fun onReply(roomId: String): Int {
        if (roomId.isBlank()) return 0
        // Ids are collected first so the map is not modified while being iterated.
        val cancelled = pending.values.filter { it.roomId == roomId }.map { it.messageId }
        cancelled.forEach { pending.remove(it) }
        cancels += cancelled.size
        return cancelled.size
    }

    /**
     * 현재 만료된 메시지들을 돌려준다 (pending 에서는 제거하지 않음). [Purge] 한 건에
     * 대상 messageId / roomId / 스코프 / lateMillis 가 담긴다.
     */
    @Synchronized
    fun due(nowMillis: Long = clock()): List<Purge> {
        // A deadline equal to now counts as due. Entries remain until markPurged, so repeated
        // calls return them again.
        val ready = pending.values.filter { it.deadlineMillis <= nowMillis }
        return ready.map { p ->
            Purge(
                messageId = p.messageId,
                roomId = p.roomId,
                scope = p.scope,
                lateMillis = nowMillis - p.deadlineMillis
            )
        }
    }

    /** purge 가 실제로 적용된 messageId 를 기록 (재등록 차단). */
    @Synchronized
    fun markPurged(messageId: String) {
        // Unknown ids are still added to purged.
        pending.remove(messageId)
        purged.add(messageId)
    }

    /** 만료된 메시지 한 건 — lateMillis 는 만료 시각 이후 경과 시간. */
    data class Purge(
        val messageId: String,
        val roomId: String,
        val scope: Scope,
        val lateMillis: Long
    )

    // ── 텔레메트리 (본문 무관) ──────────────────────────────
    @Synchronized fun pendingCount(): Int = pending.size
    @Synchronized fun cancelCount(): Int = cancels
    @Synchronized fun purgedCount(): Int = purged.size
    @Synchronized fun snapshot(): List<Pending> = pending.values.toList()

    @Synchronized
    fun clear() { pending.clear(); purged.clear(); cancels = 0 }
}
