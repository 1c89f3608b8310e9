package com.belretra.pulsar.core

/**
 * 전화번호부의 전화번호 한 줄. 이름·번호·타입(휴대전화/집/회사 등).
 * [ContactFormat]으로 번호 가독 포맷.
 */
data class PhoneContact(
    /** 연락처 이름. */
    val name: String,
    /** 기기에 적힌 번호 원문 — 그대로 보존. */
    val number: String,
    /** 번호 타입 텍스트 ("휴대전화"/"집"/"회사"). */
    val label: String = "",
) {
    /** 화면 표시 이름 — 빈 이름이면 번호 포맷으로 대체. */
    val display: String
        get() = name.trim().ifBlank { ContactFormat.pretty(number) }
}
