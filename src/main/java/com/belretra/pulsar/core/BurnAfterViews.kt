/*
 * Keeps one self-destructing text ticket and replaces it with an updated copy on every step. Issue
 * or reset installs a fresh ticket. Each open uses up a view and empties the stored text on the
 * last one. Copy and forward attempts only raise block counters, and revoke burns the ticket at
 * once.
 */
package com.belretra.pulsar.core

import java.security.SecureRandom

/**
 * 메시지 자동 소각(Burn-after-N-views) 시뮬레이터.
 *
 * - 텍스트는 발급 시 정한 횟수(1..[MAX_VIEWS])까지만 열람 가능하며, 마지막 열람 시 본문이 소각된다.
 * - 복사/전달 시도는 본문을 돌려주지 않고 차단(블록 카운트만 증가).
 * - 시간(millis)은 주입 [clock]로 결정성 확보. 랜덤 ID는 [random]에서 생성.
 */
class BurnAfterViews(
    private val maxViews: Int = DEFAULT_VIEWS,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val random: SecureRandom = SecureRandom(),
) {
    data class Ticket(
        val id: String,
        val text: String,
        val maxViews: Int,
        val viewsLeft: Int,
        val opened: Int,
        val burned: Boolean,
        val copyBlocks: Int,
        val forwardBlocks: Int,
        val createdAtMillis: Long,
    )

    data class ViewResult(
        val ok: Boolean,
        val code: String,
        val text: String,
        val viewsLeft: Int,
        val burned: Boolean,
    )

    // These totals cover every ticket this instance has issued and are not cleared by issue or
    // reset.
    var totalOpens: Int = 0
        private set
    var totalBurns: Int = 0
        private set

    private var ticket: Ticket? = null

    // The view count is clamped to 1..MAX_VIEWS, so 0 becomes 1 and 12 becomes 9. Any previous
    // ticket is dropped without counting as a burn.
    fun issue(text: String, views: Int = maxViews): Ticket {
        // Three random bytes give an id of six uppercase hex digits.
        val bytes = ByteArray(3).also { random.nextBytes(it) }
        val t = Ticket(
            id = "tkt-${bytes.hex()}",
            text = text,
            maxViews = views.coerceIn(1, MAX_VIEWS),
            viewsLeft = views.coerceIn(1, MAX_VIEWS),
            opened = 0,
            burned = false,
            copyBlocks = 0,
            forwardBlocks = 0,
            createdAtMillis = clock(),
        )
        ticket = t
        return t
    }

    fun current(): Ticket? = ticket

    fun open(): ViewResult {
        val t = ticket ?: return ViewResult(false, "NO_TICKET", "", 0, true)
        // Opening a ticket that is already burned counts as neither an open nor a burn.
        if (t.burned || t.viewsLeft <= 0) {
            // 소각 상태를 확정하고 본문을 비운다.
            val sealed = t.copy(text = "", viewsLeft = 0, burned = true)
            ticket = sealed
            return ViewResult(false, "BURNED", "", 0, true)
        }
        val nextOpen = t.opened + 1
        totalOpens++
        val left = t.viewsLeft - 1
        // With 3 views, the first two opens return VIEW_OK with 2 and then 1 left, the third
        // returns LAST_VIEW with 0, and a fourth returns BURNED.
        val burnedNow = left <= 0
        val code = if (burnedNow) "LAST_VIEW" else "VIEW_OK"
        val next = if (burnedNow) {
            totalBurns++
            t.copy(text = "", viewsLeft = 0, opened = nextOpen, burned = true)
        } else {
            t.copy(viewsLeft = left, opened = nextOpen)
        }
        ticket = next
        // The text is read from t, the state before this open, so the last view still returns the
        // body even though the stored copy is already empty.
        return ViewResult(true, code, t.text, next.viewsLeft, next.burned)
    }

    fun copyAttempt(): String {
        val t = ticket ?: return "NO_TICKET"
        // The attempt is counted even on a burned ticket, and the text is never returned.
        ticket = t.copy(copyBlocks = t.copyBlocks + 1)
        return COPY_BLOCKED
    }

    fun forwardAttempt(): String {
        val t = ticket ?: return "NO_TICKET"
        ticket = t.copy(forwardBlocks = t.forwardBlocks + 1)
        return FORWARD_BLOCKED
    }

    fun revoke(): Ticket? {
        val t = ticket ?: return null
        val revoked = t.copy(text = "", viewsLeft = 0, burned = true)
        ticket = revoked
        // A ticket already burned by its last view or by an earlier revoke is not counted again.
        if (!t.burned) totalBurns++
        return revoked
    }

    fun reset(views: Int = maxViews, text: String = "작전 개시 0600 · 경로 B 확보"): Ticket {
        return issue(text, views)
    }

    private fun ByteArray.hex(): String = buildString {
        // Masking with 0xff maps negative bytes into 0..255, and padding keeps each byte at two
        // digits.
        for (b in this@hex) append((b.toInt() and 0xff).toString(16).uppercase().padStart(2, '0'))
    }

    companion object {
        const val MAX_VIEWS = 9
        const val DEFAULT_VIEWS = 3
        const val COPY_BLOCKED = "COPY_BLOCKED"
        const val FORWARD_BLOCKED = "FORWARD_BLOCKED"
    }
}
