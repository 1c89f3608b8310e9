package com.belretra.pulsar.advanced

import java.nio.ByteBuffer

/**
 * 시간 잠금 타임캡슐 메시지 — 암호화가 아니라 "열람 시점 잠금"이다.
 * 열람 시각 이전에는 [Capsule.open] 이 null 을 돌려준다.
 *
 * 프레임 구조: MAGIC(4) + 열람 시각(8, big-endian) + 길이(4) + 본문 + CRC32(4, big-endian).
 */
object TimeCapsuleMessage {

    /** 디코딩된 타임캡슐. */
    data class Capsule(
        /** 열람 가능 시각(epoch millis). */
        val unlockAtEpochMillis: Long,
        val payload: ByteArray,
        /** 봉인 시각(epoch millis); 디코딩된 캡슐은 0. */
        val createdAtMillis: Long = 0L
    ) {
        fun status(nowMillis: Long): Status = when {
            // This is checked before the time test, so an empty payload or a non-positive unlock
            // time never reports OPEN.
            unlockAtEpochMillis <= 0L || payload.isEmpty() -> Status.INVALID
            // The capsule opens exactly at the unlock instant, not only after it.
            nowMillis >= unlockAtEpochMillis -> Status.OPEN
            else -> Status.SEALED
        }

        fun canOpen(nowMillis: Long): Boolean = status(nowMillis) == Status.OPEN
        /**
         * This returns a copy so callers cannot alter the capsule's payload.
         */
        fun open(nowMillis: Long): ByteArray? = if (canOpen(nowMillis)) payload.copyOf() else null
        fun remainingMillis(nowMillis: Long): Long = (unlockAtEpochMillis - nowMillis).coerceAtLeast(0L)
        fun countdown(nowMillis: Long): String {
            if (status(nowMillis) == Status.OPEN) return "열람 가능"
            val s = remainingMillis(nowMillis) / 1000
            // For example, 90061 s left gives d=1, h=1, m=1, sec=1 and "1일 01:01 남음". Seconds
            // appear only in the under-one-day form.
            val d = s / 86400; val h = (s % 86400) / 3600; val m = (s % 3600) / 60; val sec = s % 60
            return if (d > 0) "%d일 %02d:%02d 남음".format(d, h, m) else "%02d:%02d:%02d 남음".format(h, m, sec)
        }

        // createdAtMillis 는 동등성에 포함하지 않는다.
        override fun equals(other: Any?): Boolean =
            other is Capsule && unlockAtEpochMillis == other.unlockAtEpochMillis &&
                payload.contentEquals(other.payload)

        /**
         * This uses the same fields as equals, leaving out createdAtMillis.
         */
        override fun hashCode(): Int = unlockAtEpochMillis.hashCode() * 31 + payload.contentHashCode()
    }

    /** 지정된 '현재' 시간에서 캡슐이 열려 있는지 봉인되었는지. */
    enum class Status(val label: String) {
        SEALED("봉인됨"), OPEN("열람 가능"), INVALID("손상된 타임캡슐")
    }

    const val MAGIC = "PTC1"
    const val HEADER_BYTES = 16   // MAGIC 4 + unlock 8 + length 4

    /** 본문 최대 크기(바이트). */
    const val MAX_PAYLOAD_BYTES = 512 * 1024

    /** 현재 시각에서 afterMillis(음수는 0) 뒤에 열리는 캡슐을 만든다. */
    fun seal(payload: ByteArray, nowMillis: Long, afterMillis: Long): Capsule =
        Capsule(nowMillis + afterMillis.coerceAtLeast(0L), payload.copyOf(), nowMillis)

    /** 캡슐을 와이어 프레임으로 직렬화한다. */
    fun encode(capsule: Capsule): ByteArray {
        require(capsule.payload.size <= MAX_PAYLOAD_BYTES) { "타임캡슐 본문이 너무 큽니다" }
        val head = ByteBuffer.allocate(HEADER_BYTES)
            .put(MAGIC.toByteArray(Charsets.US_ASCII))
            .putLong(capsule.unlockAtEpochMillis)
            .putInt(capsule.payload.size)
            .array()
        val body = head + capsule.payload
        val crc = crc32(body)
        // The CRC covers magic, unlock time, length and payload, and is appended big-endian.
        return body + byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte())
    }

    /** 프레임 바이트에서 복원한다. 매직 불일치/길이 불일치/CRC 실패 시 null. */
    fun decode(frame: ByteArray): Capsule? {
        if (frame.size < HEADER_BYTES + 4) return null
        if (!frame.copyOfRange(0, 4).contentEquals(MAGIC.toByteArray(Charsets.US_ASCII))) return null

        // Reads start after the magic. ByteBuffer defaults to big-endian, matching encode.
        val buffer = ByteBuffer.wrap(frame, 4, frame.size - 4)
        val unlockAt = buffer.long
        val length = buffer.int
        if (length <= 0 || length > MAX_PAYLOAD_BYTES) return null
        // An exact size match rejects truncated or padded frames and keeps the CRC reads in
        // bounds.
        if (frame.size != length + HEADER_BYTES + 4) return null
        val bodyLength = length + HEADER_BYTES
        val expected = crc32(frame.copyOfRange(0, bodyLength))
        val stored = ((frame[bodyLength].toInt() and 0xFF) shl 24) or
            ((frame[bodyLength + 1].toInt() and 0xFF) shl 16) or
            ((frame[bodyLength + 2].toInt() and 0xFF) shl 8) or
            (frame[bodyLength + 3].toInt() and 0xFF)
        if (expected != stored) return null
        // createdAtMillis is not stored in the frame, so it comes back as 0.
        return Capsule(unlockAt, frame.copyOfRange(HEADER_BYTES, bodyLength))
    }

    /** 반사 다항식 0xEDB88320 을 쓰는 비트 단위 CRC-32. */
    private fun crc32(bytes: ByteArray): Int {
        // The all-ones start and the final inversion give the standard CRC-32 value.
        var crc = -1
        for (b in bytes) {
            crc = crc xor (b.toInt() and 0xFF)
            for (bit in 0 until 8) {
                crc = if (crc and 1 != 0) (crc ushr 1) xor 0xEDB88320.toInt() else crc ushr 1
            }
        }
        return crc.inv()
    }
}
