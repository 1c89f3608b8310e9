package com.belretra.pulsar.crypto

/** 일회용 패드 블록 — 한 번 복호하면 바이트를 0으로 소각 */
data class OneTimePadBlock(
    val id: String,
    val bytes: ByteArray,
    var used: Boolean = false,
    var consumed: Boolean = false
) { val size: Int get() = bytes.size }
