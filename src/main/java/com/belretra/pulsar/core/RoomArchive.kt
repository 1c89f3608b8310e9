package com.belretra.pulsar.core

import java.util.Base64

/**
 * 방 목록을 문자열 하나로 직렬화해 [RoomStore]에 맡긴다.
 *
 * 임시 방(ephemeral)은 저장하지 않는다.
 *
 * 한 방에 한 줄. 탭으로 칸을 가르고, 자유 텍스트 칸은 Base64로 감싼다. 첫 줄은 버전 헤더다.
 */
class RoomArchive(private val store: RoomStore) {
    /**
     * 백킹 읽기가 실패하거나 헤더가 맞지 않으면 null, 비어 있으면 빈 목록.
     * 깨진 줄은 건너뛰고 임시 방은 뺀다.
     */
    fun load(): List<Room>? = runCatching { store.read() }.getOrNull()?.let { raw ->
        if (raw.isBlank()) return emptyList()
        val lines = raw.split('\n').map { it.trimEnd('\r') }.filter { it.isNotBlank() }
        if (lines.firstOrNull()?.trim() != HEADER) return null
        lines.drop(1).mapNotNull { line -> runCatching { decodeLine(line) }.getOrNull() }.filter { !it.ephemeral }
    }

    fun save(rooms: List<Room>): Boolean =
        runCatching { store.write(encode(rooms)) }.getOrDefault(false)

    companion object {
        /** 버전 헤더. */
        const val HEADER = "PULSAR-ROOMS-1"
        private const val SEP = '\t'
        private const val NONE = "-"          // 칸이 비었다는 뜻
        private const val FLAG_HONEYPOT = ""

        fun encode(rooms: List<Room>): String = buildString {
            append(HEADER)
            rooms.filter { !it.ephemeral }.forEach { r ->
                append('\n')
                append(field(r.id)).append(SEP)
                append(r.kind.name).append(SEP)
                append(b64(r.name)).append(SEP)
                append(r.memberCount).append(SEP)
                append(r.hops).append(SEP)
                append(b64(r.fingerprint)).append(SEP)
                append(b64(r.link)).append(SEP)
                append(r.inviteCode?.takeIf { it.isNotBlank() }?.let(::b64) ?: NONE).append(SEP)
                append(r.unread).append(SEP)
                append(r.createdMillis).append(SEP)
                append(if (r.honeypot) FLAG_HONEYPOT else NONE)
            }
        }

        /** 스냅샷 해석. 손상된 줄은 건너뛴다. */
        fun decode(raw: String): List<Room> {
            val lines = raw.split('\n').map { it.trimEnd('\r') }.filter { it.isNotBlank() }
            val body = if (lines.firstOrNull()?.trim() == HEADER) lines.drop(1) else lines
            return body.mapNotNull { line -> runCatching { decodeLine(line) }.getOrNull() }
        }

        private fun decodeLine(line: String): Room? {
            val f = line.split(SEP)
            if (f.size < 10) return null
            val id = field(f[0]).ifBlank { return null }
            val kind = runCatching { RoomKind.valueOf(f[1].trim()) }.getOrDefault(RoomKind.DIRECT)
            return Room(
                id = id,
                kind = kind,
                name = unb64(f[2]).ifBlank { if (kind == RoomKind.GROUP) "" else "" },
                memberCount = f[3].toIntOrNull() ?: if (kind == RoomKind.GROUP) 1 else 2,
                hops = f[4].toIntOrNull() ?: 1,
                fingerprint = unb64(f[5]),
                link = unb64(f[6]),
                inviteCode = f[7].takeIf { it != NONE }?.let(::unb64)?.takeIf { it.isNotBlank() },
                unread = f[8].toIntOrNull()?.coerceAtLeast(0) ?: 0,
                createdMillis = f[9].toLongOrNull() ?: 0L,
                honeypot = f.getOrNull(10)?.trim() == FLAG_HONEYPOT,
            )
        }

        /** UTF-8 바이트를 Base64로 감싼다. */
        private fun b64(text: String): String =
            Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))

        /** 해석할 수 없으면 빈 문자열. */
        private fun unb64(text: String): String =
            runCatching { String(Base64.getDecoder().decode(text), Charsets.UTF_8) }.getOrDefault("")

        /** 구분자로 쓰는 문자는 칸 안에서 공백으로 접는다. */
        private fun field(text: String): String = text.replace('\t', ' ').replace('\n', ' ').trim()
    }
}
