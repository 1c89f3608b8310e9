/*
 * Splits a file of up to 2 MiB into numbered chunks, turns each chunk into a self-describing
 * binary frame, and rebuilds the file on the receiving side. A sender calls plan or split, or
 * splitEncrypted to seal each payload under a fresh per-file key wrapped with a code key, then
 * sends each Chunk.encode result. A receiver runs Chunk.decode, then Reassembler.accept, which
 * opens sealed payloads, collects parts per transfer id and returns Progress, Complete or
 * Rejected. Every chunk from split carries the whole file's metadata and SHA-256, so any chunk can
 * open a transfer and the rebuilt bytes are checked against that hash.
 */
package com.belretra.pulsar.core

import com.belretra.pulsar.crypto.FileDek
import java.security.MessageDigest
import java.security.SecureRandom

object FileTransferManager {

    /**
     * Hard cap on a whole file, 2,097,152 bytes, enforced by plan, by decode on the declared size,
     * and by the reassembler on both the declared size and the running byte sum.
     */
    const val MAX_FILE_BYTES: Int = 2 * 1024 * 1024
    /**
     * plan clamps any requested chunk size into MIN_CHUNK_BYTES..MAX_CHUNK_BYTES, so a request of
     * 100 becomes 128 and one of 5,000 becomes 2,600.
     */
    const val MAX_CHUNK_BYTES: Int = 2_600
    const val DEFAULT_CHUNK_BYTES: Int = 1_800
    const val MIN_CHUNK_BYTES: Int = 128
    /**
     * Equals MAX_FILE_BYTES / MIN_CHUNK_BYTES (2,097,152 / 128), so a file within the size cap
     * split at any clamped chunk size never needs more chunks than this.
     */
    const val MAX_CHUNKS: Int = 16_384
    const val MAX_PENDING_TRANSFERS: Int = 12
    const val MAX_NAME_BYTES: Int = 120
    const val MAX_MIME_BYTES: Int = 64
    /**
     * Largest envelope length decode accepts; a longer length field makes the frame invalid.
     */
    const val MAX_DEK_ENVELOPE: Int = 128

    const val FRAME_VERSION: Int = 2
    /**
     * decode reads the two-byte envelope length only for frames whose version equals this, so
     * version 1 frames carry no envelope.
     */
    const val FRAME_VERSION_DEK: Int = 2
    /**
     * Fixed frame bytes: version 1, id length 1, index 4, total 4, size 4, name length 2, mime
     * length 1, hash 32, totalling 49; HEADER_BYTES_V2 adds the 2-byte envelope length for 51, the
     * smallest frame decode considers.
     */
    const val HEADER_BYTES: Int = 49
    const val HEADER_BYTES_V2: Int = 51

    /**
     * Metadata shared by every chunk of one transfer; chunkBytes is the clamped slice size and
     * sha256 is the lowercase hex digest of the whole file.
     */
    data class Plan(
        val transferId: String,
        val fileName: String,
        val mimeType: String,
        val totalBytes: Int,
        val chunkBytes: Int,
        val totalChunks: Int,
        val sha256: String,
    ) {
        val humanSize: String
            get() = humanBytes(totalBytes.toLong())
    }

