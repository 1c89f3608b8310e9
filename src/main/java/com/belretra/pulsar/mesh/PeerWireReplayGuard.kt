package com.belretra.pulsar.mesh

import java.security.MessageDigest

/**
 * 원격 피어에서 들어온 피어와이어 패킷의 재생을 막는다.
 *
 * 페이로드의 SHA-256 지문을 접근 순서 기반의 LRU 맵에 기억하고,
 * 이미 본 지문이 다시 들어오면 거부한다.
 *
 * 상태는 전부 메모리(프로세스 수명)이다.
 */
class PeerWireReplayGuard(
    /** 추적할 최대 지문 개수. 초과 시 가장 오래 전에 갱신된 것부터 밀려난다. 기본 512. */
    private val capacity: Int = DEFAULT_CAPACITY,
) {

    /**
     * Access order plus removeEldestEntry evicts the least recently touched fingerprint once size
     * exceeds capacity. The floor of 8 only affects initial sizing.
     */
    private val seen = object : LinkedHashMap<String, Long>(
        capacity.coerceAtLeast(8), 0.75f, true,
    ) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>): Boolean =
            size > capacity
    }

    /** 지금까지 차단된 재생 패킷 수(통계/관측용). */
    var rejected: Int = 0
        private set

    /** 새로 받아들여진(처음 본) 패킷 수. */
    var accepted: Int = 0
        private set

    /**
     * 이 바이트를 처리할지 결정.
     * - 처음 보는 지문이면 기억 후 true(처리).
     * - 이미 기억된 지문이면 false(차단), rejected를 올린다.
     */
    fun admit(bytes: ByteArray): Boolean = admit(fingerprint(bytes))

    /** 이미 계산된 지문을 직접 받는 버전. 빈 지문은 기억하지 않고 통과시킨다. */
    fun admit(fingerprint: String): Boolean = synchronized(this) {
        // Empty fingerprints are admitted without being stored or counted.
        if (fingerprint.isEmpty()) return@synchronized true
        val nowMs = System.currentTimeMillis()
        // put also refreshes the timestamp and recency of a repeated fingerprint, so a replayed
        // packet stays remembered longer.
        val prevAt = seen.put(fingerprint, nowMs)
        if (prevAt != null) {
            rejected++
            false
        } else {
            accepted++
            true
        }
    }

    /** 캐시된 지문 개수(관측). */
    val tracked: Int
        get() = synchronized(this) { seen.size }

    /** 전체 기억 초기화. */
    fun clear() = synchronized(this) {
        seen.clear()
    }

    companion object {
        const val DEFAULT_CAPACITY: Int = 512

        /** 전체 페이로드의 SHA-256 32바이트를 hex 대문자로 지문화. 빈 바이트는 지문 없음. */
        fun fingerprint(bytes: ByteArray): String {
            // Empty input yields the empty fingerprint, which admit lets through.
            if (bytes.isEmpty()) return ""
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            val sb = StringBuilder(digest.size * 2)
            for (b in digest) {
                val v = b.toInt() and 0xFF
                sb.append(HEX[v ushr 4]).append(HEX[v and 0xF])
            }
            return sb.toString()
        }

        private val HEX = "0123456789ABCDEF".toCharArray()
    }
}
