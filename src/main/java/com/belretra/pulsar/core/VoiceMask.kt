/*
 * Four voice masking choices, each with a title, a detail line and a separate log label.
 */
package com.belretra.pulsar.core

enum class VoiceMask(val title: String, val detail: String, val logLabel: String) {
    OFF("원본", "변조 없음", "OFF"),
    LOW("저음", "피치 −28% · 성문 은닉", "저음(+성문은닉)"),
    HIGH("하이피치", "피치 +38% · 포먼트 상향", "하이피치"),
    ROBOT("로봇", "82 Hz 링 변조 · 대역 제한", "로봇"),
}
