/*
 * Issues and checks self-signed device identity cards carried as small JSON strings. issue signs a
 * pipe-joined canonical string of the trimmed id, the URL-safe Base64 public key, its fingerprint
 * and the clock value, then writes those fields and the signature as JSON. verify reads the fields
 * back with the field scanner, checks key length and fingerprint, rebuilds the same canonical
 * string and checks the signature using only the embedded key.
 */
package com.belretra.pulsar.identity

import com.belretra.pulsar.crypto.SignatureVerifier
import java.util.Base64

/**
 * 오프라인 자기서명 신원 카드.
 *
 * [SignatureVerifier] 키페어로 카드 본문의 정규형([canonical])에 privateKey 로 서명한다.
 * 받는 쪽은 카드에 동봉된 publicKey 만으로 지문과 서명을 검증한다.
 * [verify] 는 지문·서명이 모두 일치할 때만 ok=true 를 돌려준다.
 */
class PortableIdentity(
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // json is the exact text handed to receivers, and verify works only from that text.
    data class Card(
        val version: Int,
        val deviceId: String,
        val fingerprint: String,
        val publicKeyBase64: String,
        val issuedAtMillis: Long,
        val signatureBase64: String,
        val json: String,
    )

    // Rejections leave deviceId and fingerprint empty, and only CARD_OK fills them.
    data class VerifyResult(
        val ok: Boolean,
        val code: String,
        val deviceId: String = "",
        val fingerprint: String = "",
        val detail: String = "",
    )

    // exports counts successful issue calls, verifies counts every verify call and rejects counts
    // failed ones, so verifies minus rejects gives the number of accepted cards.
    var exports: Int = 0
        private set
    var rejects: Int = 0
        private set
    var verifies: Int = 0
        private set

    fun issue(deviceId: String, keyPair: SignatureVerifier.KeyPair): Card {
        // A blank id becomes "PULSAR-DEVICE", and the trimmed id is what gets signed.
        val id = deviceId.trim().ifEmpty { "PULSAR-DEVICE" }
        val publicKeyB64 = b64(keyPair.publicKey)
        val fp = SignatureVerifier.fingerprint(keyPair.publicKey)
        val issuedAt = clock()
        val canon = canonical(VERSION, id, publicKeyB64, fp, issuedAt)
        // The signed bytes are the canonical string, not the JSON, so JSON field order or spacing
        // never affects verification.
        val sig = SignatureVerifier.sign(keyPair.privateKey, canon.toByteArray(Charsets.UTF_8))
        val sigB64 = b64(sig)
        val json = buildString {
            append("{\"pulsar\":\"identity-card\"")
            append(",\"v\":").append(VERSION)
            // field undoes this escaping, so an id a"b is written as a\"b and read back as a"b,
            // which matches the signed text.
            append(",\"deviceId\":\"").append(escape(id)).append('"')
            append(",\"fingerprint\":\"").append(escape(fp)).append('"')
            append(",\"publicKey\":\"").append(publicKeyB64).append('"')
            append(",\"issuedAt\":").append(issuedAt)
            append(",\"signature\":\"").append(sigB64).append('"')
            append('}')
        }
        exports++
        return Card(VERSION, id, fp, publicKeyB64, issuedAt, sigB64, json)
    }

    fun verify(json: String): VerifyResult {
        verifies++
        val body = json.trim()
        if (!body.startsWith("{") || !body.endsWith("}")) {
            return reject("CARD_MALFORMED", "JSON 형식이 아닙니다")
        }
        if (field(body, "pulsar") != "identity-card") {
            return reject("CARD_MALFORMED", "PULSAR 신원 카드가 아닙니다")
        }
        // Numbers are read raw, so "v":1 yields "1", while a space before the comma would make
        // toIntOrNull fail.
        val v = field(body, "v")?.toIntOrNull()
            ?: return reject("CARD_MALFORMED", "버전 필드 없음")
        if (v != VERSION) {
            return reject("CARD_VERSION_UNSUPPORTED", "지원하지 않는 카드 버전 ${v}")
        }
        val deviceId = field(body, "deviceId") ?: return reject("CARD_MALFORMED", "deviceId 없음")
        val fp = field(body, "fingerprint") ?: return reject("CARD_MALFORMED", "fingerprint 없음")
        val publicKeyB64 = field(body, "publicKey") ?: return reject("CARD_MALFORMED", "publicKey 없음")
        val issuedAt = field(body, "issuedAt")?.toLongOrNull()
            ?: return reject("CARD_MALFORMED", "issuedAt 없음")
        val sigB64 = field(body, "signature") ?: return reject("CARD_MALFORMED", "signature 없음")

        // 공개키는 Ed25519 공개키 길이(32바이트)여야 한다.
        val pub = runCatching { unb64(publicKeyB64) }.getOrNull()
            ?: return reject("CARD_MALFORMED", "공개키 디코드 실패")
        // Characters outside the URL-safe alphabet make decoding throw, and runCatching turns that
        // into CARD_MALFORMED.
        if (pub.size != ED25519_PUBLIC_BYTES) {
            return reject("CARD_MALFORMED", "공개키 길이 ${pub.size}B")
        }
        val signature = runCatching { unb64(sigB64) }.getOrNull()
            ?: return reject("CARD_MALFORMED", "서명 디코드 실패")

        val expectedFp = SignatureVerifier.fingerprint(pub)
        // The fingerprint comparison ignores case, but the canonical string uses the card's
        // fingerprint as written, so a card whose fingerprint was only recased passes here and
        // then fails the signature check.
        if (!expectedFp.equals(fp, ignoreCase = true)) {
            return reject("CARD_FINGERPRINT_MISMATCH", "공개키 해시 ${expectedFp} ≠ 카드 지문 $fp")
        }
        val canon = canonical(v, deviceId, publicKeyB64, fp, issuedAt)
        // Any edit to deviceId, key, fingerprint or issuedAt changes the rebuilt string and fails
        // here, and issuedAt is never compared with the clock.
        if (!SignatureVerifier.verify(pub, canon.toByteArray(Charsets.UTF_8), signature)) {
            return reject("CARD_SIGNATURE_INVALID", "자기서명이 맞지 않습니다 · 카드가 변조됐습니다")
        }
        return VerifyResult(
            ok = true,
            code = "CARD_OK",
            deviceId = deviceId,
            fingerprint = fp,
            detail = "서명·지문 일치 · 오프라인 검증 완료",
        )
    }

    /** UI 용 미리보기 — JSON 앞 64자와 전체 길이, 지문. */
    fun preview(card: Card): String {
        // The ellipsis is appended even when the JSON is 64 characters or shorter.
        val head = card.json.take(64)
        return "$head… · ${card.json.length}자 · 지문 ${card.fingerprint}"
    }

    companion object {
        const val VERSION = 1
        const val CANONICAL_PREFIX = "PULSAR-IDENTITY"
        const val ED25519_PUBLIC_BYTES = 32

        /** 서명 대상 정규형 — 접두사·버전·deviceId·publicKey·fingerprint·발급 시각을 | 로 잇는다. */
        fun canonical(
            version: Int,
            deviceId: String,
            publicKeyBase64: String,
            fingerprint: String,
            issuedAtMillis: Long,
        ): String = "$CANONICAL_PREFIX|v$version|$deviceId|$publicKeyBase64|$fingerprint|$issuedAtMillis"

        private fun escape(value: String): String =
            value.replace("\\", "\\\\").replace("\"", "\\\"")

        private fun b64(bytes: ByteArray): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        private fun unb64(text: String): ByteArray = Base64.getUrlDecoder().decode(text)

        /**
         * Reads the value after the first "name": anywhere in the text and skips spaces after the
         * colon. For example, in {"v":1,"x":2} the name v yields "1".
         */
        fun field(json: String, name: String): String? {
            val marker = "\"$name\":"
            val start = json.indexOf(marker)
            if (start < 0) return null
            var i = start + marker.length
            while (i < json.length && json[i] == ' ') i++
            if (i >= json.length) return null
            return if (json[i] == '"') {
                val sb = StringBuilder()
                i++
                while (i < json.length) {
                    val ch = json[i]
                    // A backslash keeps the next character literally, so \n becomes n. A lone
                    // backslash at the very end falls through, and the value ends as unterminated,
                    // giving null.
                    if (ch == '\\' && i + 1 < json.length) {
                        sb.append(json[i + 1]); i += 2; continue
                    }
                    if (ch == '"') return sb.toString()
                    sb.append(ch); i++
                }
                // 닫는 따옴표가 없는 문자열 값
                null
            } else {
                // Unquoted values are not trimmed and stop at the first comma or brace.
                val end = json.indexOfAny(charArrayOf(',', '}'), i).let { if (it < 0) json.length else it }
                json.substring(i, end)
            }
        }
    }

    // Every early return in verify passes through here, so each failure is counted once.
    private fun reject(code: String, detail: String): VerifyResult {
        rejects++
        return VerifyResult(ok = false, code = code, detail = detail)
    }
}
