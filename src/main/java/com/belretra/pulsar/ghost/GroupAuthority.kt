package com.belretra.pulsar.ghost

/**
 * 그룹 권한 경계(단일 진실원). 순수·결정적·무상태.
 *
 * 권한 매트릭스(멤버 등급 변경):
 *  - 등급 **유지/상향**: 허용 (이전과 같거나 더 보수적).
 *  - 본인 등급 **내림**: 허용.
 *  - **다른 멤버를 내림 강등**하려는 시도: 거부 — 관리자 포함.
 */
object GroupAuthority {

    enum class Deny(val code: String) {
        /** 허용 — 거부 사유 없음. */
        NONE("OK"),
        /** 권한 없음: 관리자가 다른 멤버의 보안 등급을 강등 시도. */
        ADMIN_DEMOTE("GROUP-ADMIN-DEMOTE"),
        /** 관리자가 아닌 요청자가 다른 멤버의 등급을 내리려 함. */
        NOT_MEMBER("GROUP-NOT-MEMBER"),
        /** 요청자 또는 대상이 비어 있음. */
        UNKNOWN("GROUP-UNKNOWN"),
    }

    data class Decision(val allowed: Boolean, val deny: Deny, val reason: String)

    /**
     * 멤버 등급 변경 판정. 매트릭스:
     *  1) requested ≥ current — 등급 유지·상향: 항상 허용.
     *  2) 본인이 자기 등급을 내림([actorId] == [targetId]): 허용.
     *  3) 관리자([actorIsAdmin])가 다른 멤버의 등급을 내림: [Deny.ADMIN_DEMOTE]로 거부.
     *  4) 그 외 다른 멤버의 등급을 내림: [Deny.NOT_MEMBER]로 거부.
     *
     * [actorId]나 [targetId]가 비어 있으면 [Deny.UNKNOWN]으로 거부한다.
     */
    fun reviewRankChange(
        actorId: String,
        targetId: String,
        actorIsAdmin: Boolean,
        currentRank: Int,
        requestedRank: Int,
    ): Decision {
        /**
         * Runs before every other rule, so blank or whitespace-only ids are denied even for a rank
         * keep or raise.
         */
        if (actorId.isBlank() || targetId.isBlank()) {
            return Decision(false, Deny.UNKNOWN, "요청자·대상이 비어 있습니다")
        }
        // (1) 등급 유지·상향 → 항상 허용 (더 보수적이라 수용).
        if (requestedRank >= currentRank) {
            // Checked before the self and admin rules, so anyone, admin or not, may keep or raise
            // any member's rank, e.g. 2 → 3.
            return Decision(true, Deny.NONE,
                "등급 유지/상향 · $currentRank → $requestedRank")
        }
        // (2) 본인 등급 하향 → 허용.
        if (actorId == targetId) {
            return Decision(true, Deny.NONE,
                "본인이 자기 등급을 내림 · $currentRank → $requestedRank")
        }
        // (3) 다른 멤버 하향 — 관리자도 거부.
        if (actorIsAdmin) {
            // Only a lowering of another member reaches here, so admin status changes the deny
            // code and never the outcome.
            return Decision(false, Deny.ADMIN_DEMOTE,
                "그룹 관리자는 다른 멤버의 보안 등급을 낮출 수 없습니다 ($currentRank → $requestedRank)")
        }
        return Decision(false, Deny.NOT_MEMBER,
            "다른 멤버의 등급을 낮출 권한이 없습니다 ($currentRank → $requestedRank)")
    }

    /** 나가기 결과 — 커밋된 새 세대(있으면) + 인간 사유. 새 세대가 있으면 회전된 것이다. */
    data class LeaveResult(val newEpoch: Int?, val note: String) {
        /**
         * Derived from newEpoch alone, so a result is never reported as rotated without a
         * committed epoch.
         */
        val rotated: Boolean get() = newEpoch != null
    }
}
