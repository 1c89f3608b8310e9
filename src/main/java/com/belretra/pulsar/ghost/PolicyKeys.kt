package com.belretra.pulsar.ghost

import com.belretra.pulsar.crypto.Hkdf
import java.security.NoSuchAlgorithmException
import kotlin.jvm.Throws
import kotlin.text.Charsets

/**
 * 코드 채널 정책 MAC 키의 **파생 단일원.** 수신측이 받는 MAC 키는 오직 code 에서만 파생된다.
 */
object PolicyKeys {

    /**
     * code 로부터 MAC 키를 재도출한다. **결정적이어야 한다** — 서명과 검증이 같은 문자열을 받았을
     * 때 같은 키를 내지 않으면 인증이 아니라 무작위 거절이 된다.
     *
     * 정규화는 안에서 한다. 키 식별자는 정규화된 code 의 끝 6글자를 쓴다.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun forCode(code: String): PolicyMacKey {
        // Both the key and the id suffix come from the normalized form, so inputs that normalize
        // alike get the same key.
        val normalized = PolicyValidator.normalizeCode(code)
        val ikm = PolicySigner.sha256Hex("$IKM_DOMAIN|$normalized").toByteArray(Charsets.UTF_8)
        // Empty salt, fixed info and 32-byte length are part of the key. Changing any of them
        // makes existing MACs fail verification.
        val secret = Hkdf.derive(
            ikm,
            ByteArray(0),
            "PULSAR/v6/ghost-policy-code".toByteArray(Charsets.UTF_8),
            32,
        )
        // A normalized code shorter than 6 characters is used whole.
        return SoftwarePolicyMacKey(secret, "code:${normalized.takeLast(6)}")
    }

    // 키 재료 해시의 도메인 분리자.
    private const val IKM_DOMAIN = "PULSAR/v6/policy-key"
}
