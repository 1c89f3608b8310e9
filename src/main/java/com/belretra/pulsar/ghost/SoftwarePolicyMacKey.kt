package com.belretra.pulsar.ghost

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Software-backed HMAC-SHA256 policy key. The secret lives in normal memory and is not
 * hardware protected. [mac] returns null if the MAC cannot be computed.
 */
class SoftwarePolicyMacKey(
    private val secret: ByteArray,
    override val keyId: String = "sw-test",
) : PolicyMacKey {
    /**
     * Any exception from lookup, key setup or hashing becomes null.
     */
    override fun mac(data: ByteArray): ByteArray? = runCatching {
        // Fresh Mac per call; concurrent calls share no state.
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(secret, "HmacSHA256"))
            doFinal(data)
        }
    }.getOrNull()
}
