package com.belretra.pulsar.core

/** 방 격리 점검 상태. */
data class RoomIsolationState(
    val rooms: List<RoomKeyState> = emptyList(),
    val breached: String = "",
    val checks: Int = 0,
    val passes: Int = 0,
    val log: String = "방마다 키를 따로 유도합니다.",
)
