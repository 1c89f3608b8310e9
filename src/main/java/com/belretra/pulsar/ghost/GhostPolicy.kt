package com.belretra.pulsar.ghost

/**
 * 하나의 Ghost 대화가 적용할 **정책 번들**.
 *
 * 불변 data class 이며, 토글은 새 인스턴스를 반환한다 — 코루틴 경계를 넘어도 안전하고
 * "지금 적용 중인 정책"을 하나의 진실로 다룰 수 있다.
 *
 * @property version 정책 스키마 버전.
 * @property profile 보안 프로필.
 * @property transport 이 대화가 거칠 전송([TransportMode]).
 * @property retention 메시지 보존 모드([RetentionMode]).
 * @property requireMutualIdentityVerification 서로 식별키를 검증해야만 Ghost 를 쓸 수 있는지.
 * @property hideNotificationContent 알림 미리보기를 숨길지.
 * @property minimizeMetadata 메타데이터 최소화 — 페이로드 패딩/송신 지터를 켤지.
 * @property restrictScreenCapture 캡처·녹화 제한.
 */
data class GhostPolicy(
    val version: Int = VERSION,
    val profile: SecurityProfile = SecurityProfile.STANDARD,
    val transport: TransportMode = TransportMode.AUTO,
    val retention: RetentionMode = RetentionMode.NORMAL,
    val requireMutualIdentityVerification: Boolean = false,
    val hideNotificationContent: Boolean = false,
    val minimizeMetadata: Boolean = false,
    val restrictScreenCapture: Boolean = false,
) {
    /**
     * With minimizeMetadata on, padBlock is 256 and jitterFloorMillis is 1500; with it off, both
     * are 0. DIRECT and OFFLINE_QUEUE both count as localOnly and both queue while unlinked.
     * toggleLocalOnly(false) always sets AUTO, not the previous transport.
     */
    companion object {
        /** 현재 스키마 버전. */
        const val VERSION = 1

        /** E2EE 는 어떤 모드에서도 끌 수 없다 —고정 진실(상수). */
        const val E2EE_ALWAYS_ON = true

        /** 최소화 ON 일 때 적용하는 페이로드 패딩 블록 크기(bytes). */
        const val METADATA_PAD_BLOCK = 256

        /** 최소화 ON 일 때 송신 시각 지터 하한(밀리초). */
        const val METADATA_JITTER_FLOOR_MILLIS = 1500L

        /** 기본 정책 — 메타데이터 최소화는 끄고, 전송은 자동. */
        val DEFAULT = GhostPolicy()
    }

    /** E2EE 상시 ON. */
    val e2ee: Boolean get() = E2EE_ALWAYS_ON

    /** 최소화 ON 일 때의 페이로드 패딩 블록 크기(0 = 패딩 없음). */
    val padBlock: Int get() = if (minimizeMetadata) METADATA_PAD_BLOCK else 0

    /** 최소화 ON 일 때의 송신 지터 하한(밀리초). */
    val jitterFloorMillis: Long get() = if (minimizeMetadata) METADATA_JITTER_FLOOR_MILLIS else 0L

    /** 이 모드에서 인터넷 전송 허용. */
    val internetAllowed: Boolean get() = transport == TransportMode.INTERNET || transport == TransportMode.AUTO

    /** 이 모드에서 근거리 직접 링크만 허용(미링크 시 큐). */
    val localOnly: Boolean get() = transport == TransportMode.DIRECT || transport == TransportMode.OFFLINE_QUEUE

    /** 이 모드에서 미링크 시 큐잉을 허용. */
    val queuesWhenUnlinked: Boolean get() = transport == TransportMode.OFFLINE_QUEUE || transport == TransportMode.DIRECT

    /** 보존 모드의 기본 소각 시간(초). */
    val defaultBurnSeconds: Int get() = retention.defaultBurnSeconds

    /** 세션 종료 시 메시지 자동 폭파? */
    val wipesOnExit: Boolean get() = retention == RetentionMode.EXPIRE_ON_SESSION_END

    /** 전송 모드만 바꾼 새 정책. */
    fun withTransport(mode: TransportMode): GhostPolicy = copy(transport = mode)

    /** "로컬 전용"(오프라인 큐)과 자동 전송 사이를 토글. */
    fun toggleLocalOnly(localOnly: Boolean): GhostPolicy =
        copy(transport = if (localOnly) TransportMode.OFFLINE_QUEUE else TransportMode.AUTO)
}
