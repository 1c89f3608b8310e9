package com.belretra.pulsar.core

import java.util.Base64

/**
 * Local message archive. One opaque [store] blob is serialized as a header
 * line then one record per message, with every free-text field (and the room
 * id) Base64-wrapped so arbitrary chat content can never corrupt the
 * record/field structure.
 *
 * **Never persists.** Only durable, plain messages survive restart.
 * Excluded — [shouldPersist] returns `false`:
 *  - messages from an **ephemeral** room;
 *  - **burned** / **self-destructing (timed)** / **time-locked** messages;
 *  - voice notes;
 *  - messages with blank text.
 * [encode] skips all of these. Bounded, pure, and free of Android
 * dependencies; I/O happens only through [MessageStore].
 */
class MessageArchive(private val store: MessageStore) {

    /** Load every persisted room's transcript, oldest-first per room. Never throws. */
    fun load(): Map<String, List<Message>> =
        runCatching { store.read() }.getOrNull()?.takeIf { it.isNotBlank() }
            ?.let { raw -> runCatching { decode(raw) }.getOrNull() }
            ?: emptyMap()

    /**
     * Persist the durable transcripts for [rooms]. Ephemeral rooms are always
     * excluded; [ramOnly] writes nothing and instead wipes whatever was
     * archived before. Returns whether the blob was written.
     */
    fun save(rooms: List<Room>, byRoom: Map<String, List<Message>>, ramOnly: Boolean = false): Boolean {
        if (ramOnly) return runCatching { store.write(null) }.getOrDefault(false)
        return runCatching { store.write(encode(rooms, byRoom)) }.getOrDefault(false)
    }

    /** Wipe every archived message. */
    fun clear(): Boolean = runCatching { store.write(null) }.getOrDefault(false)

    companion object {
        const val HEADER = "PULSAR-MSGS-1"

        /** Cap retained messages per room and overall, so the blob stays bounded. */
        const val MAX_PER_ROOM = 80
        const val MAX_TOTAL = 600

        private const val SEP = '\t'
        private const val NONE = "-"

        /**
         * The message classes that must NEVER be written to disk. Pure —
         * [encode] delegates to it, so "what is persisted" is unit-testable
         * without an Android store.
         */
        fun shouldPersist(room: Room?, message: Message): Boolean {
            if (room == null) return false
            if (room.ephemeral) return false                 // ephemeral rooms never persist
            if (message.burned) return false                  // burn-after-reading → RAM only
            if (message.burnSeconds > 0) return false         // self-destructing timer
            if (message.expiresAtMillis > 0) return false     // TTL expiry
            if (message.unlockAtMillis > System.currentTimeMillis()) return false  // time-locked
            if (message.voiceNote != null) return false       // PCM blob
            if (message.text.isBlank()) return false
            return true
        }

        /** Encode the persistable portion of [byRoom] (bounded per room and overall). */
        fun encode(rooms: List<Room>, byRoom: Map<String, List<Message>>): String {
            val sb = StringBuilder().append(HEADER)
            var total = 0
            for (room in rooms) {
                if (room.ephemeral || total >= MAX_TOTAL) continue
                val candidates = byRoom[room.id].orEmpty().filter { shouldPersist(room, it) }
                val keep = candidates.takeLast(minOf(MAX_PER_ROOM, MAX_TOTAL - total))
                if (keep.isEmpty()) continue
                total += keep.size
                for (m in keep) {
                    sb.append('\n')
                        .append(b64(room.id)).append(SEP)
                        .append(m.direction.name).append(SEP)
                        .append(b64(m.author)).append(SEP)
                        .append(b64(m.text)).append(SEP)
                        .append(m.createdMillis).append(SEP)
                        .append(if (m.verified) "1" else "0").append(SEP)
                        .append(b64(m.signer)).append(SEP)
                        .append(b64(m.codebookId)).append(SEP)
                        .append(b64(m.delivery)).append(SEP)
                        // Field 9: the message id; decode falls back to the raw
                        // created timestamp field when it is blank.
                        .append(b64(m.id))
                }
            }
            return sb.toString()
        }

        /** Parse a blob back into per-room message lists. Unparsable lines skipped. */
        fun decode(raw: String): Map<String, List<Message>> {
            val lines = raw.split('\n').map { it.trimEnd('\r') }.filter { it.isNotBlank() }
            if (lines.firstOrNull()?.trim() != HEADER) return emptyMap()
            val out = LinkedHashMap<String, MutableList<Message>>()
            for (line in lines.drop(1)) {
                val msg = runCatching { decodeLine(line) }.getOrNull() ?: continue
                out.getOrPut(msg.roomId) { mutableListOf() }.add(msg)
            }
            return out
        }

        private fun decodeLine(line: String): Message? {
            val p = line.split(SEP)
            if (p.size < 10) return null
            val roomId = unb64(p[0])
            val text = unb64(p[3])
            if (roomId.isBlank() || text.isBlank()) return null
            val direction = runCatching { Direction.valueOf(p[1].trim()) }.getOrDefault(Direction.IN)
            val persistedId = unb64(p[9])
            return Message(
                // A blank persisted id falls back to the raw created-time field.
                id = persistedId.ifBlank { "" + p[4] },
                roomId = roomId,
                direction = direction,
                author = unb64(p[2]).ifBlank { if (direction == Direction.OUT) "" else "" },
                text = text,
                "",
                createdMillis = p[4].toLongOrNull() ?: 0L,
                verified = p[5].trim() == "1",
                signer = unb64(p[6]),
                codebookId = unb64(p[7]),
                delivery = unb64(p.getOrElse(8) { NONE }),
            )
        }

        private fun b64(s: String): String = Base64.getEncoder().encodeToString(s.toByteArray(Charsets.UTF_8))
        private fun unb64(s: String): String =
            runCatching { String(Base64.getDecoder().decode(s), Charsets.UTF_8) }.getOrDefault("")
    }
}
