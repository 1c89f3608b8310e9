package com.belretra.pulsar.core

/** 방 하나의 키 상태. */
data class RoomKeyState(
    val id: String,
    val name: String,
    val fingerprint: String,
    val alive: Boolean = true,
)
