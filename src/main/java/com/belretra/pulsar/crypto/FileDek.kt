package com.belretra.pulsar.crypto

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

/**
 * v6 파일 전송 암호 도구.
 *
 * 파일 바이너리를 DEK 로 청크 단위 AEAD 봉합하고, DEK 는 코드 열쇠에서 파생한
 * wrap 키로 봉투화한다.
 */
object FileDek {

    const val KEY_BYTES = 32
    const val ENVELOPE_VERSION = 1

    private const val WRAP_INFO = "PULSAR/v6/filedek/wrap"
    private const val CHUNK_INFO = "PULSAR/v6/filedek/chunk"

    /** 새 DEK 생성 (SecureRandom 32B). */
    fun newKey(random: SecureRandom = SecureRandom()): ByteArray =
        ByteArray(KEY_BYTES).also { random.nextBytes(it) }

    /**
     * 수신자용 DEK 봉투.
     * codeKey 에서 전용 wrap-key 를 HKDF 로 파생해 DEK 를 봉합한다.
     * 포맷: [version][wrap-key 로 봉합한 DEK] — version=1.
     */
    fun wrapKey(codeKey: ByteArray, transferId: String, sha256Hex: String, dek: ByteArray): ByteArray? = runCatching {
        require(codeKey.isNotEmpty()) { "코드 열쇠 없음" }
        require(dek.size == KEY_BYTES) { "DEK 길이 오류" }
        // Empty salt. The WRAP_INFO label keeps this key separate from the code key itself. It is
        // wiped in finally even if sealing throws.
        val wrapKey = Hkdf.derive(codeKey, ByteArray(0), WRAP_INFO.toByteArray(Charsets.UTF_8), KEY_BYTES)
        try {
            val sealed = HybridCryptoEngine.seal(wrapKey, dek, envelopeAad(transferId, sha256Hex))
            ByteArray(1 + sealed.size).also {
                it[0] = ENVELOPE_VERSION.toByte()
                System.arraycopy(sealed, 0, it, 1, sealed.size)
            }
        } finally {
            wrapKey.fill(0)
        }
    }.getOrNull()

    /** [wrapKey] 역연산. 버전·코드 열쇠·아이디가 맞지 않으면 null. */
    fun unwrapKey(codeKey: ByteArray, transferId: String, sha256Hex: String, envelope: ByteArray): ByteArray? = runCatching {
        // Rejects an envelope that is only a version byte or has an unknown version, before any
        // key is derived. The byte is masked so it compares as unsigned.
        if (envelope.size <= 1 || (envelope[0].toInt() and 0xFF) != ENVELOPE_VERSION) return@runCatching null
        val wrapKey = Hkdf.derive(codeKey, ByteArray(0), WRAP_INFO.toByteArray(Charsets.UTF_8), KEY_BYTES)
        try {
            val dek = HybridCryptoEngine.open(wrapKey, envelope.copyOfRange(1, envelope.size), envelopeAad(transferId, sha256Hex))
                ?: return@runCatching null
            // A payload that opens but is not 32 bytes is zeroed and rejected.
            if (dek.size != KEY_BYTES) { dek.fill(0); null } else dek
        } finally {
            wrapKey.fill(0)
        }
    }.getOrNull()

    /**
     * 청크 단위 암호.
     * AAD 는 transferId·chunkIndex·총청크수를 묶는다.
     */
    fun sealChunk(dek: ByteArray, plain: ByteArray, transferId: String, chunkIndex: Int, totalChunks: Int): ByteArray? =
        runCatching {
            require(dek.size == KEY_BYTES)
            HybridCryptoEngine.seal(dek, plain, chunkAad(transferId, chunkIndex, totalChunks))
        }.getOrNull()

    fun openChunk(dek: ByteArray, sealed: ByteArray, transferId: String, chunkIndex: Int, totalChunks: Int): ByteArray? =
        runCatching {
            require(dek.size == KEY_BYTES)
            HybridCryptoEngine.open(dek, sealed, chunkAad(transferId, chunkIndex, totalChunks))
        }.getOrNull()

    /** DEK 지문: SHA-256(CHUNK_INFO ‖ dek) 앞 4바이트의 hex. */
    @Throws(NoSuchAlgorithmException::class)
    fun fingerprint(dek: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(CHUNK_INFO.toByteArray(Charsets.UTF_8) + dek)
        // Four digest bytes become eight lowercase hex characters, e.g. 0a ff 00 10 gives
        // "0aff0010".
        return digest.take(4).joinToString("") { "%02x".format(it) }
    }

    /**
     * The hash is lowercased, so either hex case gives the same AAD.
     */
    private fun envelopeAad(transferId: String, sha256Hex: String): ByteArray =
        "PULSAR/v6/filedek/envelope|$transferId|${sha256Hex.lowercase()}".toByteArray(Charsets.UTF_8)

    /**
     * Binding index and total means a chunk opened under another position, chunk count or transfer
     * fails authentication.
     */
    private fun chunkAad(transferId: String, index: Int, total: Int): ByteArray =
        "$CHUNK_INFO|$transferId|$index|$total".toByteArray(Charsets.UTF_8)
}
