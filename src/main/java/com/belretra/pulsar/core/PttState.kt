package com.belretra.pulsar.core

// ─────────────────────────────────────────────────────────────────────────────
// Immutable UI state.
// ─────────────────────────────────────────────────────────────────────────────
data class PttState(
    val talking: Boolean = false,
    val mode: LinkMode = LinkMode.WIFI_DIRECT,
    val autoFallback: Boolean = true,
    val distanceMeters: Int = 5,
    val level: Float = 0f,
    val subtitles: List<String> = emptyList(),
    val sttActive: Boolean = false,
    val voiceMask: VoiceMask = VoiceMask.OFF,
    val targetRoomId: String = "",
    val log: List<String> = emptyList(),
    val floorState: String = "IDLE",
    val floorNote: String = "대기",
    val floorPeer: String = "",
    val floorCollisions: Int = 0,
)
