package com.belretra.pulsar.core

/**
 * State of the live E2E session as shown to the user.
 */
data class SessionInfo(
    val algorithm: String = "AES-256-GCM · 초대 코드(PSK) 파생 메시지 키",
    val ratchetLabel: String = "메시지 키 사다리 (DH/ML-KEM 미연결)",
    val ratchetMessages: Int = 0,
    val fingerprint: String = "—",
    val pqcActive: Boolean = false,
    val pqcSelfTest: Boolean = false,
    val layer: String = "PSK(AES-256-GCM) · 메시지별 키 · Ed25519 발신자 서명",
    val lastHandshakeMillis: Long = 0L,
    /** Fingerprint of this phone's place key. */
    val placeKeyFingerprint: String = "—",
    /** Whether the place binding applies to this chat. */
    val placeBound: Boolean = false
)
