package com.belretra.pulsar.ghost

/**
 * 방의 전송 허용 범위: 근거리 메시만(MESH) 또는 릴레이·인터넷까지 모든 경로(ALL).
 * [allowsRemote] 는 원격(인터넷 릴레이) 전달을 허용하는지.
 */
enum class TransportPolicy(val title: String, val allowsRemote: Boolean) {
    MESH("메시 전용", false),
    ALL("모든 경로", true),
}