    /**
     * One slice of a transfer plus a full copy of the file's metadata; dekEnvelope is set only
     * when payload is sealed under a per-file key.
     */
    data class Chunk(
        val transferId: String,
        val chunkIndex: Int,
        val totalChunks: Int,
        val totalBytes: Int,
        val fileName: String,
        val mimeType: String,
        val sha256: String,
        val payload: ByteArray,
        val dekEnvelope: ByteArray? = null,
    ) {
        val isLast: Boolean get() = chunkIndex == totalChunks - 1
        /**
         * Counts the current chunk as done, so index 2 of 3 gives 1.0 and index 0 of 4 gives 0.25.
         */
        val progress: Float
            get() = if (totalChunks <= 0) 0f else (chunkIndex + 1f) / totalChunks
        val encrypted: Boolean get() = dekEnvelope != null

        /**
         * Builds the wire frame; e.g. an 8-char id, name "a.txt", mime "text/plain" and an
         * 1,800-byte payload with no envelope give 2 + 49 + 8 + 5 + 10 + 1,800 = 1,874 bytes.
         */
        fun encode(): ByteArray {
            val idBytes = transferId.toByteArray(Charsets.US_ASCII)
            val nameBytes = fileName.toByteArray(Charsets.UTF_8).let {
                // Name and MIME bytes are cut to their caps here so the lengths written below
                // match what decode accepts.
                if (it.size > MAX_NAME_BYTES) it.copyOf(MAX_NAME_BYTES) else it
            }
            val mimeBytes = mimeType.toByteArray(Charsets.UTF_8).let {
                if (it.size > MAX_MIME_BYTES) it.copyOf(MAX_MIME_BYTES) else it
            }
            // A hash that fails to parse as hex is written as 32 zero bytes.
            val shaBytes = hexToBytes(sha256) ?: ByteArray(32)
            val dek = dekEnvelope

            // Layout: version, id length, index, total, size, name length (2), mime length,
            // id, name, mime, sha-256, envelope length (2), envelope, payload
            val out = ByteArray(
                (dek?.size ?: 0) + 2 + HEADER_BYTES + idBytes.size + nameBytes.size + mimeBytes.size + payload.size
            )
            var o = 0
            // Always writes version 2, so the envelope length field is present even when there is
            // no envelope.
            out[o++] = FRAME_VERSION.toByte()
            // The id length takes a single byte, and decode accepts only 1 to 64.
            out[o++] = idBytes.size.toByte()
            // The three ints go out little-endian through putInt, matching readInt on decode.
            o = putInt(out, o, chunkIndex)
            o = putInt(out, o, totalChunks)
            o = putInt(out, o, totalBytes)
            // The name length is big-endian over two bytes, unlike the little-endian ints.
            out[o++] = ((nameBytes.size ushr 8) and 0xFF).toByte()
            out[o++] = (nameBytes.size and 0xFF).toByte()
            out[o++] = mimeBytes.size.toByte()
            idBytes.copyInto(out, o) ; o += idBytes.size
            nameBytes.copyInto(out, o) ; o += nameBytes.size
            mimeBytes.copyInto(out, o) ; o += mimeBytes.size
            shaBytes.copyInto(out, o, 0, 32) ; o += 32
            // An empty envelope is written as length 0, so decode yields a null envelope for it.
            val dekLen = if (dek != null && dek.isNotEmpty()) dek.size else 0
            out[o++] = ((dekLen ushr 8) and 0xFF).toByte()
            out[o++] = (dekLen and 0xFF).toByte()
            if (dekLen > 0 && dek != null) {
                dek.copyInto(out, o) ; o += dekLen
            }
            // The payload has no length field; it runs from here to the end of the frame.
            payload.copyInto(out, o)
            return out
        }

        companion object {
            /**
             * Parses a frame and returns null for any malformed input; runCatching also turns any
             * exception thrown while parsing into null.
             */
            fun decode(bytes: ByteArray): Chunk? = runCatching {
                if (bytes.size < HEADER_BYTES_V2) return null
                var o = 0
                val version = bytes[o++].toInt() and 0xFF
                // Accepts version 1 (no envelope field) and version 2 (with one); anything else is
                // refused.
                if (version != 1 && version != FRAME_VERSION) return null
                val idLen = bytes[o++].toInt() and 0xFF
                if (idLen !in 1..64) return null
                val chunkIndex = readInt(bytes, o).also { o += 4 }
                val totalChunks = readInt(bytes, o).also { o += 4 }
                val totalBytes = readInt(bytes, o).also { o += 4 }
                val nameLen = ((bytes[o].toInt() and 0xFF) shl 8) or
                    (bytes[o + 1].toInt() and 0xFF)
                o += 2
                val mimeLen = bytes[o++].toInt() and 0xFF
                if (nameLen !in 0..MAX_NAME_BYTES || mimeLen !in 0..MAX_MIME_BYTES) return null
                // Confirms the variable-length id, name, mime, hash and the 2 bytes after them fit
                // before any of them is read.
                if (bytes.size < o + idLen + nameLen + mimeLen + 32 + 2) return null

                val transferId = String(bytes, o, idLen, Charsets.US_ASCII) ; o += idLen
                val fileName = String(bytes, o, nameLen, Charsets.UTF_8) ; o += nameLen
                val mimeType = String(bytes, o, mimeLen, Charsets.UTF_8) ; o += mimeLen
                val sha = bytes.copyOfRange(o, o + 32) ; o += 32
                val dekLen = if (version == FRAME_VERSION_DEK) {
                    if (o + 2 > bytes.size) return null
                    (((bytes[o].toInt() and 0xFF) shl 8) or (bytes[o + 1].toInt() and 0xFF)).also { o += 2 }
                } else {
                    0
                }
                if (dekLen !in 0..MAX_DEK_ENVELOPE) return null
                // The + 1 demands at least one payload byte after the envelope.
                if (bytes.size < o + dekLen + 1) return null
                val dek = if (dekLen > 0) bytes.copyOfRange(o, o + dekLen) else null
                o += dekLen
                // Range checks run after parsing: total in 1..MAX_CHUNKS, index in 0 until total,
                // declared size in 1..MAX_FILE_BYTES.
                if (totalChunks <= 0 || totalChunks > MAX_CHUNKS) return null
                if (chunkIndex !in 0..<totalChunks) return null
                if (totalBytes <= 0 || totalBytes > MAX_FILE_BYTES) return null
                val payload = bytes.copyOfRange(o, bytes.size)
                if (payload.isEmpty()) return null
                Chunk(
                    transferId = transferId,
                    chunkIndex = chunkIndex,
                    totalChunks = totalChunks,
                    totalBytes = totalBytes,
                    fileName = sanitizeName(fileName),
                    mimeType = mimeType.ifBlank { "application/octet-stream" },
                    sha256 = bytesToHex(sha),
                    payload = payload,
                    dekEnvelope = dek,
                )
            }.getOrNull()
        }
    }

