/*
 * Decides how a session survives a switch between transport links, and screens out replayed or
 * out-of-date frames. onTransition maps a pair of links to a Plan. ConnectionBudget tracks
 * physical connections and names the non-critical ones to drop for idleness or count. StaleGuard
 * classifies frames by epoch and sequence. The budget and the guard each lock their own state and
 * only report, so the caller does any closing or discarding.
 */
package com.belretra.pulsar.net

/**
 * 네트워크 전환(Wi-Fi↔LTE/5G↔근거리↔위성)에서 하드웨어 ID 가 바뀌어도 의미 있는
 * 대화 연속성을 유지하기 위한 순수 상태 기계.
 *
 * 이 파일은 순수 Kotlin 이며 Android 런타임에 의존하지 않는다.
 * 실제 소켓/BLE/위성 전송은 호출자가 갖고, 여기서는 연결 교체로 세션·시퀀스·재전송이
 * 어떻게 처리되어야 하는지의 정책과 stale-frame 거절 로직만 담당한다.
 */
object SessionContinuity {

    enum class Link(val label: String) {
        WIFI("Wi-Fi"), CELL("LTE/5G"), NEARBY("BLE/Wi-Fi Direct"), RELAY("인터넷 릴레이"), SATELLITE("위성")
    }

    data class Plan(val keepSession: Boolean, val keepCiphertext: Boolean, val reason: String)

    /**
     * 전환 종류별 처리. 근거리 구간이 끼면 근거리 규칙, 위성 구간이 끼면 위성 규칙,
     * 나머지는 Wi-Fi↔LTE 규칙을 따른다. 모든 경우 세션과 암호문을 유지한다.
     */
    fun onTransition(from: Link, to: Link): Plan = when {
        from == to -> Plan(true, true, "같은 망 · 세션 유지")
        from in setOf(Link.NEARBY) || to in setOf(Link.NEARBY) ->
            Plan(true, true, "근거리↔인터넷 전환 · 같은 코드 세션 유지 · 암호문 재사용")
        from in setOf(Link.SATELLITE) || to in setOf(Link.SATELLITE) ->
            Plan(true, true, "위성 구간 전환 · 세션 유지 · 재전송은 새 암호문 없이")
        else ->
            Plan(true, true, "Wi-Fi↔LTE 전환 · 세션 유지 · 암호문 재사용(재봉인 금지)")
    }

    class ConnectionBudget(
        private val maxIdleMillis: Long = 30_000L,
        private val maxPhysical: Int = 2,
        /** 시간 창의 기준 시계. */
        private val clock: () -> Long = { System.currentTimeMillis() }
    ) {
        private class Entry(val id: String, val link: Link, var lastUsed: Long, var critical: Boolean)
        // Insertion-ordered; registering an id that already exists replaces its entry.
        private val entries = LinkedHashMap<String, Entry>()

        @Synchronized fun register(id: String, link: Link, critical: Boolean = false, now: Long = clock()) {
            entries[id] = Entry(id, link, now, critical)
        }
        @Synchronized fun touch(id: String, now: Long = clock()) { entries[id]?.lastUsed = now }
        @Synchronized fun remove(id: String) { entries.remove(id) }
        // Read-only, so nothing is removed here. Idle entries (non-critical, lastUsed above zero,
        // idle for at least maxIdleMillis) come first, oldest first. If there are more than
        // maxPhysical entries, the least recently used non-critical ids are appended and the list
        // is cut to the larger of the idle count and the overflow; for example, four fresh entries
        // with maxPhysical 2 yield the two oldest ids.
        @Synchronized fun expired(now: Long = clock()): List<String> {
            val idle = entries.values
                .filter { !it.critical && it.lastUsed > 0 && now - it.lastUsed >= maxIdleMillis }
                .sortedBy { it.lastUsed }
                .map { it.id }
            val overflow = (entries.size - maxPhysical).coerceAtLeast(0)
            if (overflow == 0) return idle
            val overflowIds = entries.values.filter { !it.critical }.sortedBy { it.lastUsed }.map { it.id }
            return (idle + overflowIds).distinct().take(maxOf(idle.size, overflow))
        }
        // Unlike remove, refuses critical and unknown ids and returns false for them.
        @Synchronized fun release(id: String, now: Long = clock()): Boolean {
            val entry = entries[id] ?: return false
            if (entry.critical) return false
            return entries.remove(id) != null
        }
        @Synchronized fun active(): List<String> = entries.keys.toList()
        @Synchronized fun size(): Int = entries.size
    }

