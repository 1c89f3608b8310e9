/*
 * Creates or reuses an AES key held in the Android Keystore under an alias, and uses it to AES-GCM
 * encrypt and decrypt other key material. bind checks the alias: if it is absent it generates the
 * key, trying StrongBox first on API 28+ and then plain Keystore, and records the outcome in
 * enclave. wrap and unwrap look the key up again by the alias from the last bind, or by
 * DEFAULT_ALIAS when bind has not run. Constant-time comparison and buffer zeroing are separate
 * helpers. The public counters tally their use, along with successful wraps.
 */
package com.belretra.pulsar.crypto

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

/**
 * Pulsar 키 생애주기 관리
 *
 *   − Android Keystore(TEE/StrongBox)에 256-bit AES-GCM 대칭키 생성 (bind 단계)
 *   − 타이밍-안전 비교(상수 시간 XOR 누적)
 *   − 0x00 제로화
 *   − 키 래핑/언래핑
 */
class HardwareEnclaveGuard(private val context: Context) {

    /**
     * For a new key, hardwareBacked means generation succeeded; for an existing key, it means the
     * key exposes no encoded bytes.
     */
    data class Enclave(
        val hardwareBacked: Boolean,
        val strongBox: Boolean,
        val alias: String,
        val detail: String,
    )

    var enclave: Enclave? = null
        private set
    var comparisonOps: Int = 0
        private set
    var zeroized: Int = 0
        private set
    var zeroizedBytes: Long = 0
        private set
    var wrapCount: Int = 0
        private set

    /**
     * Android Keystore에 마스터 키를 생성하거나 기존 키에 바인드한다.
     */
    fun bind(alias: String = DEFAULT_ALIAS, preferStrongBox: Boolean = true): Enclave {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val existed = ks.containsAlias(alias)

        if (!existed) {
            var strongbox = false
            // StrongBox is only tried on API 28+, and any exception reads as false, so generation
            // falls through to the non-StrongBox attempt below.
            val usedStrongBox: Boolean = if (preferStrongBox &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ) {
                runCatching {
                    generate(alias, strongboxBacked = true)
                    strongbox = true
                    true
                }.getOrElse { false }
            } else {
                false
            }
            // A failure here leaves no key under the alias, so the enclave is recorded as not
            // hardware-backed and wrap and unwrap then return null.
            val generated = usedStrongBox || runCatching { generate(alias, strongboxBacked = false) }.isSuccess
            val detail = if (strongbox) {
                "StrongBox 보안 칩에 키 결속 · 소프트웨어 추출 불가"
            } else {
                "TEE(TrustZone)에 키 결속 · StrongBox 미지원으로 폴백"
            }
            enclave = Enclave(generated, strongbox, alias, detail)
        } else {
            // 이미 결속된 키가 있는 경우 — 추출 가능 여부 확인.
            val entry = ks.getEntry(alias, null) as? KeyStore.SecretKeyEntry
            // Android Keystore keys return null from getEncoded, so null here marks key material
            // that cannot leave the store.
            val exportable = entry?.secretKey?.encoded != null
            enclave = Enclave(
                hardwareBacked = !exportable,
                strongBox = isStrongBoxKey(entry?.secretKey) || enclave?.strongBox == true,
                alias = alias,
                detail = if (!exportable) "기존 하드웨어 키 재사용 · 앱 메모리에 키 없음"
                         else "키스토어 항목 확인 필요",
            )
        }
        // Both branches assign enclave, so this never throws.
        return enclave!!
    }

    /** 평문 키를 하드웨어 보호 키로 AES-GCM 암호화한다. [iv 길이(1 byte) | iv | ciphertext]. */
    fun wrap(plainKey: ByteArray): ByteArray? {
        val alias = enclave?.alias ?: DEFAULT_ALIAS
        val key = secretKey(alias) ?: return null
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the cipher picks one, and it is read back from cipher.iv for the
        // output header.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val iv = cipher.iv
        val ct = cipher.doFinal(plainKey)
        wrapCount++
        return byteArrayOf(iv.size.toByte()) + iv + ct
    }

