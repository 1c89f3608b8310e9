package com.belretra.pulsar.p2p

import com.belretra.pulsar.crypto.EpochClock
import com.belretra.pulsar.crypto.Hkdf
import com.belretra.pulsar.crypto.HybridCryptoEngine
import java.util.LinkedHashMap

/**
 * The audio/video UDP datagram format. Frame bodies are split into chunks,
 * numbered and sealed with HybridCryptoEngine under a key derived from the
 * shared code.
 *
 * Layout (all integers big-endian):
 * ```
 * magic(4) = "PMD1" | version(1)=1 | type(1)=1(audio)/2(video)
 * seq(4)
 * chunkIndex(1) | chunkCount(1)
 * ... sealed payload, with the 12 header bytes as AAD
 * ```
 * [MAX_CHUNKS] × [CHUNK_BYTES] bytes is the largest frame body; bigger
 * bodies are not sent.
 */
object UdpMediaCodec {

    /** Payload bytes per chunk; each chunk is sealed into its own datagram. */
    const val CHUNK_BYTES = 1000

    /** Plaintext header: magic(4) ver(1) type(1) seq(4) chunkIndex(1) chunkCount(1). */
    const val HEADER_BYTES = 12

    /** Leading magic of every media datagram. */
    const val MAGIC = "PMD1"

    /** HKDF salt and info prefix for media keys. */
    private const val INFO_SALT = "PULSAR-P2P-UDP-v1"
    private const val INFO_PREFIX = "pulsar-p2p-media:epoch:"

    /** Maximum number of chunks per frame. */
    const val MAX_CHUNKS = 60

    /**
     * Largest single frame body this scheme can carry.
     */
    const val MAX_FRAME_BYTES = CHUNK_BYTES * MAX_CHUNKS

    /** Wire format version. */
    const val VERSION = 1

    /** HKDF salt and info for the punch tag, and the tag length. */
    private const val PUNCH_SALT = "PULSAR-P2P-PUNCH-v1"
    private const val PUNCH_INFO = "pulsar-p2p-punch:tag"
    const val PUNCH_TAG_BYTES = 8

    /** Media key for [epoch], derived from the normalized [code]. */
    fun key(code: String, epoch: Long = EpochClock.of(System.currentTimeMillis())): ByteArray {
        // Both peers get the same key whatever the case, spaces or separators in the code: " ab-12
        // " becomes "AB12". punchTag applies the same normalization.
        val normalized = code.trim().uppercase().filter { it.isLetterOrDigit() }.toByteArray(Charsets.UTF_8)
        return Hkdf.derive(normalized, INFO_SALT.toByteArray(Charsets.UTF_8), (INFO_PREFIX + epoch).toByteArray(Charsets.UTF_8), 32)
    }

    /** Short tag of [PUNCH_TAG_BYTES] bytes derived from the normalized [code] under the punch salt. */
    fun punchTag(code: String): ByteArray {
        val normalized = code.trim().uppercase().filter { it.isLetterOrDigit() }.toByteArray(Charsets.UTF_8)
        return Hkdf.derive(normalized, PUNCH_SALT.toByteArray(Charsets.UTF_8), PUNCH_INFO.toByteArray(Charsets.UTF_8), PUNCH_TAG_BYTES)
    }

    /** Older punch tag form: the first [PUNCH_TAG_BYTES] of a media key. */
    fun legacyPunchTag(mediaKey: ByteArray): ByteArray = mediaKey.copyOfRange(0, PUNCH_TAG_BYTES)

    enum class Kind(val id: Int) {
        AUDIO(1), VIDEO(2);

        companion object {
            fun fromId(id: Int): Kind? = values().firstOrNull { it.id == id }
        }
    }

    /** One opened chunk of a frame. */
    data class Frame(
        val kind: Kind,
        val sequence: Int,
        val chunkIndex: Int,
        val chunkCount: Int,
        val body: ByteArray,
    ) {
        val single: Boolean get() = chunkCount == 1
    }

