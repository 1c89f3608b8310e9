package com.belretra.pulsar.security

/**
 * 사건 알림 과다 발생 방지. **세션별·유형별** 최소 간격을 강제한다.
 * 기록 키가 maxKeys를 넘으면 가장 오래된 기록부터 버린다.
 */
class IncidentThrottle(
    private val minIntervalMillis: Long = 60_000,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val maxKeys: Int = 256,
) {
    private val lastAt = LinkedHashMap<String, Long>()

    /** 표시 허용 시 true(그리고 기록). 같은 (sessionKey, type) 간격이 minIntervalMillis 미만이면 false. */
    @Synchronized
    fun allow(sessionKey: String, typeName: String): Boolean {
        val key = "${sessionKey.trim().take(64)}|$typeName"
        val now = clock()
        val last = lastAt[key]
        // A refused call does not update the time, so the interval counts from the last allowed
        // one.
        if (last != null && now - last < minIntervalMillis) return false
        lastAt[key] = now
        if (lastAt.size > maxKeys) {
            // Drops the entries with the oldest timestamps first until only maxKeys remain.
            lastAt.entries.sortedBy { it.value }.take(lastAt.size - maxKeys).forEach { lastAt.remove(it.key) }
        }
        return true
    }

    @Synchronized
    fun reset() = lastAt.clear()

    @Synchronized
    fun size(): Int = lastAt.size
}
