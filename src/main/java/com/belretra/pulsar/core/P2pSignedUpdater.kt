/*
 * Accepts update manifests received as byte packets, checks them against a fixed public key, and
 * stores the accepted rule and codebook versions in private shared preferences. wire frames a
 * manifest's UTF-8 body with a magic tag, two big-endian lengths and a signature, and parse
 * reverses that framing. verify runs parsing, the signature check, rollback policy and a
 * rule-number downgrade check in that order, and writes preferences only when all pass. The
 * applied and rejected counters are in memory only.
 */
package com.belretra.pulsar.core

import android.content.Context
import android.content.SharedPreferences
import com.belretra.pulsar.crypto.SignatureVerifier

/**
 * P2P로 전달되는 서명된 업데이트 매니페스트를 검증하고 적용합니다.
 *
 * - 앱에는 서명 키가 없으므로 매니페스트를 만들거나 서명할 수 없습니다.
 * - 수신한 패킷은 고정된 공개키로 서명을 검증한 뒤, 롤백/다운그레이드 검사를 통과해야만 적용됩니다.
 */
class P2pSignedUpdater(private val context: Context) {

    companion object {
        private const val PREFS = "pulsar_updater"
        private const val KEY_VERSION = "version"
        private const val KEY_APP_VERSION = "app_version_code"
        private const val KEY_RULES = "rules"
        private const val KEY_CODEBOOK = "codebook"
        private const val KEY_APPLIED_AT = "appliedAt"

        /**
         * Fallbacks used by currentManifest and the downgrade check when nothing is stored yet, so
         * the first accepted manifest needs rules of at least 42.
         */
        private const val DEFAULT_VERSION = "2026.12.07-r3"
        private const val DEFAULT_RULES = 42
        private const val REFRESH_MILLIS = 6 * 60 * 60 * 1000L

        private val MAGIC = byteArrayOf('P'.code.toByte(), 'U'.code.toByte(), 'P'.code.toByte(), 'D'.code.toByte())

        /** 업데이트 매니페스트 서명을 검증하는 Ed25519 공개키 (hex). */
        const val TRUSTED_PUBLIC_KEY_HEX =
            "3f1d6a2c8b4e70953ad1c60f28e4b7d95c0a1f3e6b8d2470af95c3e1d8b60a42"

        /**
         * Takes two hex digits per output byte, so 64 characters yield 32 bytes; a non-hex digit
         * makes toInt(16) throw.
         */
        private fun hexToBytes(hex: String): ByteArray =
            ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    val trustedPublicKey: ByteArray = hexToBytes(TRUSTED_PUBLIC_KEY_HEX)
    val masterFingerprint: String get() = SignatureVerifier.fingerprint(trustedPublicKey)

    var applied = 0
        private set
    var rejected = 0
        private set

    /** 앱에는 서명 키가 없으므로 항상 false. */
    val canSign: Boolean get() = false

    /**
     * Rebuilt from stored values on each call; issuedAtMillis is the current time rather than when
     * it was applied, and appVersionCode stays 0.
     */
    fun currentManifest(): Manifest = Manifest(
        version = prefs.getString(KEY_VERSION, DEFAULT_VERSION) ?: DEFAULT_VERSION,
        rules = prefs.getInt(KEY_RULES, DEFAULT_RULES),
        codebookVersion = prefs.getString(KEY_CODEBOOK, "v3") ?: "v3",
        issuedAtMillis = System.currentTimeMillis()
    )

    /** 현재 규칙 번호를 하나 올린 다음 매니페스트. */
    fun nextManifest(): Manifest {
        // Only the rule number comes from stored state; with nothing stored this gives rules 43
        // and codebook v4.
        val cur = currentManifest()
        return Manifest(
            version = "2026.12.07-r" + (cur.rules + 1),
            rules = cur.rules + 1,
            codebookVersion = "v4",
            issuedAtMillis = System.currentTimeMillis()
        )
    }

    /** 앱에서는 서명할 수 없으므로 항상 예외를 던집니다. */
    fun sign(manifest: Manifest): ByteArray {
        throw UnsupportedOperationException("PULSAR v4.1.0+: 매니페스트 서명은 오프라인 도구에서만 가능합니다")
    }

    /** 앱에는 서명 키가 없으므로 항상 null. */
    fun gossipPacket(manifest: Manifest): ByteArray? = null

    /**
     * 교환에 쓰일 바이트 형식: [MAGIC 4][bodyLen 4][sigLen 4][body][sig].
     */
    fun wire(manifest: Manifest, signature: ByteArray): ByteArray {
        val body = manifest.body
        // For a 60-byte body and a 64-byte signature the packet is 136 bytes, with the signature
        // starting at offset 72.
        val out = ByteArray(12 + body.size + signature.size)
        System.arraycopy(MAGIC, 0, out, 0, 4)
        writeInt(out, 4, body.size)
        writeInt(out, 8, signature.size)
        System.arraycopy(body, 0, out, 12, body.size)
        System.arraycopy(signature, 0, out, 12 + body.size, signature.size)
        return out
    }

    data class Verified(
        val accepted: Boolean,
        val reason: String,
        val version: String,
        val rules: Int,
        val codebookVersion: String,
        val signatureLabel: String
    )

    /**
     * 서명이 검증된 경우에만 페이로드를 수신합니다.
     * 페이로드 없음/형식 오류/서명 불일치/롤백/다운그레이드는 모두 거절이며, 저장된 매니페스트는 변경되지 않습니다.
     */
    fun verify(payload: ByteArray?): Verified {
        if (payload == null || payload.isEmpty()) {
            rejected++
            return Verified(false, "서명 도구 없음 · 앱에서는 매니페스트를 만들 수 없습니다", "—", 0, "—", "")
        }
        val parsed = parse(payload)
            ?: run {
                rejected++
                return Verified(false, "매니페스트 형식 오류 · 폐기", "—", 0, "—", "")
            }
        val (manifest, signature, label) = parsed

        /**
         * The signature covers only the body bytes, not the magic or length header, and it is
         * checked before any policy step reads the manifest's fields.
         */
        if (!SignatureVerifier.verify(trustedPublicKey, manifest.body, signature)) {
            rejected++
            return Verified(false, "서명 불일치 · 100% 폐기", manifest.version, manifest.rules, manifest.codebookVersion, label)
        }

        /**
         * Highest app version code applied so far, 0 before any update; a non-null reason from
         * UpdaterPolicy is a rejection.
         */
        val appliedVersionCode = prefs.getInt(KEY_APP_VERSION, 0)
        val rollbackReason = UpdaterPolicy.rollbackReason(
            manifest.appVersionCode,
            41,
            appliedVersionCode
        )
        if (rollbackReason != null) {
            rejected++
            return Verified(false, rollbackReason, manifest.version, manifest.rules, manifest.codebookVersion, label)
        }

        val current = prefs.getInt(KEY_RULES, DEFAULT_RULES)
        /**
         * Only strictly lower rule numbers are refused, so a manifest with the same rules as
         * stored is accepted and rewritten.
         */
        if (manifest.rules < current) {
            rejected++
            return Verified(false, "다운그레이드 거부 (r$current → r${manifest.rules})", manifest.version, manifest.rules, manifest.codebookVersion, label)
        }

        /**
         * All fields go through one editor; apply() commits asynchronously, and the stored app
         * version code is kept as a maximum so it never decreases.
         */
        prefs.edit()
            .putString(KEY_VERSION, manifest.version)
            .putInt(KEY_APP_VERSION, maxOf(appliedVersionCode, manifest.appVersionCode))
            .putInt(KEY_RULES, manifest.rules)
            .putString(KEY_CODEBOOK, manifest.codebookVersion)
            .putLong(KEY_APPLIED_AT, System.currentTimeMillis())
            .apply()
        applied++
        return Verified(true, "Ed25519 서명 일치 · 적용", manifest.version, manifest.rules, manifest.codebookVersion, label)
    }

    fun ingest(payload: ByteArray): Verified = verify(payload)

    /** ❌ 변조 패킷: 0으로 채운 64바이트 서명에, 본문 바이트 하나를 뒤집음. */
    fun tamperedPacket(manifest: Manifest): ByteArray {
        // Byte 14 is body index 2, just past the 12-byte header.
        val good = wire(manifest, ByteArray(64))
        // 본문 세 번째 바이트를 비트 반전해 검증이 실패하도록 함.
        good[14] = (good[14].toInt() xor 0x01).toByte()
        return good
    }

    private fun parse(payload: ByteArray): Triple<Manifest, ByteArray, String>? {
        if (payload.size < 12) return null
        for (i in 0 until 4) if (payload[i] != MAGIC[i]) return null
        val bodyLen = readInt(payload, 4)
        val sigLen = readInt(payload, 8)
        // The sum is taken as Long so lengths near Int.MAX_VALUE cannot overflow into a passing
        // check; zero or negative lengths are refused.
        if (bodyLen <= 0 || sigLen <= 0 || 12L + bodyLen + sigLen > payload.size) return null
        val body = payload.copyOfRange(12, 12 + bodyLen)
        val sig = payload.copyOfRange(12 + bodyLen, 12 + bodyLen + sigLen)
        val text = body.toString(Charsets.UTF_8)
        val parts = text.split('|')
        // Five parts and the fixed header are required, but fields are looked up by name, so their
        // order does not matter.
        if (parts.size < 5 || parts[0] != "PULSAR-UPD") return null
        val version = parseField(parts, "v") ?: return null
        val rules = parseField(parts, "rules")?.toIntOrNull() ?: return null
        val codebook = parseField(parts, "cb") ?: return null
        // Missing or non-numeric at and av fields default to 0 instead of rejecting the packet,
        // unlike v, rules and cb.
        val at = parseField(parts, "at")?.toLongOrNull() ?: 0L
        val appVersionCode = parseField(parts, "av")?.toIntOrNull() ?: 0
        val manifest = Manifest(version, rules, codebook, at, appVersionCode)
        // First eight signature bytes as uppercase hex joined by colons, such as
        // 0A:1B:2C:3D:4E:5F:60:71; shorter signatures give fewer groups.
        val label = sig.take(8).joinToString(":") { "%02X".format(it) }
        return Triple(manifest, sig, label)
    }

    /**
     * Takes the first matching part and everything after its first '=', so v=a=b yields a=b.
     */
    private fun parseField(parts: List<String>, name: String): String? =
        parts.firstOrNull { it.startsWith("$name=") }?.substringAfter('=')

    private fun writeInt(target: ByteArray, offset: Int, value: Int) {
        target[offset] = (value ushr 24).toByte()
        target[offset + 1] = (value ushr 16).toByte()
        target[offset + 2] = (value ushr 8).toByte()
        target[offset + 3] = value.toByte()
    }

    /**
     * Each byte is masked with 0xFF so a byte such as 0x80 is not sign-extended before shifting.
     */
    private fun readInt(source: ByteArray, offset: Int): Int =
        ((source[offset].toInt() and 0xFF) shl 24) or
        ((source[offset + 1].toInt() and 0xFF) shl 16) or
        ((source[offset + 2].toInt() and 0xFF) shl 8) or
        (source[offset + 3].toInt() and 0xFF)

    /**
     * 서명 대상 매니페스트. 규칙/코드북 버전과 앱 버전 코드를 함께 묶는다.
     */
    data class Manifest(
        val version: String,
        val rules: Int,
        val codebookVersion: String,
        val issuedAtMillis: Long,
        val appVersionCode: Int = 0
    ) {
        // These exact bytes are what a signature must match; a version containing '|' would split
        // into extra parts when parsed.
        val body: ByteArray
            get() = "PULSAR-UPD|v=$version|rules=$rules|cb=$codebookVersion|at=$issuedAtMillis|av=$appVersionCode"
                .toByteArray(Charsets.UTF_8)
    }
}
