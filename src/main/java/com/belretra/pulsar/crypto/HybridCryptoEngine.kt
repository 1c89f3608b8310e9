package com.belretra.pulsar.crypto

import com.belretra.pulsar.core.MemoryGuard
import com.belretra.pulsar.core.SecretBytes
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.math.ec.rfc7748.X25519

/**
 * X25519 + ML-KEM-768 하이브리드 키 교환 및 AES-256-GCM 봉인.
 *
 *  - 공유 비밀 = HKDF( IKM = x25519_Z ‖ mlkem_K,
 *                     salt = SHA-256(이니시에이터 번들 ‖ 응답자 번들),
 *                     info = "PULSAR/v3/hybrid-kem/session-root" )
 *  - X25519: BouncyCastle `org.bouncycastle.math.ec.rfc7748.X25519` (raw 32B 키, raw 32B 합의값).
 *  - ML-KEM-768 / HKDF: [MlKem768], [Hkdf].
 */
object HybridCryptoEngine {

    /** 하이브리드 세션 루트 비밀의 길이. */
    const val SESSION_KEY_BYTES = 32
    const val PROTOCOL_INFO = "PULSAR/v3/hybrid-kem/session-root"
    const val X25519_KEY_BYTES = 32

    /**
     * Both ends must use these exact UTF-8 bytes as the HKDF info.
     */
    private val INFO = PROTOCOL_INFO.toByteArray(Charsets.UTF_8)

    /** 키/논스 생성용 난수원. */
    private val random = SecureRandom()

    /**
     * 발신자 쪽 진행 상태.
     *
     * 트랜스크립트 바인딩용으로 공개 번들의 raw 인코딩 [publicBundle]을 함께 보관한다
     * (번들 자체는 비밀이 아니다).
     */
    class InitiatorState(
        val ephemeralPrivate: ByteArray,
        val mlKemKeyPair: MlKem768.KeyPair,
        val publicBundle: ByteArray,
    ) {
        // This hashes the initiator bundle alone, not the two-bundle transcript used as the HKDF
        // salt. After wipeKeys() it hashes zeroed bytes.
        val transcript: ByteArray
            get() = sha256(publicBundle)

        /** 임시 개인키와 공개 번들, ML-KEM 개인키 인코딩을 0으로 덮는다. */
        fun wipeKeys() {
            SecretBytes.wipe(ephemeralPrivate, publicBundle)
            // An exception from wiping the ML-KEM encoding is discarded, so the X25519 and bundle
            // wipe above still counts.
            runCatching { SecretBytes.wipe(mlKemKeyPair.privateKey.encoded) }
        }
    }

    /** 응답자 쪽 결과: 도출된 세션 루트 비밀 + 이니시에이터에게 되돌릴 응답 번들. */
    class ResponderState(
        val sharedSecret: ByteArray,
        val bundle: ResponseBundle,
    )

    // ─────────────────────────────────────────────────────────────────────
    //  X25519 (Curve25519 Diffie-Hellman, RFC 7748)
    // ─────────────────────────────────────────────────────────────────────

    /** X25519 임시 키쌍을 생성한다. (공개키 32B, 개인키 32B) */
    fun newX25519KeyPair(): Pair<ByteArray, ByteArray> {
        val priv = ByteArray(X25519.SCALAR_SIZE).also { X25519.generatePrivateKey(random, it) }
        val pub = ByteArray(X25519.POINT_SIZE).also { X25519.generatePublicKey(priv, 0, it, 0) }
        return pub to priv
    }

    /** X25519 합의. 합의 실패(결과가 전부 0)면 출력을 지우고 예외를 던진다. */
    fun x25519(privateKey: ByteArray, peerPublicKey: ByteArray): ByteArray {
        val out = ByteArray(X25519.POINT_SIZE)
        val ok = X25519.calculateAgreement(privateKey, 0, peerPublicKey, 0, out, 0)
        if (!ok) {
            MemoryGuard.zero(out)
            error("X25519 합의 실패 (전부 0인 공개키)")
        }
        return out
    }

    // ─────────────────────────────────────────────────────────────────────
    //  공개번들 (X25519 32B || ML-KEM-768 pk 1184B)
    // ─────────────────────────────────────────────────────────────────────

