package com.belretra.pulsar.core

import com.belretra.pulsar.crypto.Hkdf
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * 1회용 초대 토큰. 모든 초대는 기본 [DEFAULT_TTL_MILLIS] 후 만료된다.
 *
 *  - 토큰: 128비트 무작위, 형식 `"PT1." + base64url(rand)`.
 *  - 등록: [Book.issueFor] — (token ↔ code)를 발급·만료 시각과 함께 보관.
 *  - 소비: [Book.redeem] — 토큰이 정확히 1번만 통과(단일 사용)하고, 만료 후에는 거부된다.
 *    사용한 토큰 해시는 [UsedTokenStore]에 기록된다.
 *  - 결속(binding): [bind]/[verifyBinding] — 토큰에서 유도한 임시 키로 짧은 태그를 눌러
 *    (토큰, 코드) 쌍에 묶는다. 토큰·코드 중 하나만 바꾸면 태그가 불일치.
 *
 * 토큰 휘발 상태([Book])는 동기화 보호.
 */
object InviteToken {
    const val PREFIX = "PT1"
    const val BITS = 128
    private const val CLAIM_INFO = "PULSAR/v6/invite/claim"

    /** 기본 초대 수명 — 24시간. */
    const val DEFAULT_TTL_MILLIS = 24 * 60 * 60 * 1000L

    /** 새 1회용 초대 토큰. */
    fun issue(random: SecureRandom = SecureRandom()): String {
        val bytes = ByteArray(BITS / 8).also { random.nextBytes(it) }
        val body = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        return "$PREFIX.$body"
    }

    /** 토큰 형식 검사(서명이 아니라 모양만). */
    fun isWellFormed(token: String): Boolean {
        val t = token.trim()
        if (!t.startsWith("$PREFIX.")) return false
        val b = t.substringAfter('.')
        if (b.length < 22 || !b.all { it.isLetterOrDigit() || it == '-' || it == '_' }) return false
        return runCatching { Base64.getUrlDecoder().decode(b).size >= BITS / 8 }.getOrDefault(false)
    }

    /** 토큰에서 유도한 임시 대칭 키(32바이트) — HKDF, 도메인 분리. 호출 후 0으로 지울 것. */
    fun claimKey(token: String): ByteArray =
        Hkdf.derive(token.trim().toByteArray(), ByteArray(0), CLAIM_INFO.toByteArray(), 32)

    /** 토큰의 사용 추적용 해시(원문 대신 저장·대조). */
    fun tokenHash(token: String): String = sha256Hex(token.trim())

    // ── 결속 MAC: (token, code) ──────────────────────────────────────────

    /**
     * 토큰 키로 (code)를 눌러 64비트 결속 태그(16진 16자). 토큰에 묶이므로 code만 바꾼
     * 쪽은 못 맞춘다.
     */
    fun bind(token: String, code: String): String {
        val key = claimKey(token)
        return try {
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
            val d = mac.doFinal(code.trim().uppercase().toByteArray())
            // 64비트를 16진 16자 표현으로(고정 길이, 제로패딩).
            d.take(8).joinToString("") { "%02x".format(it) }
        } finally {
            key.fill(0)
        }
    }

    /** (토큰, 코드, 태그) 결속이 유효한가 — 상수 시간 비교. */
    fun verifyBinding(token: String, code: String, tag: String): Boolean {
        if (tag.length != 16) return false
        val expect = bind(token, code)
        var diff = 0
        for (i in expect.indices) diff = diff or (expect[i].code xor tag[i].code)
        return diff == 0
    }

    // ── 휘발 상태 관리 ────────────────────────────────────────────────────

    data class Token(val value: String, val code: String, val issuedAtMillis: Long, val expiresAtMillis: Long) {
        /** 이미 만료됐는가(0 = 만료 없음). */
        val expired: Boolean get() = expiresAtMillis in 1..System.currentTimeMillis()

        /** 주어진 시각(now) 기준 만료됐는가. */
        fun isExpired(nowMillis: Long): Boolean = expiresAtMillis in 1..nowMillis
    }

    /**
     * **사용한** 토큰 해시의 집합. 구현은 호출부 책임.
     */
    interface UsedTokenStore {
        fun isUsed(hash: String): Boolean
        fun markUsed(hash: String)

        /** 휘발 구현(재시작 시 비워짐). 256개를 넘으면 하나를 버린다. */
        class InMemory : UsedTokenStore {
            private val used = LinkedHashSet<String>()
            @Synchronized override fun isUsed(hash: String) = used.contains(hash)
            @Synchronized override fun markUsed(hash: String) {
                used.add(hash)
                if (used.size > 256) used.remove(used.first())
            }
            @Synchronized fun size(): Int = used.size
        }
    }

