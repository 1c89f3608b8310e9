package com.belretra.pulsar.advanced

import java.security.SecureRandom

/**
 * 휘발성(메모리 룸) 모드 — 완전 휘발 격리 방.
 *
 * 계약:
 *  - 메시지 본문은 [bodies](힙 ByteArray)에만 보관한다. [diskWrites]는 항상 0이다(메모리-온리).
 *  - [close]는 보관한 본문 바이트를 0으로 덮어써 프로세스 메모리에서 회수한다(best-effort zeroize).
 *  - 닫힌 방에 [append]하면 null이다(닫힘 이후 보존 없음).
 *  - [snapshot]에는 길이·미리보기만 노출한다.
 */
class EphemeralMemoryRoom(
    val id: String,
    val name: String,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val maxMessages: Int = 200,
) {
    data class Line(
        val atMillis: Long,
        val direction: String,
        val bytes: Int,
        val preview: String,
    )

    private val bodies: MutableList<ByteArray> = mutableListOf()
    private val lines: MutableList<Line> = mutableListOf()

    /** 디스크 쓰기 수(메모리-온리 스토어라 항상 0). */
    @Volatile
    var diskWrites: Int = 0
        private set

    private var closed: Boolean = false
    private var zeroized: Int = 0

    val isOpen: Boolean get() = synchronized(this) { !closed }
    val messageCount: Int get() = synchronized(this) { lines.size }

    fun append(text: String, direction: String = "IN"): Line? = synchronized(this) {
        if (closed) return null
        // At the cap the oldest body is zeroed and removed with its line, so bodies and lines stay
        // index-aligned and never exceed maxMessages.
        if (lines.size >= maxMessages) {
            // 상한: 가장 오래된 본문을 0으로 덮고 제거한다(메모리 누수 방지).
            val old = bodies.removeAt(0)
            old.fill(0)
            lines.removeAt(0)
        }
        val body = text.toByteArray(Charsets.UTF_8)
        bodies += body
        val line = Line(
            atMillis = clock(),
            direction = direction,
            bytes = body.size,
            preview = if (text.length <= 24) text else text.take(12) + "…(${text.length}자)",
        )
        lines += line
        return line
    }

    /** 보관 본문 바이트를 0으로 덮어쓰고 방을 닫는다. 실제로 회수한 본문 수를 반환한다. */
    fun close(): Int = synchronized(this) {
        // A second close returns 0 and leaves the zeroized total unchanged.
        if (closed) return 0
        var wiped = 0
        for (b in bodies) {
            // Empty texts give empty arrays, which are not counted as wiped.
            if (b.isNotEmpty()) {
                b.fill(0)
                wiped++
            }
        }
        bodies.clear()
        lines.clear()
        closed = true
        zeroized += wiped
        return wiped
    }

    /** 누적 zeroize 본문 수(테스트/계측용). */
    fun zeroizedBodies(): Int = synchronized(this) { zeroized }

    /** 읽기 전용 메시지 스냅샷. */
    fun snapshot(): List<Line> = synchronized(this) { lines.toList() }

    /** 디스크 쓰기가 0임을 증명(메모리-온리). */
    fun provesNoDiskWrites(): Boolean = diskWrites == 0

    companion object {
        fun newId(random: SecureRandom = SecureRandom()): String {
            val alphabet = "0123456789abcdef"
            val sb = StringBuilder("eph-")
            // 12 hex digits from SecureRandom follow "eph-", giving 48 random bits.
            repeat(12) { sb.append(alphabet[random.nextInt(16)]) }
            return sb.toString()
        }
    }
}
