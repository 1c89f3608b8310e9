package com.belretra.pulsar.ghost

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import com.belretra.pulsar.core.KeyRing
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import kotlin.text.Charsets

/**
 * 정책 MAC — Android Keystore 안의 HMAC-SHA256 키로 서명한다. 키는 Keystore 밖으로 추출되지 않고
 * 설치(기기)마다 고정이다. 키를 쓸 수 없으면 [mac]은 null 을 돌려준다(fail-closed).
 */
class KeystorePolicyMac : PolicyMacKey {

    /**
     * Set true as soon as a key is loaded or created, then overwritten by selfTest. Volatile so
     * other threads see the latest value.
     */
    @Volatile var available: Boolean = false
        private set

    private val alias = "pulsar_policy_mac_v6"

    /**
     * Computed once on first read. If read before the key exists, it stays DEFAULT_KEY_ID for this
     * instance.
     */
    override val keyId: String by lazy { computeKeyId() }

    private val keys = KeyRing { loadOrCreateKey() }

    override fun mac(data: ByteArray): ByteArray? = try {
        val key = secretKey() ?: return null
        val mac = Mac.getInstance(MAC_ALGO)
        mac.init(key)
        mac.doFinal(data)
    } catch (t: Throwable) {
        // 연산 실패는 서명 불능이다 — null 로 fail-closed.
        Log.w(TAG, "정책 서명 실패 — fail-closed", t)
        null
    }

    /**
     * 같은 입력의 MAC 을 두 번 계산해 일치하고 비어 있지 않으면 [available]을 true 로 둔다.
     * 예외나 서명 불능이면 false.
     */
    fun selfTest(): Boolean = try {
        val probe = "PULSAR/v6/policy-mac-selftest".toByteArray(Charsets.UTF_8)
        val s1 = mac(probe) ?: run { available = false; return false }
        val s2 = mac(probe) ?: run { available = false; return false }
        // HMAC is deterministic, so two differing or empty outputs mean the key cannot be relied
        // on.
        available = s1.contentEquals(s2) && s1.isNotEmpty()
        available
    } catch (_: Throwable) { false }

    /**
     * Any load or creation failure becomes null, so mac returns null instead of throwing.
     */
    private fun secretKey(): SecretKey? = try { keys.get() } catch (_: Throwable) { null }

    private fun loadOrCreateKey(): SecretKey {
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (ks.getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.let {
            available = true
            return it.secretKey
        }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, KEYSTORE)
        gen.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setKeySize(256)
                .build(),
        )
        val key = gen.generateKey()
        available = true
        return key
    }

    private fun computeKeyId(): String = try {
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        val cert = ks.getCertificate(alias)
        // Any alias without a certificate yields DEFAULT_KEY_ID.
        if (cert == null) {
            DEFAULT_KEY_ID
        } else {
            // For example, digest bytes 1f 00 ab 3c … give "1f00ab3c".
            val digest = MessageDigest.getInstance("SHA-256").digest(cert.encoded)
            // 16진 8글자 — 인증서 SHA-256 다이제스트의 앞 4바이트.
            digest.take(4).joinToString("") { "%02x".format(it) }
        }
    } catch (_: Throwable) { DEFAULT_KEY_ID }

    private companion object {
        const val TAG = "KeystorePolicyMac"
        const val KEYSTORE = "AndroidKeyStore"
        const val MAC_ALGO = "HmacSHA256"
        const val DEFAULT_KEY_ID = "keystore"
    }
}
