/*
 * Holds the user's private relay and optional STUN/TURN settings as an immutable value, and
 * derives from them the relay base URL and ICE endpoint list to use. UI input passes through
 * sanitize, saved text is restored with decode, and encode writes the text that decode reads back.
 * normalizeBaseUrl and normalizeHost are the shared validators behind sanitize, withRelayBase and
 * the computed properties. Any change goes through copy or a new instance.
 */
package com.belretra.pulsar.net

// 전용 릴레이(HTTPS) + 선택적 전용 ICE(STUN/TURN) 설정.
// encode()/decode()는 줄 단위 key=value 형식으로 저장·복원한다.
data class RelayProSettings(
    // 비어 있으면 기본 릴레이(DEFAULT_RELAY_BASE)를 사용한다.
    val relayBaseUrl: String = "",
    // 전용 릴레이 Bearer 토큰(선택).
    val bearerToken: String = "",
    // 전용 STUN hostname(포트 제외).
    val stunHost: String = "",
    val stunPort: Int = DEFAULT_STUN_PORT,
    // 선택적 TURN 릴레이.
    val turnHost: String = "",
    val turnPort: Int = DEFAULT_TURN_PORT,
    val turnUser: String = "",
    val turnSecret: String = "",
    // 전용 스택 단독 사용 여부. 기본값 false.
    val exclusive: Boolean = false,
) {
    /**
     * These flags only test for non-blank text, so an invalid relay URL still counts as custom
     * even though effectiveRelayBase then falls back to the default.
     */
    val hasCustomRelay: Boolean get() = relayBaseUrl.isNotBlank()
    val hasCustomIce: Boolean get() = stunHost.isNotBlank() || turnHost.isNotBlank()
    val active: Boolean get() = hasCustomRelay || hasCustomIce
    val hasBearer: Boolean get() = bearerToken.isNotBlank()
    // 실제 사용될 릴레이 base URL. 커스텀 값이 없거나 유효하지 않으면 DEFAULT_RELAY_BASE.
    val effectiveRelayBase: String get() = normalizedRelayBase ?: DEFAULT_RELAY_BASE
    // 설정 표시용 호스트 추출(스킴 제거).
    val relayHostLabel: String get() = effectiveRelayBase.substringAfter("://")

    // 유효하지 않은 커스텀 값은 null.
    val normalizedRelayBase: String? get() = normalizeBaseUrl(relayBaseUrl)

    // 한 줄 요약 라벨.
    val label: String get() = when {
        hasCustomRelay && hasCustomIce -> "🚀 전용 릴레이 + 전용 STUN/TURN"
        hasCustomRelay -> ""
        hasCustomIce -> ""
        else -> ""
    }

    // 활성 상태일 때 릴레이/ICE 구성 요약.
    val detail: String get() {
        if (!active) return ""
        return buildString {
            append("")
            // effectiveRelayBase already falls back to the default when the custom value fails
            // normalization, so both branches yield a usable base.
            append(if (hasCustomRelay) effectiveRelayBase else DEFAULT_RELAY_BASE)
            if (hasBearer) append("")
            append("")
            // Endpoints come out as space-separated host:port pairs, for example
            // "stun.example.org:19302 turn.example.org:3478".
            val ice = iceEndpoints().joinToString(" ") { "${it.host}:${it.port}" }
            append(if (ice.isBlank()) "" else ice)
            if (exclusive) append("")
        }
    }

    data class IceEndpoint(val host: String, val port: Int = DEFAULT_STUN_PORT) {
        val label: String get() = "$host:$port"
    }

    // 전용 STUN 우선, 그 다음 전용 TURN(같은 호스트면 추가하지 않음).
    fun iceEndpoints(): List<IceEndpoint> {
        val out = ArrayList<IceEndpoint>(2)
        normalizeHost(stunHost)?.let { out.add(IceEndpoint(it, clampPort(stunPort, DEFAULT_STUN_PORT))) }
        normalizeHost(turnHost)?.let { host ->
            if (out.none { it.host.equals(host, ignoreCase = true) }) {
                out.add(IceEndpoint(host, clampPort(turnPort, DEFAULT_TURN_PORT)))
            }
        }
        return out
    }

    /**
     * Writes every field on its own key=value line, in raw stored form without normalizing, and
     * writes exclusive as "1" or "0" to match decode's check.
     */
    fun encode(): String = buildString {
        append(KEY_RELAY).append('=').append(relayBaseUrl).append('\n')
        append(KEY_TOKEN).append('=').append(bearerToken).append('\n')
        append(KEY_STUN_HOST).append('=').append(stunHost).append('\n')
        append(KEY_STUN_PORT).append('=').append(stunPort).append('\n')
        append(KEY_TURN_HOST).append('=').append(turnHost).append('\n')
        append(KEY_TURN_PORT).append('=').append(turnPort).append('\n')
        append(KEY_TURN_USER).append('=').append(turnUser).append('\n')
        append(KEY_TURN_SECRET).append('=').append(turnSecret).append('\n')
        append(KEY_EXCLUSIVE).append('=').append(if (exclusive) "1" else "0").append('\n')
    }

    fun reset(): RelayProSettings = RelayProSettings()

    // base URL만 교체(나머지는 유지). 유효하지 않은 base는 null,
    // 기본 릴레이와 같으면 빈 값으로 저장한다.
    fun withRelayBase(base: String?): RelayProSettings? {
        // A null or invalid base gives null rather than a copy, so callers can tell rejected input
        // apart. Both sides are normalized before comparing, so "signal.example/" matches the
        // default and is stored as empty.
        val normalized = normalizeBaseUrl(base.orEmpty()) ?: return null
        val canonical = normalizeBaseUrl(DEFAULT_RELAY_BASE)
        return copy(relayBaseUrl = if (normalized == canonical) "" else normalized)
    }

    companion object {
        /**
         * Length caps applied by sanitize, decode and the normalizers. Longer URLs and hosts are
         * rejected, while longer tokens and names are truncated.
         */
        const val MAX_URL_CHARS = 200
        const val MAX_TOKEN_CHARS = 400
        const val MAX_HOST_CHARS = 120
        const val MAX_USER_CHARS = 80
        const val DEFAULT_STUN_PORT = 19302
        const val DEFAULT_TURN_PORT = 3478

        // 기본 릴레이.
        const val DEFAULT_RELAY_BASE = "https://signal.example"
        const val SPARE_RELAY_BASE = "https://ntfy.envs.net"
        const val SPARE2_RELAY_BASE = "https://ntfy.sh"

        private const val KEY_RELAY = "relay"
        private const val KEY_TOKEN = "token"
        private const val KEY_STUN_HOST = "stun_host"
        private const val KEY_STUN_PORT = "stun_port"
        private const val KEY_TURN_HOST = "turn_host"
        private const val KEY_TURN_PORT = "turn_port"
        private const val KEY_TURN_USER = "turn_user"
        private const val KEY_TURN_SECRET = "turn_secret"
        // 값이 "1"일 때만 true.
        private const val KEY_EXCLUSIVE = "exclusive"

        val DEFAULT_STUN_HOSTS = listOf(
            "stun.l.google.com",
            "stun1.l.google.com",
            "stun2.l.google.com",
        )

        /**
         * decode returns this shared instance for empty input. It needs no copy because all fields
         * are read-only vals.
         */
        val DEFAULT = RelayProSettings()

        // UI 입력을 안전한 값으로 정규화.
        fun sanitize(
            relayBaseUrl: String,
            bearerToken: String,
            stunHost: String,
            stunPort: String,
            turnHost: String,
            turnPort: String,
            turnUser: String,
            turnSecret: String,
            exclusive: Boolean,
        ): RelayProSettings = RelayProSettings(
            relayBaseUrl = normalizeBaseUrl(relayBaseUrl) ?: "",
            bearerToken = bearerToken.trim().take(MAX_TOKEN_CHARS),
            stunHost = normalizeHost(stunHost) ?: "",
            stunPort = stunPort.trim().toIntOrNull()?.let { clampPort(it, DEFAULT_STUN_PORT) } ?: DEFAULT_STUN_PORT,
            turnHost = normalizeHost(turnHost) ?: "",
            turnPort = turnPort.trim().toIntOrNull()?.let { clampPort(it, DEFAULT_TURN_PORT) } ?: DEFAULT_TURN_PORT,
            turnUser = turnUser.trim().take(MAX_USER_CHARS),
            turnSecret = turnSecret.trim().take(MAX_TOKEN_CHARS),
            exclusive = exclusive,
        )

        // 저장된 문자열 디코딩(비었거나 항목이 없으면 기본값).
        fun decode(raw: String?): RelayProSettings {
            if (raw.isNullOrBlank()) return DEFAULT
            val v = HashMap<String, String>()
            // Each line is split at its first '=' only, so values may themselves contain '='. Keys
            // are trimmed and values are not. A later duplicate key overwrites an earlier one, and
            // lines starting with '=' or without one are skipped.
            raw.split('\n').forEach { line ->
                if (line.isBlank()) return@forEach
                val idx = line.indexOf('=')
                if (idx <= 0) return@forEach
                val key = line.substring(0, idx).trim()
                v[key] = line.substring(idx + 1)
            }
            if (v.isEmpty()) return DEFAULT
            // Fields are only length-capped here and not normalized. The relay URL is validated
            // later, when effectiveRelayBase reads it.
            val relay = v[KEY_RELAY].orEmpty().take(MAX_URL_CHARS)
            val token = v[KEY_TOKEN].orEmpty().take(MAX_TOKEN_CHARS)
            val stunH = v[KEY_STUN_HOST].orEmpty().take(MAX_HOST_CHARS)
            val stunP = v[KEY_STUN_PORT]?.toIntOrNull()?.let { clampPort(it, DEFAULT_STUN_PORT) } ?: DEFAULT_STUN_PORT
            val turnH = v[KEY_TURN_HOST].orEmpty().take(MAX_HOST_CHARS)
            val turnP = v[KEY_TURN_PORT]?.toIntOrNull()?.let { clampPort(it, DEFAULT_TURN_PORT) } ?: DEFAULT_TURN_PORT
            val turnU = v[KEY_TURN_USER].orEmpty().take(MAX_USER_CHARS)
            val turnS = v[KEY_TURN_SECRET].orEmpty().take(MAX_TOKEN_CHARS)
            val excl = v[KEY_EXCLUSIVE] == "1"
            return RelayProSettings(relay, token, stunH, stunP, turnH, turnP, turnU, turnS, excl)
        }

        // 빌트인 릴레이 프리셋(base URL, 설명).
        val PRESET_RELAY_SERVERS: List<Pair<String, String>> = listOf(
            DEFAULT_RELAY_BASE to "전용 무료 서버 · 0.09초",
            SPARE_RELAY_BASE to "",
            SPARE2_RELAY_BASE to "",
        )

        // 릴레이 base URL은 반드시 HTTPS여야 하며, 스킴 없이 host[:port]만 있는 값은 https://를 붙인다.
        fun normalizeBaseUrl(raw: String): String? {
            val trimmed = raw.trim()
            if (trimmed.isEmpty() || trimmed.length > MAX_URL_CHARS) return null
            // 스페이스/개행 포함 값은 거부
            if (trimmed.any { it == ' ' || it == '\n' }) return null
            // cleartext http는 거부
            if (trimmed.lowercase().startsWith("http://")) return null
            val withScheme = if (trimmed.contains("://")) trimmed else "https://$trimmed"
            if (!withScheme.lowercase().startsWith("https://")) return null
            val afterScheme = withScheme.substringAfter("://")
            val slash = afterScheme.indexOf('/')
            val host = if (slash >= 0) afterScheme.substring(0, slash) else afterScheme
            if (host.isBlank()) return null
            // URL userinfo(`@`)는 거부
            if ('@' in host) return null
            // 점이 있는 호스트 또는 localhost만 허용
            val hostNoPort = host.substringBefore(':')
            if (hostNoPort.isBlank() || (!hostNoPort.contains('.') && hostNoPort != "localhost")) return null
            // 선행/후행 점은 거부
            if (hostNoPort.startsWith('.') || hostNoPort.endsWith('.')) return null
            val afterHost = if (slash >= 0) afterScheme.substring(slash).trim('/') else ""
            return buildString {
                append("https").append("://").append(host)
                if (afterHost.isNotEmpty()) append('/').append(afterHost)
            }
        }

        fun normalizeHost(raw: String): String? {
            var v = raw.trim()
            if (v.isEmpty() || v.length > MAX_HOST_CHARS) return null
            // stun:/turn:/turns: 접두, 스킴, 경로 제거
            v = v.removePrefix("stun:").removePrefix("turn:").removePrefix("turns:")
            if ("://" in v) v = v.substringAfter("://")
            v = v.substringBefore('/')
            // IPv6 [주소](:포트) 표기에서 주소만 추출
            if (v.startsWith("[")) {
                val end = v.indexOf(']')
                if (end <= 0) return null
                return v.substring(1, end)
            }
            v = v.substringBefore(':')
            // 빈 문자열/스페이스/개행과 기호만으로 이루어진 garbage는 ICE host로 못 쓰므로 거부
            if (v.isBlank() || ' ' in v || '\n' in v || !v.any { it.isLetterOrDigit() }) return null
            return v
        }

        // host 입력에서 명시 포트 파싱(없거나 IPv6 괄호 표기, 스킴 포함이면 null).
        fun portIn(raw: String): Int? {
            // "host:3478" gives 3478. Bracketed input, a trailing colon, any "://" or a number
            // outside 1..65535 gives null. Because lastIndexOf is used, the last colon decides.
            val v = raw.trim()
            if (v.startsWith("[")) return null
            val idx = v.lastIndexOf(':')
            if (idx <= 0 || idx == v.length - 1) return null
            if ("://" in v) return null
            return v.substring(idx + 1).toIntOrNull()?.takeIf { it in 1..65535 }
        }

        // 1..65535 범위 밖이면 fallback.
        fun clampPort(value: Int, fallback: Int): Int = if (value in 1..65535) value else fallback
    }
}
