package com.belretra.pulsar.net

/**
 * ntfy의 JSONL 이벤트 한 줄에서 필드를 꺼내는 최소 파서.
 *
 * 의도적으로 전체 JSON 이 아니라 `"event"` / `"id"` / `"topic"` / `"message"` 필드만
 * 읽는다. 값 안의 이스케이프(\")는 처리하지 않고 간단한 indexOf 로 다음 따옴표까지 자른다.
 * 순수 함수라 org.json 모킹 없이 단위 테스트할 수 있다.
 */
object NtfyJson {

    /** JSON 문자열 한 줄에서 `"key":"value"` 의 value 를 추출. */
    fun field(line: String, key: String): String? {
        // The token has no space after the colon, so `"key": "value"` or a non-string value
        // returns null.
        val token = "\"$key\":\""
        val from = line.indexOf(token).takeIf { it >= 0 } ?: return null
        // The value ends at the first following quote, so an escaped \" cuts it short.
        val end = line.indexOf('"', from + token.length)
        if (end < 0) return null
        return line.substring(from + token.length, end)
    }

    /** keepalive 이벤트 여부(연결 유지용 — 처리하지 않는다). */
    fun isKeepalive(line: String): Boolean = field(line, "event") == "keepalive"

    data class Event(val event: String, val id: String?, val topic: String, val message: String?)

    /**
     * message/open 이벤트만 파싱, 그 외(keepalive/빈 줄/파싱 불가)는 null.
     * open = 토픽 구독 핸드셰이크(메시지 아님).
     */
    fun parse(line: String): Event? {
        if (line.isBlank()) return null
        val event = field(line, "event") ?: return null
        if (event != "message" && event != "open") return null
        /**
         * A missing topic becomes an empty string, while a missing id or message stays null.
         */
        return Event(event, field(line, "id"), field(line, "topic").orEmpty(), field(line, "message"))
    }
}
