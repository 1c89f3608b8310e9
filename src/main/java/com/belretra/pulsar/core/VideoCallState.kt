/*
 * Holds one immutable snapshot of a video call for display: call flags, peer and target identity,
 * phase and path strings, traffic counters, failure text, the latest remote frame and nested media
 * and pipeline state. Two getters turn the phase and path strings into fixed display text, and a
 * new snapshot comes from copy().
 */
package com.belretra.pulsar.core

import android.graphics.Bitmap

/**
 * Every field has a default, so VideoCallState() is the idle state. Because this is a data class,
 * equality compares all fields, including the remoteFrame bitmap reference.
 */
data class VideoCallState(
    val active: Boolean = false,
    val peer: String = "—",
    val phase: String = "IDLE",
    val startedAtMillis: Long = 0L,
    val elapsedSeconds: Long = 0L,
    val dtlsFingerprint: String = "—",
    val sdpLog: List<String> = emptyList(),
    val muted: Boolean = false,
    val cameraOn: Boolean = true,
    val voiceMask: com.belretra.pulsar.core.VoiceMask = VoiceMask.OFF,
    val privacyMask: VideoPrivacyMask = VideoPrivacyMask.RAW,
    val mosaic: Boolean = false,
    val rttMillis: Int = 0,
    val jitterMillis: Int = 0,
    val bitrateKbps: Int = 0,
    val media: MediaProfile = MediaProfile(),
    val targetRoomId: String = "",
    val targetLabel: String = "내 코드",
    val targetCode: String = "",
    val incoming: Boolean = false,
    val incomingFrom: String = "",
    val peerAnswered: Boolean = false,
    val framesSent: Int = 0,
    val framesReceived: Int = 0,
    val audioSent: Int = 0,
    val audioReceived: Int = 0,
    val micBlocked: Boolean = false,
    val remoteFrame: Bitmap? = null,
    val remoteFrameAtMillis: Long = 0L,
    val callPhase: String = "IDLE",
    val path: String = "NONE",
    val pathBadge: String = "경로 없음",
    val pathDetail: String = "아직 연결되지 않음",
    val failureCode: String = "",
    val failureLabel: String = "",
    val failureHint: String = "",
    val localEndpoint: String = "",
    val remoteEndpoint: String = "",
    val directAudioFrames: Int = 0,
    val directVideoFrames: Int = 0,
    val directRttMillis: Int = 0,
    val recoveryCount: Int = 0,
    val speakerOn: Boolean = true,
    val pipeline: MediaPipelineState = MediaPipelineState()
) {
    // Reads only phase, not callPhase, and is recomputed on each access. Any unmatched value,
    // including the default "IDLE", falls through to the waiting text.
    val statusLabel: String
        get() = when (phase) {
            "RINGING" -> "상대 응답 대기 · 같은 코드 기기"
            "ANSWERED" -> "상대 응답 · 미디어 검증 대기"
            "CONNECTED" -> "연결됨 · 기기 직통 · 코드 열쇠"
            "ENDED" -> "종료 · 열쇠 소거"
            else -> "대기 · 아직 연결 안 됨"
        }

    // The default path "NONE" matches no branch, so it shows the waiting headline.
    val pathHeadline: String
        get() = when (path) {
            "DIRECT" -> "⚡ P2P 직통 (무제한)"
            "RECOVERING" -> "📶 회선 복구 중"
            "RELAY" -> "🌐 릴레이 폴백 (단기 통화)"
            "OFFLINE" -> "📡 근거리 오프라인"
            "CHECKING" -> "경로 확인 중"
            else -> "연결 대기"
        }
}
