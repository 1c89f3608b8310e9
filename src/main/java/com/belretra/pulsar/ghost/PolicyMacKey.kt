package com.belretra.pulsar.ghost

/**
 * 정책 MAC 의 **서명 경계**. 호출부가 구체 구현(키의 출처)을 모르게 한다.
 */
interface PolicyMacKey {
    /** [data]의 MAC. null = 서명 불능 — 호출측은 fail-closed. */
    fun mac(data: ByteArray): ByteArray?

    /** 이 MAC 키의 식별자. */
    val keyId: String
}
