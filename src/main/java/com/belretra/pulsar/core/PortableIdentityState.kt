package com.belretra.pulsar.core

/**
 * Portable Identity "신원 카드" 화면용 불변 상태. 카드와 발급 시각, 그리고
 * 생성/검증/거부 카운터와 마지막 판정 문구를 담는다.
 */
data class PortableIdentityState(
    /** 카드(문자열). 비면 아직 신원 미발급. */
    val card: String = "",
    /** 기기 식별자 표시. */
    val deviceId: String = "",
    /** 카드 지문. */
    val fingerprint: String = "",
    /** 카드 발급 시각(epoch ms, 표시용). */
    val issuedAtMillis: Long = 0L,
    /** 생성한 카드 수. */
    val exports: Int = 0,
    /** 유효 판정 수. */
    val verifies: Int = 0,
    /** 거부 판정 수. */
    val rejects: Int = 0,
    /** 마지막 판정 한 줄. 초기값=온보딩 문구. */
    val lastResult: String = "신원 카드 미발급 · 서버 없이 내 키로 서명합니다",
)