    /** 하이브리드 공개 번들: X25519 공개키 || ML-KEM-768 공개키. */
    class PublicBundle(val x25519: ByteArray, val mlKem: ByteArray) {
        init {
            require(x25519.size == X25519_KEY_BYTES) {
                "X25519 공개키는 ${X25519_KEY_BYTES}B 여야 합니다 (받은 길이 ${x25519.size})"
            }
            // 1184 bytes is the ML-KEM-768 encapsulation key size.
            require(mlKem.size == 1184) {
                "ML-KEM-768 공개키는 1184B 여야 합니다 (받은 길이 ${mlKem.size})"
            }
        }

        /** raw 인코딩: `[32B X25519][1184B ML-KEM pk]`. */
        fun encode(): ByteArray = x25519 + mlKem

        companion object {
            fun decode(bytes: ByteArray): PublicBundle {
                // 32 + 1184 = 1216 bytes total. The split at 32 mirrors encode().
                require(bytes.size == X25519_KEY_BYTES + 1184) {
                    "잘못된 하이브리드 공개묶음 길이: ${bytes.size}"
                }
                return PublicBundle(
                    bytes.copyOfRange(0, X25519_KEY_BYTES),
                    bytes.copyOfRange(X25519_KEY_BYTES, bytes.size),
                )
            }
        }
    }

    /** 응답 번들: X25519 공개키 || ML-KEM-768 암호문. (이니시에이터 공개키는 재전송 안 함) */
    class ResponseBundle(val x25519: ByteArray, val mlKemCiphertext: ByteArray) {
        init {
            require(x25519.size == X25519_KEY_BYTES) {
                "X25519 공개키는 ${X25519_KEY_BYTES}B 여야 합니다 (받은 길이 ${x25519.size})"
            }
            // 1088 bytes is the ML-KEM-768 ciphertext size.
            require(mlKemCiphertext.size == 1088) {
                "ML-KEM-768 암호문은 1088B 여야 합니다 (받은 길이 ${mlKemCiphertext.size})"
            }
        }

        fun encode(): ByteArray = x25519 + mlKemCiphertext

