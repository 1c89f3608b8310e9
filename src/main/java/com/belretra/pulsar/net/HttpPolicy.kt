/*
 * Sorts HTTP statuses into success (2xx), redirect (3xx) and 429 rate-limit, and builds short
 * single-line labels for statuses and exceptions.
 */
package com.belretra.pulsar.net

object HttpPolicy {
    fun isSuccess(status: Int): Boolean = status in 200..299

    fun isRedirect(status: Int): Boolean = status in 300..399

    fun isRateLimited(status: Int): Boolean = status == 429

    fun describe(status: Int): String = when {
        isSuccess(status) -> "OK"
        isRedirect(status) -> "리다이렉트 거부 · HTTP $status"
        isRateLimited(status) -> "한도 초과 · HTTP $status"
        else -> "HTTP $status"
    }

    /**
     * Uses "Error" when the simple class name is blank, as for anonymous classes, and cuts the
     * message to 64 characters.
     */
    fun describeFailure(error: Throwable): String {
        val type = error::class.java.simpleName.ifBlank { "Error" }
        val reason = error.message
            ?.replace('\n', ' ')
            ?.replace('\r', ' ')
            ?.trim()
            ?.take(64)
            .orEmpty()
        return if (reason.isBlank()) type else "$type · $reason"
    }
}
