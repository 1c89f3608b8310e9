package com.belretra.pulsar.core

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Delivery receipt tracking.
 *
 * ```
 * State machine (per message):
 *
 *   QUEUED ──► RELAY_ACCEPTED ──► PEER_DECRYPTED
 *      │              │
 *      └──────────────┴──► FAILED
 *
 * Receipt payload:
 *   lowercase hex of the truncated sha256(wire), as ASCII
 * ```
 *
 * The sender computes the wire hash before transmitting and keeps a map of
 * `messageId → (hash, state)`.  When a receipt carrying a hash comes back and
 * that hash matches a pending entry, the receipt is accepted and the state
 * advances.
 */
object DeliveryReceipt {

    enum class State(val label: String, val icon: String) {
        QUEUED("대기", "○"),
        RELAY_ACCEPTED("릴레이 접수", "◐"),
        PEER_DECRYPTED("상대 복호화 완료", "✓"),
        FAILED("실패", "✕"),
    }

    data class Entry(
        val messageId: String,
        val wireHash: String,
        val state: State,
        val relayAtMillis: Long = 0L,
        val peerAtMillis: Long = 0L,
        val note: String = "",
    ) {
        val label: String get() = when (state) {
            State.QUEUED         -> "대기"
            State.RELAY_ACCEPTED -> "릴레이 접수 · 상대 확인 전"
            State.PEER_DECRYPTED -> "상대 복호화 완료"
            State.FAILED         -> "실패"
        }
    }

    /** Compute the wire hash of a sent envelope: hex of the first 16 bytes of its SHA-256. */
    fun wireHash(wire: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(wire)
        // Example: 16 bytes become 32 lowercase hex characters; "%02x" prints a negative byte such
        // as -1 as "ff".
        return digest.take(16).joinToString("") { "%02x".format(it) }
    }

    /**
     * Compute a per-chunk ACK token.
     *
     * Deterministic from (transferId, chunkIndex).
     */
    @Throws(NoSuchAlgorithmException::class)
    fun chunkAck(transferId: String, chunkIndex: Int): String {
        // The fixed prefix keeps these tokens apart from wire hashes of arbitrary bytes. The same
        // transferId and chunkIndex always yield the same 32-character token.
        val digestInput = "PULSAR/v6/chunk-ack|$transferId|$chunkIndex"
            .toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-256").digest(digestInput)
        return digest.take(16).joinToString("") { "%02x".format(it) }
    }

    /**
     * Lowercased so it compares equal to the lowercased hashes the tracker stores.
     */
    fun receiptPayload(wireHash: String): ByteArray =
        wireHash.lowercase().toByteArray(Charsets.US_ASCII)

    // ── Tracker: maps messageId → Entry, bounded, oldest entries evicted first ─────

    class Tracker(private val maxEntries: Int = 256) {

        // Insertion order drives eviction. Re-queuing an existing messageId keeps its original
        // position.
        private val entries = LinkedHashMap<String, Entry>()
        private var forged = 0
        private var regressions = 0

        @Synchronized
        fun queue(messageId: String, wireHash: String, note: String = ""): Entry {
            val e = Entry(
                messageId = messageId,
                wireHash = wireHash.lowercase(),
                state = State.QUEUED,
                note = note,
            )
            // An existing messageId is overwritten and reset to QUEUED, dropping earlier
            // timestamps.
            entries[messageId] = e
            trim()
            return e
        }

        /** Mark a message as accepted by the relay. */
        @Synchronized
        fun relayAccepted(messageId: String, atMillis: Long = System.currentTimeMillis()): Entry? {
            val current = entries[messageId] ?: return null
            // A peer-decrypted entry is returned unchanged rather than moved back.
            if (current.state == State.PEER_DECRYPTED) return current  // monotonic
            val updated = current.copy(state = State.RELAY_ACCEPTED, relayAtMillis = atMillis)
            entries[messageId] = updated
            return updated
        }

        /**
         * Called when a receipt carrying `wireHash` arrives.  Advances the
         * matching entry to PEER_DECRYPTED.  A hash that matches no entry is
         * counted as forged; a repeated receipt is counted as a regression.
         */
        @Synchronized
        fun peerDecrypted(wireHash: String, atMillis: Long = System.currentTimeMillis()): Boolean {
            val hash = wireHash.lowercase()
            // Linear scan. If two entries share a hash, the earliest inserted one wins.
            val target = entries.values.firstOrNull { it.wireHash == hash } ?: run {
                forged++
                return false
            }
            // A repeated receipt leaves the entry and its peerAtMillis unchanged.
            if (target.state == State.PEER_DECRYPTED) {
                regressions++
                return false
            }
            // Any state other than PEER_DECRYPTED advances here, including QUEUED and FAILED.
            entries[target.messageId] = target.copy(
                state = State.PEER_DECRYPTED,
                peerAtMillis = atMillis,
            )
            return true
        }

        @Synchronized
        fun fail(messageId: String, note: String = ""): Entry? {
            val current = entries[messageId] ?: return null
            val updated = current.copy(state = State.FAILED, note = note)
            entries[messageId] = updated
            return updated
        }

        @Synchronized
        fun stateOf(messageId: String): State = entries[messageId]?.state ?: State.QUEUED

        @Synchronized
        fun entryOf(wireHash: String): Entry? {
            val hash = wireHash.lowercase()
            return entries.values.firstOrNull { it.wireHash == hash }
        }

        // Every State is a key, with 0 when no entry has it.
        @Synchronized
        fun counts(): Map<State, Int> = State.entries.associateWith { s ->
            entries.values.count { it.state == s }
        }

        @Synchronized
        fun forgedReceipts(): Int = forged

        @Synchronized
        fun regressions(): Int = regressions

        @Synchronized
        fun clear() { entries.clear() }

        // Runs under queue's lock. It has no lock of its own.
        private fun trim() {
            while (entries.size > maxEntries) {
                val first = entries.keys.firstOrNull() ?: return
                entries.remove(first)
            }
        }
    }
}