        companion object {
            fun decode(bytes: ByteArray): ResponseBundle {
                // 32 + 1088 = 1120 bytes total.
                require(bytes.size == X25519_KEY_BYTES + 1088) {
                    "잘못된 하이브리드 응답 길이: ${bytes.size}"
                }
                return ResponseBundle(
                    bytes.copyOfRange(0, X25519_KEY_BYTES),
                    bytes.copyOfRange(X25519_KEY_BYTES, bytes.size),
                )
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  하이브리드 키 교환
    // ─────────────────────────────────────────────────────────────────────

    /**
     * 발신자: X25519 + ML-KEM-768 키쌍을 즉석 생성해 하이브리드 공개번들을 낸다.
     * 호출자는 받은 상대의 응답 번들을 [finishHandshake]에 넘겨 세션 루트를 얻는다.
     */
    fun beginHandshake(): Pair<PublicBundle, InitiatorState> {
        val (xPub, xPriv) = newX25519KeyPair()
        val kpr = MlKem768.keyPair()
        val bundle = PublicBundle(x25519 = xPub, mlKem = kpr.publicBytes)
        // The encoded bundle is kept so finishHandshake can rebuild the identical transcript
        // bytes, 32 + 1184 = 1216.
        val state = InitiatorState(xPriv, kpr, bundle.encode())
        return bundle to state
    }

    /**
     * 응답자: 받은 하이브리드 공개번들로 두 성분을 각각 성립시키고,
     * IKM 결합 HKDF로 공유 비밀을 도출한 뒤 자신의 응답 번들을 돌려준다.
     * 도출 직후 임시 개인키/합의값은 즉시 zeroize.
     */
    fun acceptHandshake(initiator: PublicBundle): ResponderState {
        val initiatorBundle = initiator.encode()

        // X25519: 자신의 임시 키쌍 생성 + DH
        val (xPub, xPriv) = newX25519KeyPair()
        val xShared = x25519(xPriv, initiator.x25519)

        // ML-KEM-768: 이니시에이터 공개키로 캡슐화 (공유 비밀 + 암호문)
        val encap = MlKem768.encapsulate(initiator.mlKem)

        // IKM 결합 = x25519_Z ‖ mlkem_K  (엔트로피 한 번에 응집)
        val ikm = xShared + encap.sharedSecret
        val bundle = ResponseBundle(x25519 = xPub, mlKemCiphertext = encap.ciphertext)

        // Order matters: the initiator bundle comes first, then the response. finishHandshake
        // hashes the same two encodings in the same order, or the salts differ and the keys
        // diverge.
        val transcript = bindTranscript(initiatorBundle, bundle.encode())
        val shared = try {
            // 32 output bytes, the AES-256 key length that seal() and open() require.
            Hkdf.derive(ikm = ikm, salt = transcript, info = INFO, length = SESSION_KEY_BYTES)
        } finally {
            // This runs even if derive throws. xPriv is wiped, but xPub stays in the returned
            // bundle because the initiator needs it.
            MemoryGuard.zero(xShared, encap.sharedSecret, ikm, xPriv)
        }
        return ResponderState(shared, bundle)
    }

    /** 이니시에이터: 받은 응답 번들로 두 성분을 풀어 응답자와 동일한 세션 루트를 재현한다. */
    fun finishHandshake(state: InitiatorState, response: ResponseBundle): ByteArray {
        // Rejects a wrong-length key before BouncyCastle reads 32 bytes from offset 0.
        require(state.ephemeralPrivate.size == X25519_KEY_BYTES) { "X25519 임시 비밀키 길이 오류" }
        val xShared = x25519(state.ephemeralPrivate, response.x25519)
        val kemShared = MlKem768.decapsulate(response.mlKemCiphertext, state.mlKemKeyPair.privateKey)
        // IKM is 32 + 32 = 64 bytes only when this check holds, which matches the responder's
        // concatenation.
        require(kemShared.size == SESSION_KEY_BYTES) {
            "ML-KEM-768 공유 비밀은 ${SESSION_KEY_BYTES}B 여야 합니다 (받은 길이 ${kemShared.size})"
        }

        val ikm = xShared + kemShared
        val transcript = bindTranscript(state.publicBundle, response.encode())
        return try {
            Hkdf.derive(ikm = ikm, salt = transcript, info = INFO, length = SESSION_KEY_BYTES)
        } finally {
            // The state's ephemeral private key is zeroed in place, so its bytes are all zero
            // after the first call.
            MemoryGuard.zero(xShared, kemShared, ikm, state.ephemeralPrivate)
        }
    }

    /** 양 트랜스크립트(이니시에이터 번들 ‖ 응답자 번들)를 SHA-256으로 바인딩. */
    fun bindTranscript(initiatorBundle: ByteArray, responderBundle: ByteArray): ByteArray =
        sha256(initiatorBundle + responderBundle)

    // ─────────────────────────────────────────────────────────────────────
    //  AES-256-GCM 봉투 (JCA: AndroidKeyStore 아닌 순수 소프트웨어 키)
    //  포맷: [12B nonce][ciphertext ‖ 16B GCM tag]. AAD는 비어 있지 않을 때만 인증에 포함.
    // ─────────────────────────────────────────────────────────────────────

    private const val NONCE_BYTES = 12
    private const val TAG_BITS = 128

    fun seal(key: ByteArray, plaintext: ByteArray, associatedData: ByteArray): ByteArray {
        require(key.size == SESSION_KEY_BYTES) { "AES-256 키는 ${SESSION_KEY_BYTES}B 여야 합니다" }
        // A fresh random 12-byte nonce is drawn on every call. It is prepended to the output so
        // open() can read it back.
        val nonce = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
            // GCM treats absent AAD and zero-length AAD the same, so skipping the call for empty
            // input does not change the tag. open() must apply the same rule.
            if (associatedData.isNotEmpty()) updateAAD(associatedData)
        }
        return nonce + cipher.doFinal(plaintext)
    }

    /** 인증 실패/손상/포맷 오류 시 `null`. */
    fun open(key: ByteArray, blob: ByteArray, associatedData: ByteArray): ByteArray? {
        // Blobs of 28 bytes or fewer (12-byte nonce + 16-byte tag) return null before any
        // decryption is attempted.
        if (blob.size <= NONCE_BYTES + (TAG_BITS / 8)) return null
        // Every failure, including tag mismatch or a wrong key length, becomes null rather than an
        // exception.
        return try {
            val nonce = blob.copyOfRange(0, NONCE_BYTES)
            val body = blob.copyOfRange(NONCE_BYTES, blob.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
                if (associatedData.isNotEmpty()) updateAAD(associatedData)
            }
            cipher.doFinal(body)
        } catch (_: Throwable) {
            null
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  해시 / 랜덤 / 지문
    // ─────────────────────────────────────────────────────────────────────

    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    fun randomBytes(size: Int): ByteArray = ByteArray(size).also { random.nextBytes(it) }

    /**
     * 인증용 지문: 재료를 SHA-256으로 접어 [groups]개의 16진 4자리 그룹
     * ("AB12 CD34 ...")으로 만든다.
     */
    fun fingerprint(material: ByteArray, groups: Int = 4): String {
        val digest = sha256(material)
        val sb = StringBuilder()
        for (i in 0 until groups) {
            if (i > 0) sb.append(' ')
            // Each group uses two digest bytes, so groups=4 reads bytes 0..7 and gives 19
            // characters. More than 16 groups runs past the 32-byte digest and throws.
            sb.append("%02X%02X".format(digest[i * 2], digest[i * 2 + 1]))
        }
        return sb.toString()
    }

    // ─────────────────────────────────────────────────────────────────────
    //  자가검증
    //   - X25519: RFC 7748 §6.1 벡터
    //   - ML-KEM-768: MlKem768.selfTest()
    //   - 하이브리드: 양 끝이 같은 키로 수렴하는지
    // ─────────────────────────────────────────────────────────────────────

    class SelfTest(val x25519Ok: Boolean, val mlKemOk: Boolean, val hybridOk: Boolean) {
        val allOk: Boolean get() = x25519Ok && mlKemOk && hybridOk
    }

    fun selfTest(): SelfTest {
        // X25519 RFC 7748 §6.1
        val x25519Ok = try {
            val aliceSk = hex("77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a")
            val bobSk = hex("5dab087e624a8a4b79e17f8b83800ee66f3bb1292618b6fd1c2f8b27ff88e0eb")
            val expected = "4a5d9d5ba4ce2de1728e3bf480350f25e07e21c947d19e3376f09b3c1e161742"
            val alicePub = ByteArray(32).also { X25519.generatePublicKey(aliceSk, 0, it, 0) }
            val bobPub = ByteArray(32).also { X25519.generatePublicKey(bobSk, 0, it, 0) }
            val a = x25519(aliceSk, bobPub)
            val b = x25519(bobSk, alicePub)
            // Both directions must agree and also match the fixed vector.
            Arrays.equals(a, b) && a.toHex() == expected
        } catch (_: Throwable) {
            false
        }

        val mlKemOk = MlKem768.selfTest()

        val hybridOk = try {
            val (resp, st) = beginHandshake()
            val r = acceptHandshake(resp)
            val inner = finishHandshake(st, r.bundle)
            // Both secrets are zeroed after the comparison result is taken.
            Arrays.equals(inner, r.sharedSecret).also {
                MemoryGuard.zero(inner, r.sharedSecret)
            }
        } catch (_: Throwable) {
            false
        }

        return SelfTest(x25519Ok, mlKemOk, hybridOk)
    }

    // ─────────────────────────────────────────────────────────────────────
    //  16진 인코딩
    // ─────────────────────────────────────────────────────────────────────

    fun hex(value: String): ByteArray {
        val cleaned = value.replace(" ", "").replace(":", "")
        // An odd-length input drops its last character. Any non-hex pair throws
        // NumberFormatException.
        val out = ByteArray(cleaned.length / 2)
        for (i in out.indices) {
            out[i] = cleaned.substring(2 * i, 2 * i + 2).toInt(16).toByte()
        }
        return out
    }

    fun ByteArray.toHex(): String {
        val sb = StringBuilder(size * 2)
        // Lowercase output, which the self-test compares against its lowercase expected string.
        for (b in this) sb.append("%02x".format(b))
        return sb.toString()
    }
}