    sealed class Result {
        data class Progress(
            val transferId: String,
            val received: Int,
            val total: Int,
            val fileName: String,
            val mimeType: String,
        ) : Result() {
            /**
             * received counts distinct chunk indexes stored, so 3 of 4 gives 0.75.
             */
            val progress: Float get() = if (total <= 0) 0f else received.toFloat() / total
        }

        /**
         * chunks records how many parts were joined; sha256 is the verified digest in lowercase.
         */
        data class Complete(
            val transferId: String,
            val fileName: String,
            val mimeType: String,
            val sha256: String,
            val bytes: ByteArray,
            val chunks: Int = 1,
        ) : Result()

        data class Rejected(
            val transferId: String,
            val code: String,
            val reason: String,
        ) : Result()
    }

    /**
     * Collects chunks per transfer id until all arrive; every public method that reads or writes
     * pending holds lock, and at most maxPending transfers are kept at once.
     */
    class Reassembler(private val maxPending: Int = MAX_PENDING_TRANSFERS) {

        /**
         * Per-transfer state: plan is fixed by the first accepted chunk, parts maps chunk index to
         * payload, and bytes is the running total of stored payload sizes.
         */
        private class Pending(
            val plan: Plan,
        ) {
            val parts = HashMap<Int, ByteArray>(plan.totalChunks.coerceAtMost(64))
            var bytes: Int = 0
            var lastAt: Long = 0L
        }

        /**
         * Insertion order lets eviction find the transfer opened earliest.
         */
        private val pending = LinkedHashMap<String, Pending>()
        private val lock = Any()

        var duplicates: Int = 0 ; private set
        var completed: Int = 0 ; private set
        var rejected: Int = 0 ; private set

        val pendingCount: Int get() = synchronized(lock) { pending.size }

        fun receivedIndexes(transferId: String): Set<Int> = synchronized(lock) {
            pending[transferId]?.parts?.keys?.toSet().orEmpty()
        }

        fun receivedOf(transferId: String): Int = synchronized(lock) {
            pending[transferId]?.parts?.size ?: 0
        }

        fun accept(chunk: Chunk): Result = accept(chunk, null, false)

        /**
         * Sealed chunks are opened before any other check, so every later step sees plaintext;
         * with requireDek, a chunk without an envelope is refused instead of accepted in the
         * clear.
         */
        fun accept(chunk: Chunk, dek: ByteArray?, requireDek: Boolean = false): Result = synchronized(lock) {
            var resolved = chunk
            if (chunk.dekEnvelope != null) {
                if (dek == null) {
                    rejected++
                    return Result.Rejected(chunk.transferId, "DEK_REQUIRED", "파일별 열쇠가 필요한 조각입니다")
                }
                // Opening is tied to the transfer id, index and total, and the sealed payload is
                // then swapped for the opened bytes with the envelope cleared.
                val opened = FileDek.openChunk(dek, chunk.payload, chunk.transferId, chunk.chunkIndex, chunk.totalChunks)
                if (opened == null) {
                    rejected++
                    return Result.Rejected(chunk.transferId, "DEK_OPEN_FAILED", "파일 열쇠로 조각을 열지 못했습니다 · 변조 의심")
                }
                resolved = chunk.copy(payload = opened, dekEnvelope = null)
            } else if (requireDek) {
                rejected++
                return Result.Rejected(chunk.transferId, "DEK_DOWNGRADE", "파일별 열쇠 없는 구형 조각 · 다운그레이드 의심 · 거부")
            }
            acceptResolved(resolved)
        }

