package com.belretra.pulsar.security

import com.belretra.pulsar.crypto.SignatureVerifier
import java.security.MessageDigest
import kotlin.text.Charsets

/**
 * 침해 신고 evidence 검토.
 *
 * 신고 종류, evidence 길이, 신고자 서명, 중복 여부를 차례로 확인해
 * 신고를 받아들일지 정한다.
 */
object ReportEvidence {

    /** 신고 종류와 가중치 */
    enum class Kind(val label: String, val weight: Int, val critical: Boolean = false) {
        SIGNATURE_MISMATCH("서명 불일치", weight = 4, critical = true),
        REPLAYED_FRAME("재전송된 프레임", weight = 3),
        TAMPERED_POLICY("정책 변조", weight = 6, critical = true),
        KEY_CHANGE_CONFLICT("키 변경 불일치", weight = 8, critical = true),
        MALFORMED_HANDSHAKE("핸드쉐이크 형식 위반", weight = 2),
        UNKNOWN("근거 없음", weight = 0)
    }

    /** 검토 결과. accepted면 weight는 kind의 가중치, 아니면 0 */
    data class Verdict(
        val decision: Decision,
        val kind: Kind,
        val note: String
    ) {
        val accepted: Boolean
            get() = decision == Decision.ACCEPT || decision == Decision.ACCEPT_LOCAL

        val weight: Int
            get() = if (accepted) kind.weight else 0
    }

    enum class Decision {
        /** 서명이 확인된 신고 */
        ACCEPT,
        /** 증거를 갖춘 로컬 관측 */
        ACCEPT_LOCAL,
        /** 서명이 없거나 맞지 않음 */
        REJECT_UNSIGNED,
        /** 종류를 알 수 없거나 evidence가 부족함 */
        REJECT_NO_EVIDENCE,
        /** 자기 자신에 대한 신고 */
        REJECT_SELF_REPORT,
        /** 이미 처리한 신고 (evidence+subject+kind 조합 중복) */
        REJECT_DUPLICATE
    }

    /** 신고 evidence 최소 길이 — 임의의 "공격당함" 주장 한 줄로는 카운터가 움직이지 않게 */
    const val MIN_EVIDENCE_BYTES = 48

    /**
     * 원격 신고 검토. [selfKeyId]가 null이면 자기 신고 검사를 건너뛴다.
     * [seen]은 이미 처리한 evidence 지문 — 같은 증거를 다시 제출해도 한 번만 센다.
     * [verifier]는 (공개키, 데이터, 서명)을 받아 서명을 검증한다.
     */
    fun review(
        report: Report,
        selfKeyId: String? = null,
        seen: MutableSet<String> = mutableSetOf(),
        verifier: (ByteArray, ByteArray, ByteArray) -> Boolean = { pk, data, sig ->
            SignatureVerifier.verify(pk, data, sig)
        }
    ): Verdict {
        // 신고 대상이 자기 자신이면 거부
        if (selfKeyId != null && report.subjectKeyId.isNotBlank() &&
            report.subjectKeyId.equals(selfKeyId, ignoreCase = true)) {
            return Verdict(Decision.REJECT_SELF_REPORT, report.kind, "자기 자신에 대한 신고는 받지 않습니다")
        }
        if (report.kind == Kind.UNKNOWN || report.evidence.size < MIN_EVIDENCE_BYTES) {
            return Verdict(Decision.REJECT_NO_EVIDENCE, report.kind, "프로토콜 위반 증거 없음 · 신고 문구만으로는 세션을 차단하지 않습니다")
        }
        if (report.signature.isEmpty() || report.reporterPublicKey.isEmpty()) {
            return Verdict(Decision.REJECT_UNSIGNED, report.kind, "서명 없는 신고는 받지 않습니다")
        }
        val valid = try {
            verifier(report.reporterPublicKey, report.signedPayload(), report.signature)
        } catch (_: Throwable) {
            false
        }
        if (!valid) {
            return Verdict(Decision.REJECT_UNSIGNED, report.kind, "신고 서명이 맞지 않습니다 · 변조 의심")
        }
        // evidence 한 덩이 = 한 사건. 같은 증거로 다른 시각·문구를 붙여 재제출해도 거부
        val fingerprint = "${sha256Hex(report.evidence)}|${report.subjectKeyId}|${report.kind.name}"
        if (!seen.add(fingerprint)) {
            return Verdict(Decision.REJECT_DUPLICATE, report.kind, "이미 처리한 신고입니다")
        }
        return Verdict(Decision.ACCEPT, report.kind, "증거 확인 · ${report.kind.label}" +
            if (report.claim.isBlank()) "" else " (신고 문구: ${report.claim.take(40)})")
    }

    /**
     * 신고 종류를 SentinelEngine.EventType으로 매핑한다.
     * UNKNOWN은 MALFORMED_HANDSHAKE와 같은 UNAUTHENTICATED_PACKET이 된다.
     */
    fun toEventType(kind: Kind): SentinelEngine.EventType = when (kind) {
        Kind.SIGNATURE_MISMATCH -> SentinelEngine.EventType.TAMPERED_PACKET
        Kind.REPLAYED_FRAME -> SentinelEngine.EventType.RATCHET_DESYNC
        Kind.TAMPERED_POLICY -> SentinelEngine.EventType.DOWNGRADE_ATTEMPT
        Kind.KEY_CHANGE_CONFLICT -> SentinelEngine.EventType.KEY_CHANGE_MISMATCH
        Kind.MALFORMED_HANDSHAKE -> SentinelEngine.EventType.UNAUTHENTICATED_PACKET
        Kind.UNKNOWN -> SentinelEngine.EventType.UNAUTHENTICATED_PACKET
    }

    /** 로컬 관측 검토: 종류가 알려져 있고 evidence가 충분하면 ACCEPT_LOCAL */
    fun local(kind: Kind, evidence: ByteArray): Verdict =
        if (kind == Kind.UNKNOWN || evidence.size < MIN_EVIDENCE_BYTES) {
            Verdict(Decision.REJECT_NO_EVIDENCE, kind, "로컬 관측 증거 부족")
        } else {
            Verdict(Decision.ACCEPT_LOCAL, kind, "로컬 관측 · ${kind.label}")
        }

    /**
     * 원격 신고. 신고자가 서명한 페이로드는 대상 키 id·종류·evidence 지문·시각을 한 줄로 묶은 것이다.
     */
    data class Report(
        val reporterPublicKey: ByteArray,
        val subjectKeyId: String,
        val kind: Kind,
        val evidence: ByteArray,
        val signature: ByteArray,
        val claim: String = "",
        val atMillis: Long = 0L
    ) {
        fun signedPayload(): ByteArray =
            "PULSAR/v6/report|$subjectKeyId|${kind.name}|${sha256Hex(evidence)}|$atMillis"
                .toByteArray(Charsets.UTF_8)
    }

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
}
