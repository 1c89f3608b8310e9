package com.belretra.pulsar.core

import java.security.MessageDigest
import java.util.Locale

/**
 * TRANSPARENCY LEDGER · 투명성 원장
 *
 * 보안 엔진들이 남기는 "방어 행동"을 해시 체인으로 묶인 로그에 기록한다.
 *
 * 핵심 성질:
 *   entry[i].prevHash == entry[i-1].hash
 *   entry[i].hash     == SHA-256("PULSAR-LEDGER|v1"|prevHash|seq|kind|detail|atMillis)
 *
 * 따라서 중간 기록 하나라도 변조되면, 그 지점의 재계산 해시가 저장된
 * 해시와 어긋난다. 검증은 체인을 처음부터 다시 계산해 첫 불일치 지점을
 * 보고한다.
 *
 * 본문(detail)은 줄바꿈을 없앤 한 줄 요약(최대 96자)으로만 보관한다.
 * 고정 용량을 넘으면 가장 오래된 항목을 폐기하고 그 해시(anchorHash)만
 * 남긴다 — 바로 다음 항목이 폐기된 꼬리의 마지막 해시를 prevHash로 들고
 * 있어 유한한 메모리에서도 재검증이 성립한다.
 */
class TransparencyLedger(
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val capacity: Int = 120
) {
    companion object {
        const val GENESIS = "GENESIS"
        const val MAX_DETAIL = 96
        const val VERSION = "PULSAR-LEDGER|v1"

        fun sha256Hex(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            val sb = StringBuilder(digest.size * 2)
            // Locale.ROOT keeps the uppercase hex digits the same on every device locale. padStart
            // makes 0x0A become "0A", so a SHA-256 hash is always 64 characters.
            for (b in digest) sb.append(((b.toInt() and 0xFF).toString(16).uppercase(Locale.ROOT).padStart(2, '0')))
            return sb.toString()
        }
    }

    data class Entry(
        val seq: Int,
        val kind: Kind,
        val detail: String,        // 한 줄 요약
        val atMillis: Long,
        val prevHash: String,      // 직전 항목의 hash, 첫 항목은 anchor 또는 GENESIS
        val hash: String
    ) {
        val shortHash: String get() = hash.take(8)
        val shortPrev: String get() = if (prevHash == GENESIS) "GENESIS" else prevHash.take(8)
        val shortKind: String get() = kind.name
    }

    enum class Kind(val label: String) {
        KEY_REKEY("키 교체 · Auto-Rekey"),
        SIGNED_UPDATE("서명 업데이트 검증"),
        SIGNED_UPDATE_REJECT("서명 업데이트 거부"),
        RASP_CHECK("RASP 점검"),
        RASP_LOCKDOWN("RASP 잠금 · 키 소각"),
        STRONGBOX_CHECK("StrongBox/TEE 점검"),
        ROOM_ISOLATION("방별 키 격리 점검"),
        PEER_KEY_CHANGE("상대 공개키 변경 확인"),
        GUARDIAN_BLOCK("AI Guardian 피싱 차단"),
        POLICY_CHANGE("Ghost Protocol 정책"),
        CONSTITUTION_CHECK("보안 헌법 검사"),
        CONSTITUTION_VIOLATION("보안 헌법 위반 · 차단"),
        TRUST_GRAPH("신뢰 그래프"),
        PORTABLE_IDENTITY("휴먬용 신원 카드"),
        MEDIA_PIPELINE("미디어 파이프라인"),
        IDENTITY_BINDING("채널 신원 결속"),
        INTENT_POLICY("의도 기반 정책 컴파일"),
        SENTINEL_INCIDENT("SENTINEL 사건 · 격리"),
        RATCHET_HANDSHAKE("하이브리드 핸드셰이크 · 레칫")
    }

    data class VerifyResult(
        val ok: Boolean,
        val checked: Int,
        val brokenAt: Int,         // 첫 불일치 항목의 인덱스, 없으면 -1
        val code: String           // "CHAIN_OK" / "CHAIN_BROKEN"
    )

    private val entries = mutableListOf<Entry>()
    private var anchorHash: String = GENESIS   // 폐기된 꼬리의 마지막 해시
    var appends = 0
        private set
    var verifies = 0
        private set
    var lastCheck: String = "미검증"
        private set
    var lastCode: String = ""
        private set

    private fun sanitize(detail: String): String {
        val oneLine = detail.replace('\n', ' ').replace('\r', ' ').trim()
        // Only \n and \r are replaced. A longer text becomes its first 95 characters plus "…", 96
        // in total.
        return if (oneLine.length <= MAX_DETAIL) oneLine else oneLine.take(MAX_DETAIL - 1) + "…"
    }

    val size: Int get() = entries.size
    val head: String get() = entries.lastOrNull()?.hash ?: GENESIS
    val headShort: String get() = head.take(16)
    val totalAppended: Int get() = appends

    /** 현재 항목들의 복사본. */
    fun entries(): List<Entry> = entries.toList()

    /** 새 항목을 기록한다. 체인의 현재 헤드를 prevHash로 사용한다. */
    fun append(kind: Kind, detail: String): Entry {
        val prev = head
        // seq goes on from the newest surviving entry, so trimming never reuses a number. If the
        // list is empty, numbering restarts at 1.
        val seq = (entries.lastOrNull()?.seq ?: 0) + 1
        val at = clock()
        val cleanDetail = sanitize(detail)
        // This format must match verifyChain byte for byte. Changing either side makes every
        // stored hash fail.
        val material = "$VERSION|$prev|$seq|${kind.name}|$cleanDetail|$at"
        val hash = sha256Hex(material.toByteArray(Charsets.UTF_8))
        val entry = Entry(seq, kind, cleanDetail, at, prev, hash)
        entries.add(entry)
        // 고정 용량 초과 시 가장 오래된 항목을 폐기하되, 그 hash를 anchor로 흡수해
        // 남은 체인의 첫 prevHash == anchorHash가 되도록 한다.
        while (entries.size > capacity) {
            // The dropped entry's hash becomes the anchor, so the oldest kept entry's prevHash
            // still links. With capacity 120, the 121st append drops seq 1.
            anchorHash = entries.removeAt(0).hash
        }
        appends++
        lastCheck = "기록 추가 · 재검증 필요"
        lastCode = "APPENDED"
        return entry
    }

    fun verify(): VerifyResult = verifyChain()

    /**
     * 전체 체인을 재검증한다. 각 항목에 대해:
     *  1) prevHash가 직전 항목의 hash(혹은 anchor)와 이어지는지,
     *  2) hash가 이어져야 할 prev와 내용으로부터 재계산한 결과와 일치하는지(본문 변조 탐지).
     * 첫 불일치 항목의 인덱스를 brokenAt으로 돌려준다.
     */
    fun verifyChain(): VerifyResult {
        verifies++
        var expectedPrev = anchorHash
        var brokenAt = -1

        entries.forEachIndexed { i, e ->
            val material = "$VERSION|$expectedPrev|${e.seq}|${e.kind.name}|${e.detail}|${e.atMillis}"
            val recomputed = sha256Hex(material.toByteArray(Charsets.UTF_8))
            val linkOk = e.prevHash == expectedPrev
            val bodyOk = recomputed == e.hash
            // Only the first failing index is kept. Later entries are still walked but cannot
            // overwrite it.
            if (!(linkOk && bodyOk) && brokenAt < 0) {
                brokenAt = i
            }
            // The next step advances to the stored hash, not the recomputed one, so one edited
            // entry does not also flag every entry after it.
            expectedPrev = e.hash
        }

        val ok = brokenAt < 0
        val line = if (ok) {
            "OK · ${entries.size}건 · 닻 ${anchorHash.take(8)}"
        } else {
            "체인 끊김 #${entries[brokenAt].seq}"
        }
        lastCheck = line
        lastCode = if (ok) "CHAIN_OK" else "CHAIN_BROKEN"
        return VerifyResult(ok, entries.size, brokenAt, lastCode)
    }

    /**
     * [시험 전용] 마지막 항목의 본문 끝에 " (조작)"을 붙여 변조를 시뮬레이션한다.
     * hash는 그대로 두므로 verify()가 그 지점에서 어긋남을 잡아낸다.
     */
    fun tamperLast(): Boolean {
        val last = entries.lastOrNull() ?: return false
        val idx = entries.size - 1
        // The hash is left unchanged, so verify() reports brokenAt as the last index.
        entries[idx] = last.copy(detail = last.detail + " (조작)")
        lastCheck = "시험 변조 · #${last.seq} 요약 변경"
        lastCode = "TAMPERED"
        return true
    }

    /**
     * 체인을 복구한다: 끊긴 지점에서부터 이후 항목을 모두 폐기하고,
     * 남은 건전한 접두부를 새 검증 가능 체인으로 인정한다.
     * 반환: 폐기된 항목 수.
     */
    fun repair(): Int {
        val result = verifyChain()
        if (result.ok) return 0
        // Only entries before brokenAt are kept. brokenAt 0 empties the list.
        val keep = entries.take(result.brokenAt.coerceAtLeast(0))
        val discarded = entries.size - keep.size
        entries.clear()
        entries.addAll(keep)
        // The anchor becomes the first kept entry's prevHash, or GENESIS when nothing remains.
        anchorHash = entries.firstOrNull()?.prevHash ?: GENESIS
        lastCheck = "깨진 ${discarded}건 폐기 · ${entries.size}건 유지"
        lastCode = "REPAIRED"
        return discarded
    }

    /** UI용 한 줄 요약(최근 헤드 + 마지막 검증). */
    fun summary(): String =
        "${entries.size}건 · 마지막 $headShort · $lastCheck"

    /** 사람이 읽는 체인 상태 요약 문자열. */
    fun chainStatus(): String {
        if (entries.isEmpty()) return "기록 없음 · 닻 ${anchorHash.take(8)}"
        val first = entries.first()
        // This checks only the first link against the anchor and recomputes no hash.
        val broken = first.prevHash != anchorHash
        return "${entries.size}건 · 시작 ${first.shortPrev} → 끝 $headShort · ${if (broken) "시작 고리 불일치" else "연결 OK"}"
    }
}