    /** Chunk count for a [bodySize]-byte frame body (0 when unsendable). */
    fun chunkCount(bodySize: Int): Int =
        if (bodySize <= 0) 0 else (bodySize + CHUNK_BYTES - 1) / CHUNK_BYTES

    /** True when the body is non-empty and fits under [MAX_FRAME_BYTES]. */
    fun canCarry(bodySize: Int): Boolean =
        bodySize in 1..MAX_FRAME_BYTES

    /**
     * Seal [body] into one or more datagrams. Empty list means the body is
     * empty or too large.
     */
    fun sealFrame(key: ByteArray, kind: Kind, sequence: Int, body: ByteArray): List<ByteArray> {
        if (!canCarry(body.size)) return emptyList()
        // Example: a 2500-byte body gives (2500 + 999) / 1000 = 3 chunks of 1000, 1000 and 500
        // bytes.
        val total = chunkCount(body.size)
        val out = ArrayList<ByteArray>(total)
        for (index in 0 until total) {
            val from = index * CHUNK_BYTES
            val to = minOf(body.size, from + CHUNK_BYTES)
            out += sealChunk(key, kind, sequence, index, total, body.copyOfRange(from, to))
        }
        return out
    }

    /** Seal one already-chunked [payload]. AAD is the plaintext header. */
    fun sealChunk(
        key: ByteArray,
        kind: Kind,
        sequence: Int,
        chunkIndex: Int,
        chunkCount: Int,
        payload: ByteArray,
    ): ByteArray {
        val header = header(kind, sequence, chunkIndex, chunkCount)
        val sealed = HybridCryptoEngine.seal(key, payload, header)
        return header + sealed
    }

    /** Parse/authenticate [packet] with one exact [key]. */
    fun openWithKey(key: ByteArray, packet: ByteArray): Frame? {
        // Minimum datagram size for a header plus sealed payload.
        if (packet.size < 40) return null
        if (!hasMagic(packet)) return null
        if (packet[4].toInt() != VERSION) return null
        val kind = Kind.fromId(packet[5].toInt() and 0xff) ?: return null
        val seq = readInt(packet, 6)
        val index = packet[10].toInt() and 0xff
        val count = packet[11].toInt() and 0xff
        // This rejects count 0, counts above MAX_CHUNKS and indices outside the frame before any
        // decryption is attempted.
        if (count !in 1..MAX_CHUNKS || index >= count) return null
        val aad = packet.copyOfRange(0, HEADER_BYTES)
        // The header is the AAD, so any change to its kind, seq, index or count makes open fail.
        val body = HybridCryptoEngine.open(key, packet.copyOfRange(HEADER_BYTES, packet.size), aad) ?: return null
        return Frame(kind, seq, index, count, body)
    }

    /** Opens [packet] trying the keys of the current, previous and next epoch. */
    fun open(code: String, packet: ByteArray, nowMillis: Long = System.currentTimeMillis()): Frame? {
        val epoch = EpochClock.of(nowMillis)
        // Trying the neighbouring epochs lets peers whose clocks sit on either side of an epoch
        // boundary still open each other's packets. Each derived key is zeroed after its attempt.
        for (candidate in longArrayOf(epoch, epoch - 1, epoch + 1)) {
            val key = key(code, candidate)
            val frame = openWithKey(key, packet)
            key.fill(0)
            if (frame != null) return frame
        }
        return null
    }

    /**
     * Reassembles chunked frames by sequence. Holds at most [capacity]
     * partial frames; the oldest are evicted first. Not thread-safe.
     */
    class Reassembler(private val capacity: Int = 8) {
        private val pending = LinkedHashMap<Int, Array<ByteArray?>>()

