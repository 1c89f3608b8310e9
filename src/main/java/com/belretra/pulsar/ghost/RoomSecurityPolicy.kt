package com.belretra.pulsar.ghost

/**
 * 방 유형 메뉴에 보이는 다섯 가지 명명된 프리셋.
 *
 * 각 항목은 [toPolicy] 로 [GhostPolicy] 플래그 조합이 되고, [fromPolicy] 로
 * 정책에서 다시 메뉴 항목을 고른다.
 */
enum class RoomSecurityPolicy(
    val title: String,
    val badge: String,
    /** 목록에서 한 줄로 보여주는 요약. */
    val summary: String,
    /** 이어서 보여주는 설명 문단. */
    val detail: String,
) {
    STANDARD(
        title = "Standard",
        badge = "🛡️ Standard",
        summary = "기본 E2EE · 일반 알림 · 자동 경로",
        detail = "가장 가볍고 빠른 기본값입니다. 암호는 그대로이고, 알림과 전송 경로도 앱 기본 설정을 씁니다.",
    ),
    PRIVATE(
        title = "Private",
        badge = "🙈 Private",
        summary = "메타데이터 최소화 · 알림에 발신자·내용 숨김",
        detail = "암호는 그대로인데 겉으로 드러나는 것만 줄입니다. 알림에 발신자와 내용을 쓰지 않고, 암호문을 256바이트 블록으로 패딩하며, 발사 시각을 최소 1.5초 흔들어 상관분석을 흐립니다.",
    ),
    GHOST(
        title = "Ghost",
        badge = "👻 Ghost",
        summary = "임시 세션 · 읽고 나면 자동 소각",
        detail = "흔적을 남기지 않는 임시 세션입니다. 메시지는 기본 10초 뒤 사라지고(직접 바꿀 수 있음), 화면 캡처가 차단되며, 방에서 나가면 임시 메시지가 RAM 에서 지워집니다.",
    ),
    OFFLINE(
        title = "Offline",
        badge = "📡 Offline",
        summary = "인터넷·릴레이 차단 · 근거리 직통만",
        detail = "이 방의 메시지는 인터넷으로 나가지 않습니다. BLE·Wi-Fi Direct 근거리 직통으로만 전달되고, 상대가 근처에 없으면 몰래 인터넷으로 보내지 않고 큐에서 기다립니다. 릴레이 구독에서도 이 방의 토픽을 뺍니다.",
    ),
    HIGH_ASSURANCE(
        title = "High Assurance",
        badge = "🔐 High Assurance",
        summary = "상호 신원 확인 필수 · 미검증/키 변경 시 잠금",
        detail = "상대 공개키 지문을 서로 확인해야 보낼 수 있습니다. 지문이 바뀌었거나 확인 전이면 전송이 잠기고 경고합니다. 화면 캡처도 차단합니다.",
    );

    /**
     * 이 메뉴 항목이 가리키는 정책 플래그 조합. 지정하지 않은 값은 [GhostPolicy] 의
     * 기본값을 따른다.
     */
    fun toPolicy(): GhostPolicy = when (this) {
        STANDARD -> GhostPolicy(
            profile = SecurityProfile.STANDARD,
            transport = TransportMode.AUTO,
        )
        PRIVATE -> GhostPolicy(
            profile = SecurityProfile.PRIVATE,
            transport = TransportMode.AUTO,
            hideNotificationContent = true,
            minimizeMetadata = true,
        )
        // Retention ends with the session, which clears ephemeral messages from RAM when the room
        // stops.
        GHOST -> GhostPolicy(
            profile = SecurityProfile.GHOST,
            transport = TransportMode.AUTO,
            retention = RetentionMode.EXPIRE_ON_SESSION_END,
            hideNotificationContent = true,
            restrictScreenCapture = true,
        )
        // Keeps the STANDARD profile and changes only transport; fromPolicy picks OFFLINE only
        // through localOnly, which OFFLINE_QUEUE makes true.
        OFFLINE -> GhostPolicy(
            profile = SecurityProfile.STANDARD,
            transport = TransportMode.OFFLINE_QUEUE,
            retention = RetentionMode.NORMAL,
        )
        // Only preset here that requires mutual identity verification.
        HIGH_ASSURANCE -> GhostPolicy(
            profile = SecurityProfile.HIGH_ASSURANCE,
            transport = TransportMode.AUTO,
            retention = RetentionMode.NORMAL,
            requireMutualIdentityVerification = true,
            hideNotificationContent = true,
            restrictScreenCapture = true,
        )
    }

    companion object {
        /**
         * 정책에서 메뉴 항목을 도출한다. 프로필이 High Assurance/Ghost/Private 이면 그 항목,
         * 아니면 [GhostPolicy.localOnly] 일 때 [OFFLINE], 그 밖에는 [STANDARD].
         */
        fun fromPolicy(policy: GhostPolicy): RoomSecurityPolicy = when {
            policy.profile == SecurityProfile.HIGH_ASSURANCE -> HIGH_ASSURANCE
            policy.profile == SecurityProfile.GHOST -> GHOST
            policy.profile == SecurityProfile.PRIVATE -> PRIVATE
            // A PRIVATE, GHOST or HIGH_ASSURANCE policy may also be localOnly, so testing it before
            // the profile would show them as OFFLINE.
            policy.localOnly -> OFFLINE
            else -> STANDARD
        }
    }
}