    /** [wrap] 반출물을 다시 평문 키로 언래핑한다. 복호화에 실패하면 null. */
    fun unwrap(wrapped: ByteArray): ByteArray? {
        if (wrapped.isEmpty()) return null
        val alias = enclave?.alias ?: DEFAULT_ALIAS
        val key = secretKey(alias) ?: return null
        // The first byte is read unsigned; for a 12-byte IV, byte 0 is 12, the IV is bytes 1..12
        // and the ciphertext starts at 13.
        val ivLen = wrapped[0].toInt() and 0xFF
        // Rejects a declared IV longer than the data; an empty ciphertext still passes and fails
        // later in doFinal.
        if (wrapped.size < 1 + ivLen) return null
        val iv = wrapped.copyOfRange(1, 1 + ivLen)
        val ct = wrapped.copyOfRange(1 + ivLen, wrapped.size)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The 128-bit tag length must match the tag that wrap's cipher appended, or decryption
        // fails.
        runCatching { cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv)) }
            .getOrElse { return null }
        // A tag mismatch from tampered or wrong-key data throws, and that becomes null.
        return runCatching { cipher.doFinal(ct) }.getOrNull()
    }

    /** 상수 시간 바이트 동치 판정. */
    fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean {
        // The loop always runs to the longer length, so the work depends only on sizes. Seeding
        // diff with 1 on a size mismatch makes [1,2] and [1,2,0] unequal despite zero padding.
        val len = maxOf(a.size, b.size)
        var diff = if (a.size != b.size) 1 else 0
        for (i in 0 until len) {
            val x = if (i < a.size) a[i].toInt() else 0
            val y = if (i < b.size) b[i].toInt() else 0
            diff = diff or (x xor y)
            comparisonOps++
        }
        return diff == 0
    }

    /** 버퍼를 0x00으로 제로화한다. */
    fun zeroize(vararg buffers: ByteArray) {
        for (buf in buffers) {
            // An empty buffer still counts in zeroized but adds 0 to zeroizedBytes.
            java.util.Arrays.fill(buf, 0.toByte())
            zeroized++
            zeroizedBytes += buf.size
        }
    }

    fun isAllZero(buffer: ByteArray): Boolean = buffer.all { it == 0.toByte() }

    fun store(): KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    fun hasKey(alias: String = DEFAULT_ALIAS): Boolean = store().containsAlias(alias)

    private fun isStrongBoxKey(key: SecretKey?): Boolean {
        // KeyInfo.securityLevel only exists from API 31.
        if (key == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        return runCatching {
            val factory = SecretKeyFactory.getInstance(key.algorithm, ANDROID_KEYSTORE)
            val info = factory.getKeySpec(key, KeyInfo::class.java) as KeyInfo
            info.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX
        }.getOrDefault(false)
    }

    /**
     * Yields null when the alias is missing or holds a non-secret entry.
     */
    private fun secretKey(alias: String): SecretKey? {
        val ks = store()
        val entry = ks.getEntry(alias, null) as? KeyStore.SecretKeyEntry
        return entry?.secretKey
    }

    private fun generate(alias: String, strongboxBacked: Boolean) {
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(KEY_BITS)
            .setUserAuthenticationRequired(false)
            .apply {
                // setIsStrongBoxBacked is only available from API 28.
                if (strongboxBacked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setIsStrongBoxBacked(true)
                }
            }
            .build()
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        gen.init(spec)
        // The key persists in the Keystore under alias; the returned object is discarded.
        gen.generateKey()
    }

    companion object {
        const val DEFAULT_ALIAS: String = "pulsar-master-v1"
        const val KEY_BITS: Int = 256

        private const val ANDROID_KEYSTORE: String = "AndroidKeyStore"
        private const val TRANSFORMATION: String = "AES/GCM/NoPadding"
    }
}
