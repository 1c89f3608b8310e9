package com.belretra.pulsar.crypto

import com.belretra.pulsar.core.MemoryGuard
import java.security.SecureRandom
import org.bouncycastle.crypto.generators.MLKEMKeyPairGenerator
import org.bouncycastle.crypto.kems.MLKEMExtractor
import org.bouncycastle.crypto.kems.MLKEMGenerator
import org.bouncycastle.crypto.params.MLKEMKeyGenerationParameters
import org.bouncycastle.crypto.params.MLKEMParameters
import org.bouncycastle.crypto.params.MLKEMPrivateKeyParameters
import org.bouncycastle.crypto.params.MLKEMPublicKeyParameters

/**
 * ML-KEM-768 key encapsulation, backed by BouncyCastle.
 */
object MlKem768 {

    /**
     * One SecureRandom instance serves every key generation and encapsulation call on this object.
     */
    private val params = MLKEMParameters.ml_kem_768
    private val random = SecureRandom()

    // ML-KEM-768 sizes
    const val PUBLIC_KEY_BYTES = 1184
    const val CIPHERTEXT_BYTES = 1088
    const val SHARED_SECRET_BYTES = 32

    /**
     * Generate a new ML-KEM-768 keypair.
     */
    fun keyPair(): KeyPair {
        val generator = MLKEMKeyPairGenerator()
        generator.init(MLKEMKeyGenerationParameters(random, params))
        val kp = generator.generateKeyPair()
        return KeyPair(
            publicKey = kp.public as MLKEMPublicKeyParameters,
            privateKey = kp.private as MLKEMPrivateKeyParameters
        )
    }

    /**
     * Encapsulate: generate ciphertext + shared secret against a public key.
     * Sender calls this with receiver's public key.
     */
    fun encapsulate(publicKeyBytes: ByteArray): Encapsulation {
        // Any key that is not exactly 1184 bytes is rejected with IllegalArgumentException before
        // it reaches the library.
        require(publicKeyBytes.size == PUBLIC_KEY_BYTES) {
            "ML-KEM-768 공개키는 ${PUBLIC_KEY_BYTES}B 여야 합니다 (받은 길이 ${publicKeyBytes.size})"
        }
        val publicKey = MLKEMPublicKeyParameters(params, publicKeyBytes)
        val generator = MLKEMGenerator(random)
        val encapsulated = generator.generateEncapsulated(publicKey)
        return Encapsulation(
            ciphertext = encapsulated.encapsulation,
            sharedSecret = encapsulated.secret
        )
    }

    /**
     * Decapsulate: recover shared secret from ciphertext.
     * Receiver calls this with their private key.
     */
    fun decapsulate(ciphertext: ByteArray, privateKey: MLKEMPrivateKeyParameters): ByteArray {
        // The ciphertext must be exactly 1088 bytes. Any other length throws
        // IllegalArgumentException.
        require(ciphertext.size == CIPHERTEXT_BYTES) {
            "ML-KEM-768 암호문은 ${CIPHERTEXT_BYTES}B 여야 합니다 (받은 길이 ${ciphertext.size})"
        }
        val extractor = MLKEMExtractor(privateKey)
        return extractor.extractSecret(ciphertext)
    }

    /**
     * Self-test: roundtrip must return the same shared secret on both sides.
     * Both secrets are zeroed afterwards; any failure yields false.
     */
    fun selfTest(): Boolean = runCatching {
        // runCatching turns any exception into false, including a failed length check.
        val kp = keyPair()
        val enc = encapsulate(kp.publicBytes)
        val dec = decapsulate(enc.ciphertext, kp.privateKey)
        val equal = dec.contentEquals(enc.sharedSecret)
        // The comparison result is taken before both secrets are zeroed, so it is not affected by
        // the wipe.
        MemoryGuard.zero(dec, enc.sharedSecret)
        equal
    }.getOrDefault(false)

    class KeyPair(
        val publicKey: MLKEMPublicKeyParameters,
        val privateKey: MLKEMPrivateKeyParameters
    ) {
        // This is recomputed from publicKey.encoded on every access.
        val publicBytes: ByteArray get() = publicKey.encoded
    }

    class Encapsulation(
        val ciphertext: ByteArray,
        val sharedSecret: ByteArray   // 32 bytes
    )
}
