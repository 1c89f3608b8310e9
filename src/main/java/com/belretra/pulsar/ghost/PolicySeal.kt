package com.belretra.pulsar.ghost

/**
 * 방별 "정책 서명 봉인" — 마지막으로 수락한 GhostPolicy의 서명을 [SealStore]에 저장하고,
 * 다음 검증 때 정책이 변조/강등/키 불일치 중 무엇인지 구분한다.
 *
 * 설계 포인트
 * - 서명 시각(atMillis)은 처음 봉인할 때의 시각으로 고정한다. 같은 정책을 다시 서명해도
 *   같은 MAC이 나오게 한다.
 * - 검증할 때마다 봉인 시각으로 다시 서명해 저장된 MAC과 비교한다.
 * - 저장 레코드 전체에도 MAC을 붙여 밖에서 고친 기록을 가려낸다.
 */
class PolicySeal(
    private val key: PolicyMacKey?,
    private val store: SealStore
) {
    /** 방 ID별 봉인 레코드 저장소. [forget]은 null을 써서 기록을 폐기한다. */
    interface SealStore {
        fun read(roomId: String): String?
        fun write(roomId: String, value: String?)
    }

    data class Stored(
        val macHex: String,
        val keyId: String,
        val atMillis: Long,
        val canonicalHash: String,
        val profileRank: Int,
        /** 저장 레코드의 MAC이 현재 키로 맞는지. */
        val recordValid: Boolean = true
    )

    data class Result(
        val verdict: PolicySigner.Verdict,
        /** 이 접속이 사용할 정책. 거부되면 verify의 fallback(기본 [GhostPolicy.DEFAULT])이 들어간다. */
        val policy: GhostPolicy,
        val note: String
    ) {
        /**
         * UNSIGNED is accepted, since a first seal adopts the policy as given.
         */
        val accepted: Boolean get() = verdict == PolicySigner.Verdict.OK ||
            verdict == PolicySigner.Verdict.UNSIGNED
    }

    /** 적용할 정책을 서명해 저장한다. 서명이나 레코드를 만들 수 없으면 false. */
    fun sign(roomId: String, policy: GhostPolicy, now: Long = System.currentTimeMillis()): Boolean {
        val signed = PolicySigner.sign(policy, key, now) ?: return false
        val record = encodeStored(signed)
        if (record.isEmpty()) return false
        store.write(roomId, record)
        return true
    }

    /**
     * 저장된 봉인과 대조해 [policy]를 검증한다. 봉인 기록이 없으면 이번 정책을 한 번 채택하고
     * 봉인한다.
     */
    fun verify(
        roomId: String,
        policy: GhostPolicy,
        fallback: GhostPolicy = GhostPolicy.DEFAULT,
        now: Long = System.currentTimeMillis()
    ): Result {
        if (key == null) {
            return Result(PolicySigner.Verdict.NO_KEY, fallback,
                "정책 서명 키를 쓸 수 없습니다 · 저장 정책을 신뢰하지 않고 기본값 유지")
        }
        val raw = store.read(roomId)
        val prior = parseStored(raw)
        // Text that is present but unparseable counts as tampering, not as a missing seal, so
        // corrupting a record cannot get a new policy adopted as UNSIGNED.
        if (prior == null && !raw.isNullOrBlank()) {
            return Result(PolicySigner.Verdict.BAD_MAC, fallback,
                "정책 봉인 기록이 변조됐습니다 · 기본값으로 되돌림")
        }
        // Reusing the sealed time makes re-signing an unchanged policy give the same MAC; `now` is
        // used only for a first seal.
        val at = prior?.atMillis ?: now
        val remoteSig = PolicySigner.sign(policy, key, at)
            ?: return Result(PolicySigner.Verdict.NO_KEY, fallback,
                "정책 서명 키를 쓸 수 없습니다 · 저장 정책을 신뢰하지 않고 기본값 유지")

        // 1) 봉인 기록이 없으면 이번 정책을 채택하고 봉인한다.
        if (prior == null) {
            store.write(roomId, encodeStored(remoteSig))
            return Result(PolicySigner.Verdict.UNSIGNED, policy,
                "구버전 정책 · 한 번 채택 후 서명")
        }

        // 2) 레코드 MAC부터 확인해 이후 필드를 신뢰할 수 있게 한다.
        if (!prior.recordValid) {
            return Result(PolicySigner.Verdict.BAD_MAC, fallback,
                "정책 봉인 기록이 변조됐습니다 · 기본값으로 되돌림")
        }
        // 3) 봉인한 키와 현재 키가 같은지 확인한다.
        if (prior.keyId != key.keyId) {
            return Result(PolicySigner.Verdict.WRONG_KEY, fallback,
                "정책 서명 키 불일치(${prior.keyId} ≠ ${key.keyId}) · 변조 의심 · 기본값으로 되돌림")
        }

        // 4) 봉인 시각으로 다시 서명해 저장된 MAC과 비교한다.
        val expected = PolicySigner.sign(policy, key, prior.atMillis)
            ?: return Result(PolicySigner.Verdict.NO_KEY, fallback,
                "정책 서명 재계산 실패 · 기본값 유지")
        if (!expected.macHex.equals(prior.macHex, ignoreCase = true)) {
            // The rank read from the record is trusted here because the record MAC was checked in
            // step 2.
            val downgradeEvidence = policy.profile.rank < prior.profileRank
            return Result(
                if (downgradeEvidence) PolicySigner.Verdict.DOWNGRADED else PolicySigner.Verdict.BAD_MAC,
                fallback,
                if (downgradeEvidence) "정책 등급 강등 감지(서명 불일치) · 저장 정책 폐기 · 기본값 유지"
                else "정책 서명 불일치 · 변조 의심 · 저장 정책 폐기 · 기본값 유지"
            )
        }
        // MAC은 맞지만 저장된 정규화 해시가 다르면 레코드를 새로 쓴다.
        if (!expected.hash.equals(prior.canonicalHash, ignoreCase = true)) {
            // remoteSig was signed at prior.atMillis, so the rewrite keeps the original seal time.
            store.write(roomId, encodeStored(remoteSig))
        }
        return Result(PolicySigner.Verdict.OK, policy,
            "정책 서명 검증 OK · ${policy.badgeLabel()}")
    }

    /** 방의 봉인 기록을 폐기한다. */
    fun forget(roomId: String) = store.write(roomId, null)

    private fun encodeStored(signed: PolicySigner.Signed): String {
        val body = "${signed.macHex}|${signed.keyId}|${signed.atMillis}|" +
            "${signed.hash}|${signed.policy.profile.rank}"
        // Without a key the result is "", which sign treats as failure.
        val localKey = key ?: return ""
        val mac = localKey.mac((RECORD_DOMAIN + body).toByteArray(Charsets.UTF_8))
            ?: return ""
        val hex = mac.joinToString("") { "%02x".format(it) }
        return "$body|$hex"
    }

    private fun parseStored(raw: String?): Stored? = runCatching {
        if (raw.isNullOrBlank()) return@runCatching null
        val parts = raw.split('|')
        if (parts.size < 5) return@runCatching null
        val body = parts.take(5).joinToString("|")
        val expectedMac = key?.mac((RECORD_DOMAIN + body).toByteArray(Charsets.UTF_8))
        // A record with only five fields still parses, but with recordValid = false, so verify
        // rejects it in step 2. Fields after the sixth are ignored.
        val valid = expectedMac != null && parts.size >= 6 &&
            parts[5].equals(expectedMac.joinToString("") { "%02x".format(it) }, ignoreCase = true)
        // A non-numeric time or rank makes parsing fail, and verify then reports BAD_MAC.
        Stored(parts[0], parts[1], parts[2].toLongOrNull() ?: return@runCatching null,
            parts[3], parts[4].toIntOrNull() ?: return@runCatching null, valid)
    }.getOrNull()

    private companion object {
        // This domain prefix keeps the record MAC apart from policy MACs made with the same key.
        const val RECORD_DOMAIN = "PULSAR/v6/policy-seal-record|"
    }
}
