/*
 * Cleans user-entered room aliases: normalize collapses runs of whitespace and control characters
 * into one space and caps the result at MAX_CHARS, yielding null when nothing remains, so display
 * falls back to the original name.
 */
package com.belretra.pulsar.core

/**
 * 채팅방 별칭 정책.
 */
object RoomAlias {
    const val MAX_CHARS = 24

    fun normalize(raw: String?): String? {
        if (raw == null) return null
        val cleaned = StringBuilder()
        var lastWasSpace = false
        raw.trim().forEach { c ->
            when {
                c == '\n' || c == '\r' || c == '\t' || c.code < 0x20 ->
                    if (!lastWasSpace && cleaned.isNotEmpty()) {
                        cleaned.append(' ')
                        lastWasSpace = true
                    }
                c.isWhitespace() -> if (!lastWasSpace && cleaned.isNotEmpty()) {
                    cleaned.append(' ')
                    lastWasSpace = true
                }
                else -> {
                    cleaned.append(c)
                    lastWasSpace = false
                }
            }
        }
        // Trim again after take, since the cut can end on a space; blank or control-only input
        // becomes empty and returns null.
        return cleaned.toString().trim().take(MAX_CHARS).trim().takeIf { it.isNotEmpty() }
    }

    fun display(original: String, alias: String?): String =
        normalize(alias) ?: original
}
