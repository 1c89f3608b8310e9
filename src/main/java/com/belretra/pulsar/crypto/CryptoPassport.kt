package com.belretra.pulsar.crypto

import java.security.SecureRandom

/**
 * 기기 패스포트 — 이 기기가 "나"라는 것을 증명하는 서명된 신원 문서.
 *
 * 구성:
 *  1. [keyPair] — 기기 식별키. [bindStrongBox] 로 하드웨어(StrongBox)에 묶였다고
 *     표시하면 등급 A, 아니면 C.
 *  2. [issue] — canonical 데이터를 키로 서명 → 패스포트.
 *  3. [registerExport] — 패스포트를 와이어 텍스트로 내보낸다(다른 기기에 제시).
 *  4. [verify]/[verifyWire] — 이 기기 또는 다른 기기의 패스포트가 유효한지 판정.
 *     [verifyPeerDemo] 는 임시 피어 패스포트 검증을 시연.
 *  5. [tamperTest] — 등급을 위조하면 서명이 깨져 거부되는지 시연.
 *
 * 공개키가 문서 안에 있으므로 검증은 자기 완결이다.
 *
 * [clock] 은 발행시각 공급자 — 테스트 주입점.
 */
class CryptoPassport(
    private val random: SecureRandom = SecureRandom(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** 발급된 패스포트 본문 + 서명. 공개키는 패스포트 안에 들어있어 자기 완결 검증. */
    data class Passport(
        val deviceId: String,
        val publicKeyHex: String,
        val strongBox: Boolean,
        val trust: String,          // "A" | "C"
        val issuedAtMillis: Long,
        val signatureHex: String = "",
    ) {
        /** 서명되는 정본 — 모든 필드를 고정 순서/고정 표기로. */
        val canonical: String
            get() = "PULSAR-PASS|v1|id=$deviceId|pk=$publicKeyHex|sb=${if (strongBox) 1 else 0}" +
                "|t=$trust|ts=$issuedAtMillis"

        /** 사람이 대조하는 신원 지문. */
        val fingerprint: String
            get() = SignatureVerifier.fingerprint(hexBytes(publicKeyHex))

        /** 와이어 텍스트 — 정본 뒤에 서명을 붙인다. */
        fun toWire(): String = "${canonical}|sig=$signatureHex"

        val signatureShort: String
            get() = if (signatureHex.length > 16) signatureHex.take(16) + "…" else signatureHex
    }

    data class VerifyResult(val ok: Boolean, val code: String, val detail: String = "")

    private val keyPair: SignatureVerifier.KeyPair = SignatureVerifier.generate()
    var strongBoxBound: Boolean = false
        private set

    var exports: Int = 0
        private set
    var verifies: Int = 0
        private set
    var rejects: Int = 0
        private set
    var tampers: Int = 0
        private set
    var lastResult: String = "여권 미발급"
        private set

    /** 기기 식별 공개키(16진). */
    val publicKeyHex: String
        get() = MlsGroupSpace.hex(keyPair.publicKey)
    val fingerprint: String
        get() = SignatureVerifier.fingerprint(keyPair.publicKey)

    /** 키 소재를 StrongBox 에 묶었는지 알린다. */
    fun bindStrongBox(bound: Boolean) {
        strongBoxBound = bound
    }

    // issue derives trust from its own strongBox argument, which only defaults to this flag.
    fun trustGrade(): String = if (strongBoxBound) "A" else "C"

    /** 패스포트를 발급하고 서명한다. 서명으로 뿌리를 등급과 묶는다. */
    fun issue(deviceId: String, pair: SignatureVerifier.KeyPair = keyPair, strongBox: Boolean = strongBoxBound): Passport {
        val body = Passport(
            deviceId = deviceId,
            publicKeyHex = MlsGroupSpace.hex(pair.publicKey),
            strongBox = strongBox,
            trust = if (strongBox) "A" else "C",
            issuedAtMillis = clock(),
        )
        // canonical omits signatureHex, so the copy below carries exactly the text that was signed
        // and that verify rebuilds.
        val sig = SignatureVerifier.sign(pair.privateKey, body.canonical.toByteArray(Charsets.UTF_8))
        return body.copy(signatureHex = MlsGroupSpace.hex(sig))
    }

    /** 여권을 와이어 텍스트로 내보낸다 — 다른 기기에 제시. */
    fun registerExport(passport: Passport): String {
        exports++
        lastResult = "여권 내보내기 · 지문 ${passport.fingerprint} · 실명/전화번호 없음"
        return passport.toWire()
    }

    /** 패스포트의 자기 서명 검증 — 공개키가 문서 안에 있어 네트워크 없이 판정. */
    fun verify(passport: Passport): VerifyResult {
        val ok = SignatureVerifier.verify(
            hexBytes(passport.publicKeyHex),
            passport.canonical.toByteArray(Charsets.UTF_8),
            hexBytes(passport.signatureHex),
        )
        // Counted on every call, including those from verifyPeerDemo and tamperTest.
        verifies++
        if (!ok) rejects++
        val result = if (ok) VerifyResult(true, "PASSPORT_VERIFIED", "서명 일치 · 지문 ${passport.fingerprint}")
        else VerifyResult(false, "SIGNATURE_MISMATCH", "서명 불일치 · 변조되었거나 다른 기기")
        lastResult = result.detail
        return result
    }

    /** 와이어 텍스트를 파싱해 검증한다. */
    fun verifyWire(wire: String): VerifyResult {
        // A parse failure returns before verify, so counters and lastResult stay unchanged.
        val parsed = parse(wire) ?: return VerifyResult(false, "MALFORMED_PASSPORT", "여권 형식이 아닙니다")
        return verify(parsed)
    }

    fun parse(wire: String): Passport? {
        val tokens = wire.trim().split("|")
        if (tokens.size < 3 || tokens[0] != "PULSAR-PASS" || tokens[1] != "v1") return null
        // Tokens with no '=' or an empty key are dropped; on a repeated key toMap keeps the last
        // value.
        val map = tokens.drop(2).mapNotNull {
            val eq = it.indexOf('=')
            if (eq > 0) it.substring(0, eq) to it.substring(eq + 1) else null
        }.toMap()
        // id, pk and sig are required; missing sb, t or ts fall back to false, "C" and 0.
        return Passport(
            deviceId = map["id"] ?: return null,
            publicKeyHex = map["pk"] ?: return null,
            strongBox = map["sb"] == "1",
            trust = map["t"] ?: "C",
            issuedAtMillis = map["ts"]?.toLongOrNull() ?: 0L,
            signatureHex = map["sig"] ?: return null,
        )
    }

    /**
     * 피어 검증 시연 — 메모리에 임시 피어 패스포트를 만들어 검증.
     */
    fun verifyPeerDemo(): VerifyResult {
        val peerPair = SignatureVerifier.generate()
        // Three random bytes give a six-hex-digit suffix, for example PEER-0a1b2c.
        val suffix = MlsGroupSpace.hex(ByteArray(3).also { random.nextBytes(it) })
        val peer = issue(deviceId = "PEER-$suffix", pair = peerPair, strongBox = false)
        var r = verify(peer)
        if (r.ok) {
            lastResult = "상대 여권 검증 OK · ${peer.deviceId} · 지문 ${peer.fingerprint}"
            r = r.copy(detail = lastResult)
        }
        return r
    }

    /**
     * 위조 시연 — 유효 패스포트의 등급을 바꾸면 서명이 깨져 거부되는지 확인.
     * (A↔C 토글). 변조는 정본이 바뀌므로 기존 서명이 더 이상 일치하지 않는다.
     */
    fun tamperTest(deviceId: String): VerifyResult {
        val real = issue(deviceId = deviceId)
        // Only t flips while sb stays, yet canonical still changes.
        val forged = real.copy(trust = if (real.trust == "A") "C" else "A")
        tampers++
        val r = verify(forged)
        // Here a passing verify is the failure case; a rejected forgery returns ok = true.
        return if (r.ok) VerifyResult(false, "TAMPER_PASSED", "이상 · 변조 여권이 통과했습니다")
        else {
            lastResult = "변조 여권 거부 · ${r.code} (등급 필드 변경)"
            VerifyResult(true, "TAMPER_REJECTED", lastResult)
        }
    }

    companion object {
        const val WIRE_PREFIX = "PULSAR-PASS|v1|"
        const val VERSION_TAG = "PULSAR-PASS|v1"

        fun hexBytes(hex: String): ByteArray {
            val clean = hex.trim()
            // Odd length yields an empty array rather than throwing; "0aff" gives the two bytes
            // 0x0A and 0xFF.
            if (clean.length % 2 != 0) return ByteArray(0)
            return ByteArray(clean.length / 2) { i ->
                val hi = Character.digit(clean[i * 2], 16)
                val lo = Character.digit(clean[i * 2 + 1], 16)
                // This return leaves hexBytes itself, because the ByteArray initializer is
                // inlined, so one non-hex character empties the whole result.
                if (hi < 0 || lo < 0) return ByteArray(0)
                ((hi shl 4) or lo).toByte()
            }
        }
    }
}
