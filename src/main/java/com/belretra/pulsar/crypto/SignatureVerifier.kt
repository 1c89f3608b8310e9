package com.belretra.pulsar.crypto

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import java.security.SecureRandom

/**
 * Ed25519 서명·검증 (BouncyCastle 경량 API).
 *
 * 공개키·비밀키는 각각 32바이트 원시 바이트, 서명은 64바이트다.
 * [verify] 는 길이가 틀린 키·서명을 포함해 어떤 잘못된 입력에도 예외 대신 false 를 돌려준다.
 */
object SignatureVerifier {

    /** Ed25519 키쌍. [publicKey] 32B, [privateKey] 32B 시드. */
    class KeyPair(val publicKey: ByteArray, val privateKey: ByteArray)

    private val random = SecureRandom()

    fun generate(): KeyPair {
        val priv = Ed25519PrivateKeyParameters(random)
        return KeyPair(priv.generatePublicKey().encoded, priv.encoded)
    }

    /** [data] 에 대한 64바이트 서명. */
    fun sign(privateKey: ByteArray, data: ByteArray): ByteArray {
        val signer = Ed25519Signer()
        signer.init(true, Ed25519PrivateKeyParameters(privateKey, 0))
        signer.update(data, 0, data.size)
        return signer.generateSignature()
    }

    fun verify(publicKey: ByteArray, data: ByteArray, signature: ByteArray): Boolean = runCatching {
        if (publicKey.size != Ed25519PublicKeyParameters.KEY_SIZE) return false
        if (signature.size != Ed25519PrivateKeyParameters.SIGNATURE_SIZE) return false
        val verifier = Ed25519Signer()
        verifier.init(false, Ed25519PublicKeyParameters(publicKey, 0))
        verifier.update(data, 0, data.size)
        verifier.verifySignature(signature)
    }.getOrDefault(false)

    /** 사람이 대조하는 공개키 지문 ("AB12 CD34 EF56 7890"). */
    fun fingerprint(publicKey: ByteArray): String = HybridCryptoEngine.fingerprint(publicKey, 4)
}
