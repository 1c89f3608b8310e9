package com.belretra.pulsar.core

/**
 * Builds and parses PULSAR invite links.
 *
 * Link forms:
 *   - https fallback : WEB_URL?code=CODE
 *   - custom scheme  : pulsar://invite/CODE (opens the installed app directly)
 */
object InviteLink {

    const val SCHEME = "pulsar"
    const val WEB_URL = "https://pulsar-web.example/pulsar-android/"
    const val APK_URL = "https://downloads.example/pulsar-android/main/releases/PULSAR.apk"
    const val CUSTOM_SCHEME_FALLBACK = "https://pulsar-web.example/pulsar-android/?code="

    fun linkFor(rawCode: String): String {
        val code = normalize(rawCode)
        if (code.isEmpty()) return WEB_URL
        return "$CUSTOM_SCHEME_FALLBACK$code"
    }

    fun linkForToken(rawCode: String, token: String): String {
        val code = normalize(rawCode)
        if (code.isEmpty() || token.isBlank()) return linkFor(rawCode)
        val trimmed = token.trim()
        val binding = InviteToken.bind(trimmed, code)
        return "$CUSTOM_SCHEME_FALLBACK$code" + "" + trimmed + "" + binding
    }

    /** Pulls the invite token param, if present and well-formed. */
    fun parseToken(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val decoded = decode(raw.trim())
        val token = queryParam(decoded, "") ?: queryParam(decoded, "token")
        return token?.trim()?.takeIf { InviteToken.isWellFormed(it) }
    }

    /** Pulls the 16-character lowercase-hex binding param, if present. */
    fun parseBinding(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val decoded = decode(raw.trim())
        val binding = queryParam(decoded, "")?.trim() ?: return null
        return if (binding.length == 16 && binding.all { it.isDigit() || it in 'a'..'f' }) binding else null
    }

    /** Native app deep link for the invite code. */
    fun deepLinkFor(rawCode: String): String {
        val code = normalize(rawCode)
        if (code.isEmpty()) return "$SCHEME://invite"
        return "$SCHEME://invite/$code"
    }

    /** Human-readable share text containing the invite link and the installer URL. */
    fun shareTextFor(rawCode: String): String {
        val link = linkFor(rawCode)
        return "보안 메신저 PULSAR에서 1:1 대화해요\n$link" + "" + APK_URL
    }

    /** Short text for SMS/chat flows; the installer URL comes before the invite link. */
    fun smsTextFor(rawCode: String): String {
        val code = normalize(rawCode)
        return "PULSAR 1:1 대화 링크예요. 앱 설치: $APK_URL\n열기: ${linkFor(code)}"
    }

    /**
     * Best-effort invite-code extractor. Accepts raw codes, https links,
     * pulsar://invite/CODE or other custom-scheme variants, and paths ending
     * in CODE. Prefers explicit code/invite markers before falling back to
     * path segments and finally the bare text.
     */
    fun parseCode(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val trimmed = decode(raw.trim())
        if (trimmed.isEmpty()) return null

        QUERY_CODE.find(trimmed)?.groupValues?.getOrNull(1)?.let { q ->
            val code = normalizeRaw(q)
            if (isCodeLike(code)) return code
        }
        CODE_TOKEN.findAll(trimmed).forEach { match ->
            val code = normalizeRaw(match.value)
            if (isCodeLike(code)) return code
        }
        queryParam(trimmed, "code")?.let { q ->
            val code = normalizeRaw(q)
            if (isCodeLike(code)) return code
        }

        val noQuery = trimmed.substringBefore('?').substringBefore('#')
        val schemeIndex = noQuery.indexOf("://")
        if (schemeIndex >= 0) {
            val scheme = noQuery.substring(0, schemeIndex).lowercase()
            val afterScheme = noQuery.substring(schemeIndex + 3).trim('/')
            val segments = afterScheme.split('/').filter { it.isNotBlank() }
            val preferred = when (scheme) {
                "pulsar" -> segments.filterNot { it.lowercase() in setOf("invite", "invitation", "code") }
                "http", "https" -> segments.drop(1).filterNot {
                    val lower = it.lowercase()
                    lower in setOf("pulsar", "invite", "invitation", "code") || lower.endsWith(".html")
                }
                else -> if (segments.size > 1) segments.drop(1) else emptyList()
            }
            preferred.asReversed().firstNotNullOfOrNull { segment ->
                normalizeRaw(segment).takeIf(::isCodeLike)
            }?.let { return it }
        } else {
            val lower = noQuery.lowercase()
            if (lower.startsWith("pulsar:")) {
                val tail = noQuery.substringAfter(':', noQuery).trim('/')
                tail.split('/').asReversed().firstNotNullOfOrNull { segment ->
                    normalizeRaw(segment).takeIf(::isCodeLike)
                }?.let { return it }
            }
        }

        val bareSource = trimmed.substringBefore(' ').trim()
        if (bareSource.any { ch -> ch == '/' || ch == ':' || ch == '?' || ch == '=' || ch == '#' }) return null
        val bare = normalizeRaw(bareSource)
        return bare.takeIf(::isCodeLike)
    }

