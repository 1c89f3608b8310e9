/*
 * Creates random invite codes and cleans user-entered codes into a canonical form. generate writes
 * an AEM prefix, then four dash-separated groups of four characters drawn from a 32-symbol
 * alphabet with SecureRandom. normalizePeer strips links, prefixes and stray characters, and
 * isStrong checks the length of the cleaned body.
 */
package com.belretra.pulsar.core

import java.security.SecureRandom
import java.util.Locale

object InviteCodes {
    /**
     * 32 symbols give 5 bits per character, so 16 characters carry 80 bits, matching
     * MIN_STRONG_BITS.
     */
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private val random = SecureRandom()
    const val GROUPS = 4
    const val GROUP_CHARS = 4
    const val CODE_CHARS = GROUPS * GROUP_CHARS
    const val MIN_STRONG_BITS = 80

    fun generate(): String = buildString {
        append("AEM-")
        repeat(GROUPS) { group ->
            repeat(GROUP_CHARS) {
                append(ALPHABET[random.nextInt(ALPHABET.length)])
            }
            if (group < GROUPS - 1) append('-')
        }
    }

    fun isStrong(raw: String): Boolean {
        val compact = normalizePeer(raw).replace("-", "")
        val body = compact.removePrefix("AEM")
        // Only the length of the body after the AEM prefix is checked, not which characters appear
        // in it.
        return body.length >= CODE_CHARS
    }

    fun normalize(raw: String): String = raw.trim().uppercase(Locale.ROOT).replace(" ", "")

    fun normalizePeer(raw: String): String {
        var code = raw.trim().uppercase(Locale.ROOT)
        if (code.isEmpty()) return ""
        InviteLink.parseCode(raw)?.let { return it }
        if (code.contains("/")) code = code.substringAfterLast('/')
        code = code.substringBefore('?').substringBefore('#')
        code = code.removePrefix("PULSAR:").removePrefix("INVITE:").removePrefix("CODE:")
        if (code.contains(':')) code = code.substringAfterLast(':')
        code = code.replace(Regex("\\s+"), "-")
        code = code.filter { it in 'A'..'Z' || it in '0'..'9' || it == '-' }
        return code.trim('-', ' ')
    }
}
