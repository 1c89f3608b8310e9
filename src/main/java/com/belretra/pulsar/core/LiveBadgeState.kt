/*
 * Badge snapshot: sequence, enclave label, rolling code, signed and rejected counts, status code
 * and log.
 */
package com.belretra.pulsar.core

data class LiveBadgeState(
    val seq: Int = 0, val enclave: String = "TEE",
    val rollingCode: String = "", val signed: Int = 0, val rejects: Int = 0,
    val code: String = "READY", val log: String = "프레임마다 하드웨어 키로 짧은 수명의 서명 배지를 붙입니다."
)