        /**
         * Validates the chunk against the transfer's first chunk, stores it, and when every index
         * is present joins the parts in index order and checks size and hash.
         */
        private fun acceptResolved(chunk: Chunk): Result {
            if (chunk.totalBytes > MAX_FILE_BYTES) {
                rejected++
                return Result.Rejected(chunk.transferId, "TOO_LARGE", "2MB 를 넘는 파일은 받지 않습니다")
            }
            if (chunk.sha256.length != 64 || hexToBytes(chunk.sha256) == null) {
                rejected++
                return Result.Rejected(chunk.transferId, "BAD_HEADER", "파일 해시가 올바르지 않습니다")
            }

            val acc = pending[chunk.transferId]
            // A differing chunk count discards the whole pending transfer, not just this chunk.
            if (acc != null && acc.plan.totalChunks != chunk.totalChunks) {
                pending.remove(chunk.transferId)
                rejected++
                return Result.Rejected(chunk.transferId, "CONFLICT", "같은 전송 id 의 조각 수가 다릅니다")
            }

            val slot = acc ?: run {
                // The first chunk seen fixes the plan; its payload size, raised to at least 128,
                // is kept as chunkBytes.
                val fresh = Pending(
                    plan = Plan(
                        chunk.transferId, chunk.fileName, chunk.mimeType,
                        chunk.totalBytes, chunk.payload.size.coerceAtLeast(MIN_CHUNK_BYTES),
                        chunk.totalChunks, chunk.sha256,
                    )
                )
                // Evict the oldest transfers to stay within the pending limit
                while (pending.size >= maxPending) {
                    // With maxPending 12 and 12 transfers open, the earliest-inserted one is
                    // dropped before the new one is added.
                    pending.keys.firstOrNull()?.let(pending::remove) ?: break
                }
                pending[chunk.transferId] = fresh
                fresh
            }
            // Hash, declared size and file name must match the first chunk; a mismatch drops
            // everything collected for that id, while MIME type is not compared.
            if (slot.plan.sha256 != chunk.sha256 || slot.plan.totalBytes != chunk.totalBytes ||
                slot.plan.fileName != chunk.fileName
            ) {
                pending.remove(chunk.transferId)
                rejected++
                return Result.Rejected(chunk.transferId, "CONFLICT", "같은 전송 id 의 파일 정보가 바뀌었습니다")
            }
            slot.lastAt = System.currentTimeMillis()

            // A repeated index keeps the first payload, counts a duplicate and reports unchanged
            // progress.
            if (slot.parts.containsKey(chunk.chunkIndex)) {
                duplicates++
                return Result.Progress(
                    chunk.transferId, slot.parts.size, chunk.totalChunks,
                    slot.plan.fileName, slot.plan.mimeType,
                )
            }
            // Guards the running sum so stored parts never pass 2 MiB even before the file is
            // complete.
            if (slot.bytes + chunk.payload.size > MAX_FILE_BYTES) {
                pending.remove(chunk.transferId)
                rejected++
                return Result.Rejected(chunk.transferId, "TOO_LARGE", "조각 합계가 2MB 를 넘습니다")
            }
            slot.parts[chunk.chunkIndex] = chunk.payload
            slot.bytes += chunk.payload.size

            if (slot.parts.size < chunk.totalChunks) {
                return Result.Progress(
                    chunk.transferId, slot.parts.size, chunk.totalChunks,
                    slot.plan.fileName, slot.plan.mimeType,
                )
            }

            // The transfer is removed before joining, so any failure below also drops its parts.
            pending.remove(chunk.transferId)
            val out = ByteArray(slot.bytes)
            var offset = 0
            // Parts are joined strictly by index, so arrival order does not matter.
            for (index in 0 until chunk.totalChunks) {
                val part = slot.parts[index] ?: run {
                    return Result.Rejected(chunk.transferId, "MISSING_CHUNK", "${index + 1}번째 조각이 없습니다")
                }
                if (offset + part.size > out.size) {
                    rejected++
                    return Result.Rejected(chunk.transferId, "BAD_HEADER", "조각 합계가 선언된 크기를 넘습니다")
                }
                part.copyInto(out, offset)
                offset += part.size
            }
            // For a 5,000-byte file in chunks of 1,800, 1,800 and 1,400 the joined length must
            // equal the declared 5,000.
            if (offset != chunk.totalBytes) {
                rejected++
                return Result.Rejected(chunk.transferId, "SIZE_MISMATCH", "재조립 크기 ${offset}B ≠ 선언 ${chunk.totalBytes}B")
            }
            // The comparison ignores case, so an uppercase hex digest from the frame still matches
            // the lowercase digest computed here.
            if (!sha256Hex(out).equals(chunk.sha256, ignoreCase = true)) {
                rejected++
                return Result.Rejected(chunk.transferId, "HASH_MISMATCH", "SHA-256 이 다릅니다 · 변조 의심 · 파일을 버렸습니다")
            }
            completed++
            return Result.Complete(
                transferId = chunk.transferId,
                fileName = slot.plan.fileName,
                mimeType = slot.plan.mimeType,
                sha256 = chunk.sha256.lowercase(),
                bytes = out,
                chunks = chunk.totalChunks,
            )
        }

