/*
 * Splits a byte frame into header-prefixed pieces and reassembles them on the receiving side,
 * counting finished, discarded and repeated pieces. split puts a 13-byte header (marker, id,
 * index, total) before each slice. accept parses each incoming buffer, expires stale entries, then
 * stores the slice in a per-id slot array until finishIfComplete joins the slots in index order.
 * The pending map and counters are plain fields with no locking.
 */
package com.belretra.pulsar.advanced

import java.nio.ByteBuffer
import kotlin.text.Charsets

/**
 * 긴 PTT 프레임을 relay용 조각으로 나누고 다시 조립하는 chunk 계층.
 * 완료/폐기(만료·축출·불일치)/중복 조각 수를 카운터로 남긴다.
 */
class PttRelayChunk(
    private val maxDataBytes: Int = 2_800,
    private val ttlMillis: Long = 20_000L,
    private val maxPending: Int = 8,
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    companion object { const val MAGIC = "PPTC1"; const val HEADER_BYTES = 13 }
    data class Piece(val id: Int, val index: Int, val total: Int, val data: ByteArray)
    private class Pending(val total: Int, val parts: Array<ByteArray?>, var updatedAt: Long)
    private val pending = LinkedHashMap<Int, Pending>()
    private var completed = 0
    private var dropped = 0
    private var duplicates = 0

    fun split(frame: ByteArray, id: Int = frame.contentHashCode()): List<ByteArray> {
        require(frame.isNotEmpty()) { "빈 프레임" }
        // Slice size is floored at 256, so a smaller maxDataBytes is ignored; e.g. 600 bytes gives
        // total (600+255)/256 = 3, as slices of 256, 256 and 88.
        val size = maxDataBytes.coerceAtLeast(256)
        val total = ((frame.size + size - 1) / size).coerceAtLeast(1)
        // Index and total are stored as shorts and read back unsigned, so 65,535 is the largest
        // total that survives the round trip.
        require(total <= 65_535) { "조각이 너무 많습니다" }
        return (0 until total).map { index ->
            val start = index * size
            val end = minOf(frame.size, start + size)
            // 헤더: MAGIC(5) + id(4) + index(2) + total(2)
            val header = ByteBuffer.allocate(HEADER_BYTES)
                .put(MAGIC.toByteArray(Charsets.US_ASCII))
                .putInt(id)
                .putShort(index.toShort())
                .putShort(total.toShort())
                .array()
            header + frame.copyOfRange(start, end)
        }
    }

    // Checks only the length and the ASCII marker; index and total are validated in parse.
    fun isChunk(bytes: ByteArray): Boolean =
        bytes.size >= HEADER_BYTES && MAGIC.indices.all { bytes[it] == MAGIC[it].code.toByte() }

    fun parse(bytes: ByteArray): Piece? {
        if (!isChunk(bytes)) return null
        // Reading starts right after the marker, so id, index and total come back in the order
        // split wrote them.
        val input = ByteBuffer.wrap(bytes, MAGIC.length, bytes.size - MAGIC.length)
        val value = Piece(input.getInt(), input.short.toInt() and 0xFFFF, input.short.toInt() and 0xFFFF, bytes.copyOfRange(HEADER_BYTES, bytes.size))
        // Rejects a zero total or an out-of-range index, which accept would otherwise use to index
        // past its slot array.
        return value.takeIf { it.index in 0 until it.total && it.total > 0 }
    }

    fun accept(bytes: ByteArray): ByteArray? {
        val piece = parse(bytes) ?: return null
        purgeExpired()
        val now = clock()
        val entry = pending[piece.id] ?: run {
            // When full, the earliest-inserted id is evicted, not the least recently updated one,
            // and counted as dropped.
            if (pending.size >= maxPending) pending.keys.firstOrNull()?.let { pending.remove(it); dropped++ }
            Pending(piece.total, arrayOfNulls(piece.total), now).also { pending[piece.id] = it }
        }
        // A total mismatch discards the whole partial assembly, not just this piece.
        if (entry.total != piece.total) { pending.remove(piece.id); dropped++; return null }
        // A repeated index is counted, and its new data still replaces the old.
        if (entry.parts[piece.index] != null) duplicates++
        entry.parts[piece.index] = piece.data
        // The TTL runs from the latest piece, so a slow but steady stream is not expired.
        entry.updatedAt = now
        return finishIfComplete(piece.id, entry)
    }

    private fun finishIfComplete(id: Int, entry: Pending): ByteArray? {
        if (entry.parts.any { it == null }) return null
        val total = entry.parts.sumOf { it!!.size }
        val output = ByteArray(total)
        var offset = 0
        entry.parts.forEach { part -> val bytes = part!!; System.arraycopy(bytes, 0, output, offset, bytes.size); offset += bytes.size }
        pending.remove(id)
        completed++
        return output
    }

    fun purgeExpired() {
        val now = clock()
        // Each expired id is removed and adds one to dropped.
        pending.filterValues { now - it.updatedAt > ttlMillis }.keys.toList().forEach { pending.remove(it); dropped++ }
    }

    fun pendingCount() = pending.size
    fun completedCount() = completed
    fun droppedCount() = dropped
    fun duplicateCount() = duplicates
    // Resets the counters as well as discarding every partial assembly.
    fun clear() { pending.clear(); completed = 0; dropped = 0; duplicates = 0 }
}
