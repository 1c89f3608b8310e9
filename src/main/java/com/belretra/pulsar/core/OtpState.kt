package com.belretra.pulsar.core

/**
 * 정보이론적 보안(OTP) 상태.
 */
data class OtpState(
    val pads: Int = 0,
    val bytesAvailable: Int = 0,
    val sealed: Int = 0,
    val opened: Int = 0,
    val perfectSecrecy: Boolean = true,
    val lastResult: String = "패드 없음"
)