        /**
         * Drops all pending transfers but leaves the counters as they are.
         */
        fun clear() = synchronized(lock) { pending.clear() }
    }

    /**
     * Checks size limits and computes the chunk layout and whole-file hash; e.g. 5,000 bytes at
     * the default 1,800 give (5,000 + 1,799) / 1,800 = 3 chunks.
     */
    fun plan(
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        chunkBytes: Int = DEFAULT_CHUNK_BYTES,
        transferId: String = newTransferId(),
    ): Plan? {
        // Empty input or more than 2 MiB yields null.
        if (bytes.isEmpty() || bytes.size > MAX_FILE_BYTES) return null
        val size = chunkBytes.coerceIn(MIN_CHUNK_BYTES, MAX_CHUNK_BYTES)
        val totalChunks = (bytes.size + size - 1) / size
        if (totalChunks !in 1..MAX_CHUNKS) return null
        return Plan(
            transferId = transferId,
            fileName = sanitizeName(fileName),
            mimeType = mimeType.ifBlank { "application/octet-stream" }.take(MAX_MIME_BYTES),
            totalBytes = bytes.size,
            chunkBytes = size,
            totalChunks = totalChunks,
            sha256 = sha256Hex(bytes),
        )
    }

    /**
     * Cuts bytes into plan.totalChunks slices; every slice is full except possibly the last, e.g.
     * 1,400 bytes for a 5,000-byte file.
     */
    fun split(
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        chunkBytes: Int = DEFAULT_CHUNK_BYTES,
        transferId: String = newTransferId(),
    ): List<Chunk>? {
        val plan = plan(bytes, fileName, mimeType, chunkBytes, transferId) ?: return null
        return (0 until plan.totalChunks).map { index ->
            val from = index * plan.chunkBytes
            val to = (from + plan.chunkBytes).coerceAtMost(bytes.size)
            Chunk(
                transferId = plan.transferId,
                chunkIndex = index,
                totalChunks = plan.totalChunks,
                totalBytes = plan.totalBytes,
                fileName = plan.fileName,
                mimeType = plan.mimeType,
                sha256 = plan.sha256,
                payload = bytes.copyOfRange(from, to),
            )
        }
    }

