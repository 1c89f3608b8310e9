package com.belretra.pulsar.ghost

import java.security.MessageDigest

/**
 * 양 단말 정책 겹침 규칙 — 상대 제안을 받아들일지, 지금 내 정책을 유지할지 결정하고
 * 교환용 봉인 토큰(정규 문자열 + 해시)을 만든다.
 *
 * 규칙(위반 시 거절):
 *  1) 해시 무결성 — 수신 해시와 수신 정책의 재계산 값이 일치해야 한다(변조 검출).
 *  2) 버전은 1 이어야 한다.
 *  3) 보안 등급은 내리지 못한다 — 프로필·경로·보관 중 어느 하나라도 상대 제안이
 *     로컬보다 약하면 거절한다.
 *  4) 어느 축이든 상대가 더 강하면 축별 강한 쪽을 합친 정책으로 올리며 경고한다.
 *  5) 축이 모두 로컬 그대로라면 플래그(신원 확인·알림 숨김·메타데이터 최소화·
 *     캡처 차단)를 끄려는 제안도 거절한다.
 */
object PolicyValidator {

    /** 정책과 그 해시 — [encode]로 `정규 문자열`과 `해시` 두 줄이 된다. */
    data class Sync(val policy: GhostPolicy, val hash: String) {
        /**
         * This is rebuilt from the policy, not from the received text. Reordered or padded fields
         * still verify if their values match.
         */
        val canonical: String get() = PolicyValidator.canonical(policy)
    }

    enum class Verdict { ACCEPT, UPGRADE_WARNED, REJECT_HASH, REJECT_VERSION, REJECT_DOWNGRADE }

    data class Result(
        val verdict: Verdict,
        /** 거절이면 로컬 정책, 채택이면 합친 정책. */
        val effective: GhostPolicy,
        val detail: String,
    ) {
        val accepted: Boolean get() = verdict == Verdict.ACCEPT || verdict == Verdict.UPGRADE_WARNED
        /** 등급 하향(다운그레이드) 시도로 차단된 경우. */
        val downgradeBlocked: Boolean get() = verdict == Verdict.REJECT_DOWNGRADE
    }

    /**
     * 정책의 정규 문자열 — 양 단말이 이 문자열로 해시를 맞춘다.
     */
    fun canonical(p: GhostPolicy): String =
        "ghost-policy/${p.version}" +
            "|profile=${p.profile.name}" +
            "|transport=${p.transport.name}" +
            "|retention=${p.retention.name}" +
            "|identity=${if (p.requireMutualIdentityVerification) 1 else 0}" +
            "|notif=${if (p.hideNotificationContent) 1 else 0}" +
            "|meta=${if (p.minimizeMetadata) 1 else 0}" +
            "|capture=${if (p.restrictScreenCapture) 1 else 0}"

    fun hash(p: GhostPolicy): String = sha256(canonical(p))

    fun seal(p: GhostPolicy): Sync = Sync(p, hash(p))

    /** 수신 정책의 재계산 해시가 수신 해시와 일치하는지(대소문자 무시) — 가장 먼저 검사한다. */
    fun verify(sync: Sync): Boolean = sync.hash.equals(hash(sync.policy), ignoreCase = true)

    fun encode(sync: Sync): String = "${sync.canonical}\n${sync.hash}"

    fun encode(policy: GhostPolicy): String = encode(seal(policy))

    /** 두 줄(정규 문자열, 해시) 디코드. 손상된 포맷이면 null. */
    fun decode(text: String): Sync? = runCatching {
        // Blank lines are dropped and lines after the second are ignored, so trailing text does
        // not break decoding.
        val lines = text.trim().lines().filter { it.isNotBlank() }
        if (lines.size < 2) return null
        val canonical = lines[0].trim()
        val hash = lines[1].trim()
        // SHA-256 yields 32 bytes, which is 64 hex characters. Letter case is not checked here
        // because verify ignores it.
        if (hash.length != 64) return null
        Sync(parseCanonical(canonical) ?: return null, hash)
    }.getOrNull()

    fun parseCanonical(canonical: String): GhostPolicy? = runCatching {
        val head = canonical.substringBefore('|')
        if (!head.startsWith("ghost-policy/")) return null
        val version = head.substringAfter("ghost-policy/").toIntOrNull() ?: return null
        // Parts without '=' are dropped and a repeated key keeps its last value. A missing flag
        // reads as off, but a missing or unknown profile, transport or retention name fails the
        // parse.
        val fields = canonical.substringAfter('|').split('|').mapNotNull { part ->
            val key = part.substringBefore('=', "").trim()
            val value = part.substringAfter('=', "").trim()
            if (key.isEmpty()) null else key to value
        }.toMap()
        GhostPolicy(
            version = version,
            profile = SecurityProfile.entries.firstOrNull { it.name == fields["profile"] } ?: return null,
            transport = TransportMode.entries.firstOrNull { it.name == fields["transport"] } ?: return null,
            retention = RetentionMode.entries.firstOrNull { it.name == fields["retention"] } ?: return null,
            requireMutualIdentityVerification = fields["identity"] == "1",
            hideNotificationContent = fields["notif"] == "1",
            minimizeMetadata = fields["meta"] == "1",
            restrictScreenCapture = fields["capture"] == "1",
        )
    }.getOrNull()

