package com.belretra.pulsar.crypto

/** OTP 봉인 결과 — padId로 패드를 찾아 복호. */
data class OtpSealed(
    val padId: String,
    val cipher: ByteArray,
    val length: Int
)