        /** Feed one authenticated frame; non-null is a complete body for [Frame.sequence]. */
        fun accept(frame: Frame): ByteArray? {
            // Single-chunk frames skip the pending map entirely.
            if (frame.single) return frame.body
            var slots = pending[frame.sequence]
            // A chunk count that differs from the stored one for the same sequence starts a fresh
            // slot array, and the chunks gathered so far are dropped.
            if (slots == null || slots.size != frame.chunkCount) {
                slots = arrayOfNulls(frame.chunkCount)
                pending[frame.sequence] = slots
                // LinkedHashMap keeps insertion order, so the first key is the sequence started
                // longest ago. Receiving more chunks for that sequence does not move it to the
                // back.
                while (pending.size > capacity) {
                    pending.remove(pending.keys.firstOrNull() ?: break)
                }
            }
            // A repeated chunk overwrites the earlier copy of that slot.
            if (frame.chunkIndex in 0 until slots.size) slots[frame.chunkIndex] = frame.body
            if (slots.any { it == null }) return null
            // The entry is removed before the join, so a late duplicate chunk opens a new partial
            // frame.
            pending.remove(frame.sequence)
            val out = ByteArray(slots.sumOf { it?.size ?: 0 })
            var at = 0
            for (part in slots) {
                part ?: return null
                part.copyInto(out, at)
                at += part.size
            }
            return out
        }
    }

    /**
     * Sliding-window replay check: rejects repeated sequences and those
     * [window] or more behind the highest one seen.
     */
    class ReplayGuard(private val window: Int = 64) {
        private var highest = -1
        private var seen = 0L

        @Synchronized
        fun accept(sequence: Int): Boolean {
            // Sequences are read as signed, so any value with the top bit set is always rejected.
            if (sequence < 0) return false
            if (highest < 0) {
                highest = sequence
                mark(sequence)
                return true
            }
            if (sequence > highest) {
                val ahead = sequence - highest
                // Bit i of seen marks sequence highest - i. Moving ahead shifts the marks; a jump
                // of window or more drops them all. Example: highest 100 with bit 0 set, then 103
                // arrives: seen shifts by 3, so bit 3 now marks 100 and bit 0 marks 103.
                seen = if (ahead >= window) 0L else seen shl ahead
                highest = sequence
                mark(sequence)
                return true
            }
            val behind = highest - sequence
            if (behind >= window) return false
            // Sequences inside the window are accepted once and rejected after that, even when
            // they arrive out of order.
            if ((seen ushr behind) and 1L == 1L) return false
            mark(sequence)
            return true
        }

        private fun mark(sequence: Int) {
            val behind = highest - sequence
            if (behind in 0 until 64) seen = seen or (1L shl behind)
        }
    }

    private fun header(kind: Kind, sequence: Int, chunkIndex: Int, chunkCount: Int): ByteArray {
        val magic = MAGIC.toByteArray(Charsets.US_ASCII)
        return ByteArray(HEADER_BYTES).also { out ->
            magic.copyInto(out, 0)
            out[4] = VERSION.toByte()
            out[5] = kind.id.toByte()
            out[6] = ((sequence ushr 24) and 0xff).toByte()
            out[7] = ((sequence ushr 16) and 0xff).toByte()
            out[8] = ((sequence ushr 8) and 0xff).toByte()
            out[9] = (sequence and 0xff).toByte()
            // Each of these fits in one byte because MAX_CHUNKS is 60.
            out[10] = (chunkIndex and 0xff).toByte()
            out[11] = (chunkCount and 0xff).toByte()
        }
    }

    private fun hasMagic(packet: ByteArray): Boolean {
        if (packet.size < MAGIC.length) return false
        val magic = MAGIC.toByteArray(Charsets.US_ASCII)
        for (i in magic.indices) {
            if (packet[i] != magic[i]) return false
        }
        return true
    }

    /**
     * Big-endian; masking each byte stops sign extension from spreading into the higher bytes.
     */
    private fun readInt(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xff) shl 24) or
            ((bytes[offset + 1].toInt() and 0xff) shl 16) or
            ((bytes[offset + 2].toInt() and 0xff) shl 8) or
            (bytes[offset + 3].toInt() and 0xff)
}