    /**
     * 로컬 정책과 상대 제안을 겹친다.
     * 결과의 `effective`가 실제 적용될 정책이다 — 거절이면 [local] 그대로다.
     */
    fun negotiate(local: GhostPolicy, incoming: Sync): Result {
        // The hash is checked before the version, so a tampered version field is reported as
        // tampering rather than as a version mismatch.
        if (!verify(incoming)) {
            return Result(Verdict.REJECT_HASH, local,
                "정책 해시가 맞지 않습니다 · 변조 의심 · 지금 정책(${local.profile.title})을 유지합니다")
        }
        val v = incoming.policy
        if (v.version != 1) {
            return Result(Verdict.REJECT_VERSION, local,
                "정책 버전 불일치(v${v.version} ≠ v1) · 지금 정책을 유지합니다")
        }

        // Axes are checked before merging. One weaker axis rejects the whole proposal, even when
        // the other axes are stronger.
        val axisDrops = axisDowngrades(local, v)
        if (axisDrops.isNotEmpty()) {
            return Result(Verdict.REJECT_DOWNGRADE, local,
                "다운그레이드 시도 차단 · ${axisDrops.joinToString(" / ")}")
        }

        val effective = stricterOf(local, v)
        return if (effective == local) {
            // 축이 모두 로컬 그대로일 때만 플래그 하향을 거절 사유로 본다 —
            // 상향 시에는 합친 정책이 로컬 플래그를 그대로 유지한다.
            val flagDrops = flagDowngrades(local, v)
            if (flagDrops.isNotEmpty()) {
                Result(Verdict.REJECT_DOWNGRADE, local,
                    "다운그레이드 시도 차단 · ${flagDrops.joinToString(" / ")}")
            } else {
                Result(Verdict.ACCEPT, effective, "정책 합의 · " + effective.badgeLabel())
            }
        } else {
            Result(Verdict.UPGRADE_WARNED, effective,
                "상대가 더 강한 정책을 제안 · ${effective.badgeLabel()} 로 올립니다")
        }
    }

    /** 등급·경로·보관 축 중 상대 제안이 로컬보다 약해지는 항목. */
    fun axisDowngrades(local: GhostPolicy, incoming: GhostPolicy): List<String> {
        val drops = mutableListOf<String>()
        // Only a strictly lower rank counts as a drop. For example, local EXPIRE_ON_SESSION_END
        // (2) against incoming NORMAL (0) is a retention drop.
        if (incoming.profile.rank < local.profile.rank)
            drops += "보안 등급 ${local.profile.title} → ${incoming.profile.title}"
        if (incoming.transport.rank < local.transport.rank)
            drops += "전송 경로 ${local.transport.title} → ${incoming.transport.title}"
        if (incoming.retention.rank < local.retention.rank)
            drops += "보관 ${local.retention.title} → ${incoming.retention.title}"
        return drops
    }

    /** 로컬에서 켜져 있는데 상대 제안에서 꺼지는 플래그. */
    fun flagDowngrades(local: GhostPolicy, incoming: GhostPolicy): List<String> {
        val drops = mutableListOf<String>()
        if (local.requireMutualIdentityVerification && !incoming.requireMutualIdentityVerification)
            drops += "상호 신원 확인 끔"
        if (local.hideNotificationContent && !incoming.hideNotificationContent)
            drops += "알림 내용 숨김 끔"
        if (local.minimizeMetadata && !incoming.minimizeMetadata)
            drops += "메타데이터 최소화 끔"
        if (local.restrictScreenCapture && !incoming.restrictScreenCapture)
            drops += "화면 캡처 차단 끔"
        return drops
    }

    /**
     * 다운그레이드 항목 전체 — 축 하향과 플래그 하향.
     */
    fun downgrades(local: GhostPolicy, incoming: GhostPolicy): List<String> =
        axisDowngrades(local, incoming) + flagDowngrades(local, incoming)

    /**
     * 두 정책의 축별 더 강한 쪽 합집합 — 강화 방향 제안을 채택했을 때의 결과.
     */
    fun stricterOf(a: GhostPolicy, b: GhostPolicy): GhostPolicy = GhostPolicy(
        version = 1,
        profile = if (a.profile.rank >= b.profile.rank) a.profile else b.profile,
        transport = if (a.transport.rank >= b.transport.rank) a.transport else b.transport,
        retention = if (a.retention.rank >= b.retention.rank) a.retention else b.retention,
        requireMutualIdentityVerification = a.requireMutualIdentityVerification || b.requireMutualIdentityVerification,
        hideNotificationContent = a.hideNotificationContent || b.hideNotificationContent,
        minimizeMetadata = a.minimizeMetadata || b.minimizeMetadata,
        restrictScreenCapture = a.restrictScreenCapture || b.restrictScreenCapture,
    )

    /** SHA-256 → 대문자 hex (별도 라이브러리 없이 JVM MessageDigest). */
    private fun sha256(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(digest.size * 2)
        for (b in digest) {
            // Masking undoes sign extension, so byte -1 becomes 255 and prints "FF" instead of
            // producing a negative index.
            val v = b.toInt() and 0xFF
            sb.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
        }
        return sb.toString()
    }

    private val HEX = "0123456789ABCDEF".toCharArray()

    /** 코드 문자열을 비교용 정규형(대문자·하이픈 제거)으로. */
    fun normalizeCode(code: String): String =
        code.trim().uppercase().replace("-", "")
}
