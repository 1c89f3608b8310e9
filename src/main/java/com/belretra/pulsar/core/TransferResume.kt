package com.belretra.pulsar.core

import java.security.MessageDigest

/**
 * 이어보내기(checkpoint resume).
 *
 * 전송이 끊겼다가 같은 파일을 다시 보내면 수신측이 이미 가진 조각은 다시 보내지 않고
 * 나머지만 이어서 보낸다.
 *
 * - [transferIdFor]: 같은 방·같은 파일(내용 sha256+크기)은 같은 id.
 * - [Index]: 수신측의 transferId→받은 조각 집합. 여러 전송을 함께 추적한다.
 */
object TransferResume {

    /**
     * 전송의 결정적 식별자 — 두 기기가 각자 계산해도 같아야 한다.
     * 기기 고유값·시각을 넣지 않는다(콘텐츠 주소 지정).
     */
    fun transferIdFor(roomId: String, sha256Hex: String, totalBytes: Int): String {
        // Lowercasing the hash means upper- and lower-case hex inputs give the same id on both
        // devices.
        val material = "PULSAR/v6/resume|$roomId|${sha256Hex.lowercase()}|$totalBytes"
        val hash = MessageDigest.getInstance("SHA-256").digest(material.toByteArray(Charsets.UTF_8))
        // Only the first 6 digest bytes are kept, so the id is 12 lowercase hex characters.
        return hash.take(6).joinToString("") { "%02x".format(it) }   // 12 hex chars
    }

    /**
     * 수신측 인덱스 — transferId별 "어떤 조각을 받았나". 스레드 안전.
     * 메모리에만 둔다.
     */
    class Index(private val maxTransfers: Int = 16) {
        private class Entry(val totalChunks: Int, val received: MutableSet<Int> = HashSet())
        private val entries = LinkedHashMap<String, Entry>()

        @Synchronized
        fun begin(transferId: String, totalChunks: Int) {
            /**
             * An existing entry is kept as is, so its received chunks survive and a different
             * totalChunks is ignored.
             */
            entries.getOrPut(transferId) { Entry(totalChunks) }
            // 상한 초과 시 가장 먼저 들어온 항목부터 제거한다.
            while (entries.size > maxTransfers) {
                // LinkedHashMap keeps insertion order, so the first key is the oldest begun
                // transfer; calling begin again does not move it.
                entries.keys.firstOrNull()?.let { entries.remove(it) }
            }
        }

        @Synchronized
        fun mark(transferId: String, chunkIndex: Int, totalChunks: Int) {
            // The lock is reentrant, so calling the synchronized begin here does not deadlock.
            begin(transferId, totalChunks)
            entries[transferId]?.received?.add(chunkIndex)
        }

        /** 이미 받은 조각 인덱스. */
        @Synchronized
        fun received(transferId: String): Set<Int> = entries[transferId]?.received?.toSet() ?: emptySet()

        /** 아직 없는 조각 — 다시 보내야 할 것. */
        @Synchronized
        fun missing(transferId: String, totalChunks: Int): List<Int> {
            val got = entries[transferId]?.received ?: emptySet()
            // An unknown transferId yields every index from 0 to totalChunks - 1.
            return (0 until totalChunks).filter { it !in got }
        }

        /** 받은 조각(정렬)과 보내야 할 조각으로 나눈 계획. */
        @Synchronized
        fun plan(transferId: String, totalChunks: Int): Plan {
            val got = received(transferId).sorted()
            return Plan(transferId, totalChunks, got, (0 until totalChunks).filter { it !in got })
        }

        @Synchronized fun clear(transferId: String) { entries.remove(transferId) }
        @Synchronized fun clearAll() = entries.clear()
        @Synchronized fun size(): Int = entries.size
    }

    /** 수신측 → 발신측 비트맵의 논리 형태. */
    data class Plan(
        val transferId: String,
        val totalChunks: Int,
        val alreadyReceived: List<Int>,
        val toSend: List<Int>,
    ) {
        /**
         * With totalChunks of 0, toSend is empty and the plan counts as complete.
         */
        val complete: Boolean get() = toSend.isEmpty()
        val skipCount: Int get() = alreadyReceived.size
        /** "이어보내기 · N조각 건너뛰고 M조각 전송" / "이미 모두 받음 · N조각" */
        val summary: String get() = if (complete) {
            "이미 모두 받음 · ${totalChunks}조각"
        } else {
            "이어보내기 · ${skipCount}조각 건너뛰고 ${toSend.size}조각 전송"
        }
    }
}
