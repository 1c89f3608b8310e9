/*
 * Defines four security profiles ordered by rank, each carrying its own menu text.
 * RoomSecurityPolicy.toPolicy sets one profile per preset, and fromPolicy maps a profile back to
 * its menu item before it checks localOnly.
 */
package com.belretra.pulsar.ghost

/**
 * 보안 프로필. [rank] 가 클수록 더 강한 프로필이다.
 */
enum class SecurityProfile(
    val rank: Int,
    val title: String,
    val badge: String,
    /** 접은 상태/목록의 짧은 한 줄 요약. */
    val summary: String,
    /** 펼쳤을 때 이어지는 설명 문단. */
    val detail: String,
) {
    /**
     * Rank 0, the lowest; the OFFLINE room preset also uses this profile.
     */
    STANDARD(
        rank = 0,
        title = "Standard",
        badge = "🛡️ Standard",
        summary = "기본 E2EE · 일반 알림",
        detail = "가장 가볍고 빠른 기본값입니다. 암호는 그대로이고 알림·화면·보관도 앱 기본 설정을 씁니다.",
    ),
    PRIVATE(
        rank = 1,
        title = "Private",
        badge = "🙈 Private",
        summary = "메타데이터 최소화 · 알림에 발신자·내용 숨김",
        detail = "겉으로 드러나는 것만 줄입니다. 알림에 발신자와 내용을 쓰지 않고, 암호문을 256바이트 블록으로 패딩하며, 발사 시각을 최소 1.5초 흔들어 상관분석을 흐립니다.",
    ),
    GHOST(
        rank = 2,
        title = "Ghost",
        badge = "👻 Ghost",
        summary = "임시 세션 · 읽고 나면 자동 소각",
        detail = "흔적을 남기지 않는 임시 세션입니다. 메시지는 기본 10초 뒤 사라지고(직접 바꿀 수 있음), 화면 캡처가 차단되며, 방에서 나가면 임시 메시지가 RAM 에서 지워집니다.",
    ),
    /**
     * Highest rank, 3; fromPolicy tests for this profile first.
     */
    HIGH_ASSURANCE(
        rank = 3,
        title = "High Assurance",
        badge = "🔐 High Assurance",
        summary = "상호 신원 확인 필수 · 미검증/키 변경 시 잠금",
        detail = "상대 공개키 지문을 서로 확인해야 보낼 수 있습니다. 지문이 바뀌었거나 확인 전이면 전송이 잠기고 경고합니다. 화면 캡처도 차단합니다.",
    ),
}