    /**
     * Normalizes whatever the user pasted (a full link, a pulsar:// deep link,
     * or a bare code) down to a canonical invite slug.
     */
    fun normalize(raw: String?): String {
        if (raw == null) return ""
        normalizeRaw(raw).takeIf(::isCodeLike)?.let { return it }
        return parseCode(raw) ?: normalizeRaw(raw)
    }

    private fun normalizeRaw(raw: String?): String {
        if (raw == null) return ""
        var value = decode(raw.trim()).uppercase()
        if (value.isEmpty()) return ""

        // Explicit query params dominate.
        QUERY_CODE.find(value)?.let { value = it.groupValues[1] }

        // Drop query/fragment tails before path extraction so a real code in the
        // query is not swallowed by a trailing slash, and tracking params stay out.
        value = value.substringBefore('?').substringBefore('#')

        // Take the last path / param segment.
        if (value.contains('/')) value = value.substringAfterLast('/')
        if (value.contains('=')) value = value.substringAfterLast('=')

        value = value.replace(Regex("\\s+"), "-")

        // Drop known scheme/host leftovers.
        value = value.removePrefix("pulsar:")
            .removePrefix("INVITE:")
            .removePrefix("CODE:")
        if (value.contains(':')) value = value.substringAfterLast(':')

        // Keep only characters that can appear inside an invite slug, so stray
        // sentence punctuation cannot corrupt a legitimate code.
        value = value.filter { it in 'A'..'Z' || it in '0'..'9' || it == '-' }

        return value.trim('-')
    }

    fun isCodeLike(code: String): Boolean {
        if (code.isEmpty()) return false
        if (code in RESERVED) return false
        if (code.all { it.isDigit() }) return false
        return CODE_SHAPE.matches(code) || PLAIN_SHAPE.matches(code)
    }

    /** True when [raw] is one of our deep links and should hand off to the chat flow. */
    fun matches(raw: String?): Boolean {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return false
        val lower = value.lowercase()
        if (lower.startsWith("$SCHEME:")) return true
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            val host = value
                .substringAfter("://", "")
                .substringBefore('/')
                .substringBefore('?')
                .substringBefore('#')
                .substringBefore(':')
                .removePrefix("")
                .lowercase()
            return host == "messenger-app.example" || host == "pulsar-web.example"
        }
        return false
    }

    private val CODE_SHAPE = Regex("AEM(-[A-Z0-9]{4}){4}")
    private val PLAIN_SHAPE = Regex("AEM[A-Z0-9]{16}")
    private val QUERY_CODE = Regex("""[?&](?:code|invite)=([^&\s#]+)""", RegexOption.IGNORE_CASE)
    private val CODE_TOKEN = Regex("AEM(-?[A-Z0-9]{4}){4}", RegexOption.IGNORE_CASE)
    private val RESERVED = setOf(
        "PULSAR",
        "INVITE",
        "INVITATION",
        "CODE",
        "DOWNLOAD",
        "ANDROID",
        "MAIN",
        "PULSAR-ANDROID",
        "INDEX.HTML",
        "RELEASES",
    )

    private fun queryParam(value: String, key: String): String? {
        val q = value.indexOf('?')
        val h = value.indexOf('#')
        val candidates = ArrayList<String>()
        if (q >= 0) {
            val end = if (h > q) h else value.length
            candidates += value.substring(q + 1, end).split('&')
        }
        if (h >= 0) {
            candidates += value.substring(h + 1).split('&')
        }
        for (candidate in candidates) {
            val name = candidate.substringBefore('=', "").trim()
            if (name.equals(key, ignoreCase = true) || name.equals("invite", ignoreCase = true)) {
                val v = candidate.substringAfter('=', "")
                if (v.isNotBlank()) return v
            }
        }
        return null
    }

    private fun decode(value: String): String {
        if ('%' !in value) return value
        val out = StringBuilder(value.length)
        var i = 0
        while (i < value.length) {
            val ch = value[i]
            if (ch == '%' && i + 2 < value.length) {
                val hex = value.substring(i + 1, i + 3)
                val decoded = hex.toIntOrNull(16)
                if (decoded != null) {
                    out.append(decoded.toChar())
                    i += 3
                    continue
                }
            }
            out.append(ch)
            i += 1
        }
        return out.toString()
    }
}
