/*
 * Three video masking choices, each pairing a display title with a detail line.
 */
package com.belretra.pulsar.core

enum class VideoPrivacyMask(val title: String, val detail: String) {
    RAW("원본", "실제 얼굴·배경 그대로 전송 (신뢰 확인 후)"),
    BACKGROUND_ERASE("배경 완전 소거", "방 구조·조명 제거 · 인물 실루엣만"),
    AVATAR("아바타 마스크", "생성 아바타만 전송 · 얼굴/배경 미노출"),
}
