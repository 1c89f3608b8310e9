/*
 * Turns a raw relay failure text into a user-facing Detail with a Korean headline, a hint and a
 * short classification code. detail first looks for an "HTTP" status number and, if one is found,
 * classifies by status alone. Otherwise it checks keyword groups in a fixed order, and the first
 * match wins. line builds the "last error" string from the headline plus the raw text.
 */
package com.belretra.pulsar.net

/**
 * 릴레이 실패 원문 → 사용자용 한국어 뜻풀이(순수 함수).
 * 사용자에게는 code/headline/hint 를 우선 노출하고 원문은 보조로만 쓴다.
 */
object RelayErrorStatus {

    data class Detail(
        val headline: String,
        val hint: String,
        /** 분류 코드(짧은 영문 키). */
        val code: String,
    )

    private const val SAME_WIFI_HINT =
        "두 폰이 같은 와이파이에 있으면 Nearby 가 Wi-Fi Direct 를 잡는 동안 인터넷이 잠깐 끊길 수 있습니다. " +
            "근거리 경로는 계속 살아 있으니 잠시 뒤 다시 보내 보세요."

    /**
     * Matches "HTTP", optional whitespace, then exactly three digits. Both "HTTP 429 Too Many" and
     * "HTTP429" yield 429.
     */
    private val HTTP = Regex("""HTTP\s*(\d{3})""")

    /**
     * Only the first match counts. The result is null when no status appears.
     */
    fun httpStatus(raw: String): Int? = HTTP.find(raw)?.groupValues?.getOrNull(1)?.toIntOrNull()

    fun detail(raw: String): Detail {
        val msg = raw.trim()
        // Blank or whitespace-only input gets code "OTHER" without being classified further.
        if (msg.isEmpty()) return Detail("없음", "", "OTHER")

        val status = httpStatus(msg)
        // A found status short-circuits the keyword checks. So "HTTP 500 timed out" becomes a
        // server error, not TIMEOUT.
        if (status != null) {
            return when (status) {
                429 -> Detail(
                    headline = "전송 제한(429)",
                    hint = "서버가 잠시 요청을 제한했습니다. 자동으로 복구되며, 같은 와이파이의 두 폰은 한 IP 로 계산됩니다.",
                    code = "429",
                )
                404 -> Detail(
                    headline = "주소 없음(404)",
                    hint = "서버 주소가 틀렸을 수 있습니다. [서버 바꾸기]에서 기본 서버(relay.example)로 맞춰 주세요.",
                    code = "404",
                )
                403 -> Detail(
                    headline = "전송 거부(403)",
                    hint = "서버·방화벽이 요청을 막았습니다. 잠시 뒤 다시 시도하고, 계속되면 [서버 바꾸기]로 다른 서버를 고르세요.",
                    code = "403",
                )
                // 401 and 407 share one Detail, and the code echoes the actual status.
                401, 407 -> Detail(
                    headline = "인증 필요($status)",
                    hint = "전용 릴레이 토큰이 만료되었거나 틀렸습니다. [서버 바꾸기]에서 기본 서버로 되돌려 보세요.",
                    code = status.toString(),
                )
                else -> when (status) {
                    in 300..399 -> Detail(
                        headline = "리다이렉트 거부($status)",
                        hint = "보안을 위해 리다이렉트를 따라가지 않습니다. 서버 주소가 바뀌었는지 확인하세요.",
                        code = status.toString(),
                    )
                    in 500..599 -> Detail(
                        headline = "서버 오류($status)",
                        hint = "릴레이 서버가 잠시 불안정합니다. 자동으로 다시 시도합니다.",
                        code = status.toString(),
                    )
                    else -> Detail(
                        headline = "HTTP $status",
                        hint = "서버 응답입니다. 잠시 뒤 자동으로 다시 시도합니다.",
                        code = status.toString(),
                    )
                }
            }
        }

        // Branch order decides overlaps. "SocketTimeoutException: connect timed out" hits TIMEOUT
        // before the "Connect" network check. Unmatched text falls to the last branch, which uses
        // the first 40 characters of the trimmed message as the headline.
        return when {
            // "시간 초과"는 아래 타임아웃 분류로 넘긴다.
            msg.contains("4KB", ignoreCase = true) || (msg.contains("초과") && !msg.contains("시간 초과")) -> Detail(
                headline = "본문 4KB 초과",
                hint = "릴레이는 4KB 를 넘는 본문을 나르지 않습니다. 파일은 조각 전송을 씁니다.",
                code = "SIZE",
            )
            // All keyword matching here is case-insensitive through containsAny, so "Timeout"
            // already covers "SocketTimeout".
            msg.containsAny("SocketTimeout", "Timeout", "시간 초과", "timed out") -> Detail(
                headline = "응답 시간 초과(Timeout)",
                hint = SAME_WIFI_HINT,
                code = "TIMEOUT",
            )
            msg.containsAny("UnknownHost", "UnknownService", "DNS") -> Detail(
                headline = "주소 확인 실패(DNS)",
                hint = "와이파이 DNS 가 막혔을 수 있습니다. 데이터로 바꿔 보세요.",
                code = "DNS",
            )
            msg.containsAny("SSL", "TLS", "CertPath", "Handshake") -> Detail(
                headline = "보안 연결 실패(TLS)",
                hint = "프록시·VPN·기기 시간 설정을 확인하세요(시간이 틀리면 인증서가 거부됩니다).",
                code = "TLS",
            )
            msg.containsAny(
                "Connect", "Broken pipe", "Connection reset",
                "EHOSTUNREACH", "ENETUNREACH",
            ) -> Detail(
                headline = "연결 끊김(Network)",
                hint = SAME_WIFI_HINT,
                code = "NET",
            )
            // Offline texts reuse code "NET", as the network branch does, but add a queueing
            // headline.
            msg.contains("인터넷 없음") || msg.contains("오프라인") -> Detail(
                headline = "오프라인 · 큐에 보관",
                hint = "인터넷이 붙으면 순서대로 다시 보냅니다. $SAME_WIFI_HINT",
                code = "NET",
            )
            // A "전송 제한" message without an HTTP number still gets code "429".
            msg.contains("전송 제한") -> Detail(
                headline = "전송 대기",
                hint = "잠시 뒤 자동으로 다시 보냅니다.",
                code = "429",
            )
            else -> Detail(
                headline = msg.take(40),
                hint = "릴레이가 이 요청을 처리하지 못했습니다.",
                code = "OTHER",
            )
        }
    }

    /** 마지막 오류 한 줄(뜻풀이 제목 + 원문). */
    fun line(raw: String): String {
        val d = detail(raw)
        // Appends the untrimmed raw text, while the headline comes from the trimmed copy.
        return "마지막 오류 · ${d.headline} · $raw"
    }

    private fun String.containsAny(vararg needles: String): Boolean =
        needles.any { contains(it, ignoreCase = true) }
}
