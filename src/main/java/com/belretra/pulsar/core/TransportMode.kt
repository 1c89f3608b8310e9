package com.belretra.pulsar.core

/**
 * 전송 모드 모델: 각 모드의 제목, 세부 설명, 배지.
 */
enum class TransportMode(val title: String, val detail: String, val badge: String) {
    /**
     * Declaration order sets the ordinals and the order of entries().
     */
    AUTO("자동 감지", "연결 상태에 따라 자동 전환", "AUTO"),
    P2P_HD("P2P E2EE HD", "1080p 60fps · Opus 48kHz · 4.5Mbps", "HD"),
    TOR_ADAPTIVE("Tor 적응형", "480p 30fps · 저대역 Opus", "TOR"),
    NTN_CODEBOOK("NTN 코드북", "64B · 2바이트 코드 · 오디오 위장", "NTN"),
    OFFLINE_MESH("오프라인 메시", "BLE / Wi-Fi Direct / LoRa", "MESH")
}
