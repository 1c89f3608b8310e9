package com.belretra.pulsar.core

import com.belretra.pulsar.net.RelayStatusLabel

/**
 * 전역 릴레이의 관측 상태(연결·전송 카운터·스텔스 엔진·스트림 상태)와
 * 이를 바탕으로 UI에 보여줄 문구.
 */
data class GlobalRelayState(
    val online: Boolean = false,
    val active: Boolean = false,
    val topicCount: Int = 0,
    val sent: Int = 0,
    val received: Int = 0,
    val dropped: Int = 0,
    val lastError: String = "",
    val lastEventAtMillis: Long = 0L,
    // ── 스텔스 엔진 관측 ──
    val coverSent: Int = 0,
    val coverSkipped: Int = 0,
    val preempts: Int = 0,
    val sharesSent: Int = 0,
    val sharesJoined: Int = 0,
    val epoch: Long = 0L,
    val sharding: Boolean = false,
    val torActive: Boolean = false,
    val torPort: Int = 0,
    /** 현재 클리어넷 vs Tor 라우트 상태. */
    val torDetail: String = "직통",
    val chaffReceived: Int = 0,
    // ── 스트림 관측 ──
    val streamReady: Boolean = false,
    val streamError: String = "",
    val streamPaused: Boolean = false,
    val retryInSeconds: Int = 0,
    // ── 진단 ──
    val relayBaseUrl: String = "",
) {
    /**
     * 서버 도달·스트림 수신·일시정지·백오프를 합친 한 줄 상태 문구.
     */
    val statusHeadline: String
        get() = RelayStatusLabel.headline(online, streamReady, streamPaused, retryInSeconds)
    val banner: String
        get() = when {
            // Branch order sets the priority. A paused stream hides the rate-limit countdown, and
            // a countdown hides the connected state even while the relay is active.
            streamPaused -> "🌐 릴레이 · 수신 서비스가 이어받는 중"
            retryInSeconds > 0 -> "⚠️ 전송 제한(429) · ${retryInSeconds}초 후 자동 복구"
            active && streamReady -> "🌐 글로벌 E2EE 릴레이 연결됨 (전 세계 통신 가능)"
            // A blank streamError adds no suffix, so the line then ends at "구독 대기".
            active && !streamReady -> "⚠️ 릴레이 구독 대기" + if (streamError.isBlank()) "" else " · $streamError"
            online -> "🌐 인터넷 확인 중 · 릴레이 준비"
            else -> "📴 오프라인 · 근거리 기기끼리만 (수십 m)"
        }

    /** "엔진" 행에 표시할 한 줄 요약(에포크/샤딩/커버/선점). */
    val engineLine: String
        get() = buildString {
            // Only the last three digits of the epoch are shown, so epoch 123456 displays as "에포크
            // 456".
            append("에포크 ").append(epoch % 1000).append(" · ")
            append(if (sharding) "XOR 2분산" else "단일 토픽")
            // Zero counters are left out rather than shown as 0.
            if (coverSent > 0) append(" · 커버 ").append(coverSent)
            if (preempts > 0) append(" · 선점 ").append(preempts)
        }

    /** Tor 우회가 켜져 있을 때의 배지 문구(꺼져 있으면 빈 문자열). */
    val torBadge: String
        get() = if (torActive) "🧅 Tor 익명 우회 중 · 127.0.0.1:$torPort" else ""
}