    data class Redeem(val status: RedeemStatus, val code: String = "", val note: String = "") {
        val ok: Boolean get() = status == RedeemStatus.OK
    }
    enum class RedeemStatus { OK, UNKNOWN, EXPIRED, ALREADY_USED }

    /**
     * 초대 발급·소비 장부. 토큰→(code, 만료, 사용) 매핑을 휘발 보관, 사용한 토큰 해시는
     * [store]에. redeem은 발급된 토큰 중 정확히 1번 미만료 사용만 OK(단일 사용).
     * [ttlMillis] 0 = 만료 없음.
     * [clock]은 현재 시각 공급자.
     */
    class Book(
        private val clock: () -> Long = { System.currentTimeMillis() },
        private val random: SecureRandom = SecureRandom(),
        private val store: UsedTokenStore? = null,
    ) {
        private companion object {
            const val MAX_ENTRIES = 32
        }

        private class Entry(val code: String, val issuedAt: Long, val expiresAt: Long, var usedAt: Long = 0L)
        private val entries = LinkedHashMap<String, Entry>()

        /**
         * code에 대한 초대를 발급한다. [ttlMillis] 후 만료(기본 24시간).
         */
        @Synchronized
        fun issueFor(code: String, ttlMillis: Long = DEFAULT_TTL_MILLIS): Token {
            val v = issue(random)
            val now = clock()
            val exp = if (ttlMillis > 0) now + ttlMillis else 0L
            entries[v] = Entry(code.trim().uppercase(), now, exp)
            trim()
            return Token(v, code.trim().uppercase(), now, exp)
        }

        @Synchronized
        fun redeem(token: String): Redeem {
            val t = token.trim()
            val tHash = tokenHash(t)
            // 사용 기록이 1차 판정.
            if (store?.isUsed(tHash) == true) {
                return Redeem(RedeemStatus.ALREADY_USED, entries[t]?.code.orEmpty(), "이미 사용된 초대 토큰")
            }
            val e = entries[t] ?: return Redeem(RedeemStatus.UNKNOWN, note = "모르는 초대 토큰")
            val now = clock()
            if (e.expiresAt in 1..now) return Redeem(RedeemStatus.EXPIRED, e.code, "초대 토큰 만료")
            if (e.usedAt > 0) return Redeem(RedeemStatus.ALREADY_USED, e.code, "이미 사용된 초대 토큰")
            e.usedAt = now
            // 사용 기록을 남겨 재사용을 막는다. 기록 실패는 무시.
            runCatching { store?.markUsed(tHash) }
            return Redeem(RedeemStatus.OK, e.code, "초대 토큰 사용 · 방 ${e.code.takeLast(4)}")
        }

        /**
         * 초대 링크에 담긴 1회용 토큰을 인수한다. 사용 기록이 있으면 거부하고,
         * 이 장부가 발급한 토큰이면 [redeem]의 단일 사용·만료 규칙을 그대로 따른다.
         * 모르는 토큰이면 사용 기록만 남기고 통과.
         */
        @Synchronized
        fun redeemLink(token: String): Redeem {
            val t = token.trim()
            if (!isWellFormed(t)) return Redeem(RedeemStatus.UNKNOWN, note = "형식이 아닌 초대 토큰")
            val tHash = tokenHash(t)
            if (store?.isUsed(tHash) == true) {
                return Redeem(RedeemStatus.ALREADY_USED, entries[t]?.code.orEmpty(), "이미 사용된 초대 토큰")
            }
            // 정식 발급 토큰이면 그 장부로 단일 사용·만료를 판정.
            if (entries[t] != null) return redeem(t)
            // 외부/공개 링크 토큰 — 최초 1회만 받아들이고 사용 기록. 재사용은 위 분기에서 거부.
            runCatching { store?.markUsed(tHash) }
            return Redeem(RedeemStatus.OK, "", "외부 초대 토큰 · 이 기기에서 처음 사용(로컬 단회 기록)")
        }

        /** 아직 안 쓴 발급 토큰 수. */
        @Synchronized fun outstanding(): Int = entries.values.count { it.usedAt == 0L }

        /** 사용한 초대 수. */
        @Synchronized fun usedCount(): Int = entries.values.count { it.usedAt > 0L }

        @Synchronized fun wipe() { entries.keys.toList().forEach { entries.remove(it) }; entries.clear() }

        private fun trim() {
            if (entries.size <= MAX_ENTRIES) return
            entries.keys.take(entries.size - MAX_ENTRIES).forEach { entries.remove(it) }
        }
    }

    private fun sha256Hex(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }

}