    /** 재생·재봉인 충돌을 거절하기 위한 슬라이딩 윈도 시퀀스 보호기. */
    class StaleGuard(
        private val window: Int = 64,
        private val clock: () -> Long = { System.currentTimeMillis() }
    ) {
        private val seen = ArrayDeque<Seen>()
        private val fingerprints = HashSet<String>()
        // Long.MIN_VALUE means no epoch is fixed yet; the first committed or accepted frame sets
        // it.
        private var epochFloor = Long.MIN_VALUE
        private class Seen(val epoch: Long, val sequence: Long, val atMillis: Long, val fingerprint: String)
        enum class Verdict { FRESH, DUPLICATE, STALE, FUTURE }

        // Checks without recording. A sequence more than window below the newest one seen in the
        // floor epoch is stale: with newest 100 and window 64, 35 is stale and 36 passes. A higher
        // epoch is FUTURE once anything is recorded, and while no floor is set nothing is FUTURE.
        @Synchronized fun observe(epoch: Long, sequence: Long, fingerprint: String = ""): Verdict {
            if (epochFloor != Long.MIN_VALUE) {
                if (epoch < epochFloor) return Verdict.STALE
                if (epoch == epochFloor && seen.isNotEmpty() && sequence >= 0) {
                    val newest = seen.maxOf { it.sequence }
                    if (sequence + window < newest) return Verdict.STALE
                }
            }
            if (fingerprint.isNotEmpty() && fingerprint in fingerprints) return Verdict.DUPLICATE
            if (seen.any { it.epoch == epoch && it.sequence == sequence }) return Verdict.DUPLICATE
            val currentEpoch = if (epochFloor == Long.MIN_VALUE) epoch else epochFloor
            if (epoch > currentEpoch && seen.isNotEmpty()) return Verdict.FUTURE
            return Verdict.FRESH
        }

        /** 관찰 결과가 FRESH 인 프레임만 기록한다. */
        @Synchronized fun commit(epoch: Long, sequence: Long, fingerprint: String = ""): Verdict {
            val v = observe(epoch, sequence, fingerprint)
            if (v != Verdict.FRESH) return v
            if (epochFloor == Long.MIN_VALUE) epochFloor = epoch
            if (fingerprint.isNotEmpty()) fingerprints += fingerprint
            seen.addLast(Seen(epoch, sequence, clock(), fingerprint))
            // History is capped at MAX_REMEMBER, and the fingerprint set is rebuilt from the kept
            // entries once it also exceeds the cap.
            if (seen.size > MAX_REMEMBER) {
                seen.removeFirst()
                if (fingerprints.size > MAX_REMEMBER) {
                    fingerprints.clear()
                    seen.forEach { if (it.atMillis > 0 && it.fingerprint.isNotEmpty()) fingerprints += it.fingerprint }
                }
            }
            return Verdict.FRESH
        }

        /** 관찰과 기록을 한 번에 한다. */
        @Synchronized fun accept(epoch: Long, sequence: Long, fingerprint: String = ""): Verdict {
            // When no floor is set yet, this call fixes it even if the frame is then rejected.
            // Unlike observe, negative sequences still face the window check.
            if (epochFloor == Long.MIN_VALUE) epochFloor = epoch
            // 과거 에포크는 항상 거절한다.
            if (epoch < epochFloor) return Verdict.STALE
            if (epoch == epochFloor && seen.isNotEmpty()) {
                val newest = seen.maxOf { it.sequence }
                if (sequence + window < newest) return Verdict.STALE
            }
            if (fingerprint.isNotEmpty()) {
                if (!fingerprints.add(fingerprint)) return Verdict.DUPLICATE
            }
            if (seen.any { it.epoch == epoch && it.sequence == sequence }) return Verdict.DUPLICATE
            if (epoch > epochFloor && seen.isNotEmpty()) return Verdict.FUTURE
            seen.addLast(Seen(epoch, sequence, clock(), fingerprint))
            if (seen.size > MAX_REMEMBER) {
                seen.removeFirst()
                if (fingerprints.size > MAX_REMEMBER) {
                    fingerprints.clear()
                    seen.forEach { if (it.atMillis > 0 && it.fingerprint.isNotEmpty()) fingerprints += it.fingerprint }
                }
            }
            return Verdict.FRESH
        }

        /** 더 높은 에포크로만 바닥을 올리고 기록을 비운다. */
        @Synchronized fun advanceEpoch(epoch: Long) {
            // Only raising is allowed, and the cleared history lets sequence numbers restart in
            // the new epoch.
            if (epoch <= epochFloor) return
            epochFloor = epoch
            seen.clear()
            fingerprints.clear()
        }

        // Returns to the initial state, so the next commit or accept fixes a new floor.
        @Synchronized fun reset() {
            seen.clear()
            fingerprints.clear()
            epochFloor = Long.MIN_VALUE
        }

        private companion object {
            const val MAX_REMEMBER = 512
        }
    }
}
