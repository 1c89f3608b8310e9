package com.belretra.pulsar.constitution

/** 전선 바이트 관찰 결과. */
data class WireFacts(
    val present: Boolean,
    val magic: String,          // 첫 5바이트가 모두 인쇄 가능한 ASCII면 그 문자열, 아니면 ""
    val version: Int,           // 6번째 바이트 (없으면 0)
    val codeLengthField: Int,   // 새 형식이면 7번째 바이트, 옛 형식이면 프레임에 실린 코드 길이
    val sealedBodyBytes: Int,   // 헤더 뒤 본문 길이 (>0 이면 본문 존재)
    val codeInClear: Boolean,   // 코드 평문이 전선에 그대로 등장하는가
    val legacyCodeInFrame: Boolean, // 옛 형식 — 코드가 프레임에 실려 있음
    val frameBytes: Int
) {
    /**
     * Sealed only when a frame exists and bytes follow the header, so a header-only frame counts
     * as unsealed.
     */
    val sealed: Boolean get() = present && sealedBodyBytes > 0

    val summary: String
        get() = if (!present) "전선 바이트 없음" else buildString {
            // Blank magic shows as "?", e.g. a 40-byte new-format frame reads "PMSG2·40B · 봉인
            // 21B".
            append(magic.ifBlank { "?" }).append("·").append(frameBytes).append("B")
            append(" · 봉인 ").append(if (sealed) "${sealedBodyBytes}B" else "없음")
            if (legacyCodeInFrame) append(" · 옛 형식(코드 실림)")
            if (codeInClear) append(" · ⚠ 코드 평문")
        }
}