    /**
     * Like split, but each payload is sealed under one fresh per-file key, and the key, wrapped
     * under codeKey, rides in every chunk's dekEnvelope.
     */
    fun splitEncrypted(
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        codeKey: ByteArray,
        chunkBytes: Int = DEFAULT_CHUNK_BYTES,
        transferId: String = newTransferId(),
    ): List<Chunk>? {
        if (codeKey.isEmpty()) return null
        val sealed = split(bytes, fileName, mimeType, chunkBytes, transferId) ?: return null
        // A successful split always yields at least one chunk, and every chunk carries the same
        // whole-file hash.
        val sha = sealed.firstOrNull()?.sha256 ?: return null
        // A fresh per-file key seals every chunk; it travels wrapped under the code key
        val dek = FileDek.newKey()
        try {
            // The wrap is tied to the transfer id and the plaintext hash, and the sealed chunks
            // are built only if wrapping succeeds.
            val envelope = FileDek.wrapKey(codeKey, transferId, sha, dek) ?: return null
            return sealed.map { chunk ->
                val body = FileDek.sealChunk(dek, chunk.payload, transferId, chunk.chunkIndex, chunk.totalChunks)
                    ?: return null
                chunk.copy(payload = body, dekEnvelope = envelope)
            }
        } finally {
            // The per-file key is zero-filled on every exit path, including the early null
            // returns.
            dek.fill(0)
        }
    }

    /**
     * Four random bytes give an 8-character lowercase hex id, within decode's 1 to 64 id-length
     * range.
     */
    fun newTransferId(): String = bytesToHex(ByteArray(4).also { SecureRandom().nextBytes(it) })

    /**
     * Keeps only the part after the last forward or back slash and turns NUL, CR and LF into
     * spaces; an empty result becomes a fixed default name.
     */
    fun sanitizeName(raw: String): String {
        val base = raw.substringAfterLast('/').substringAfterLast('\\')
            .replace('\u0000', ' ').replace("\n", " ").replace("\r", " ").trim()
        if (base.isEmpty()) return "첨부파일"
        if (base.toByteArray(Charsets.UTF_8).size <= MAX_NAME_BYTES) return base
        var cut = base.length
        // Removes one UTF-16 char at a time until the UTF-8 form fits 120 bytes, so multi-byte
        // characters are dropped whole rather than split.
        while (cut > 0 && base.substring(0, cut).toByteArray(Charsets.UTF_8).size > MAX_NAME_BYTES) cut--
        return base.substring(0, cut.coerceAtLeast(1))
    }

    fun isImage(mimeType: String): Boolean = mimeType.startsWith("image/", ignoreCase = true)

    /**
     * Returns 64 lowercase hex characters, the form acceptResolved requires.
     */
    fun sha256Hex(bytes: ByteArray): String = bytesToHex(MessageDigest.getInstance("SHA-256").digest(bytes))

    fun bytesToHex(bytes: ByteArray): String {
        val digits = "0123456789abcdef"
        val out = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            val v = b.toInt() and 0xFF
            out.append(digits[v ushr 4]).append(digits[v and 0x0F])
        }
        return out.toString()
    }

    /**
     * Returns null for odd length or any non-hex character; "0f" gives one byte of 15.
     */
    fun hexToBytes(hex: String): ByteArray? {
        if (hex.length % 2 != 0) return null
        return ByteArray(hex.length / 2) { i ->
            val hi = Character.digit(hex[i * 2], 16)
            val lo = Character.digit(hex[i * 2 + 1], 16)
            if (hi < 0 || lo < 0) return null
            ((hi shl 4) or lo).toByte()
        }
    }

    /**
     * Uses decimal units, so 1,500 gives 1.5KB and 2,097,152 gives 2.1MB.
     */
    fun humanBytes(value: Long): String = when {
        value < 1_000L -> "${value}B"
        value < 1_000_000L -> String.format("%.1fKB", value / 1_000.0)
        else -> String.format("%.1fMB", value / 1_000_000.0)
    }

    /**
     * Writes value little-endian and returns the offset just past the four bytes, so calls can be
     * chained.
     */
    private fun putInt(out: ByteArray, offset: Int, value: Int): Int {
        out[offset] = ((value ushr 0) and 0xFF).toByte()
        out[offset + 1] = ((value ushr 8) and 0xFF).toByte()
        out[offset + 2] = ((value ushr 16) and 0xFF).toByte()
        out[offset + 3] = ((value ushr 24) and 0xFF).toByte()
        return offset + 4
    }

    /**
     * Returns -1 when fewer than four bytes remain; decode's checks on count and size reject a -1
     * read there.
     */
    private fun readInt(bytes: ByteArray, offset: Int): Int {
        if (offset + 4 > bytes.size) return -1
        return (bytes[offset].toInt() and 0xFF) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
            ((bytes[offset + 2].toInt() and 0xFF) shl 16) or
            ((bytes[offset + 3].toInt() and 0xFF) shl 24)
    }
}
