package com.belretra.pulsar.core

/**
 * PermissionLease — 권한을 시간·범위·횟수로 한정해 빌려주고 회수하는 동적 게이트.
 * "위치 30분 공유", "파일 접근 5분", "마이크 1회" 같은 권한 리스를 관리한다.
 *
 * Clock은 주입식이라 결정적 테스트가 가능하고, 한국어 표시 라벨을 직접 제공한다.
 */
object PermissionLease {

    /**
     * 보호 자원 범위 — 한국어 표시 라벨 포함.
     */
    enum class Scope(val label: String) {
        LOCATION("위치"),
        FILES("파일"),
        MIC("마이크"),
        CAMERA("카메라"),
        CONTACTS("연락처"),
    }

    /**
     * 한 항목의 검사 결과 — 한국어 표시 라벨 포함.
     */
    enum class Verdict(val label: String) {
        OK("사용 가능"),
        NONE("허용 없음"),
        EXPIRED("만료됨"),
        EXHAUSTED("단회 소진"),
    }

    /** 유지 시간 한도 — 단회 리스는 더 짧게. */
    const val DEFAULT_LEASE_MILLIS: Long = 30L * 60 * 1_000L   // 30분
    const val SINGLE_USE_MILLIS: Long = 5L * 60 * 1_000L       // 5분 (단회 리스 만료 상한)

    /**
     * 리스 1건 불변체 — 자원·시작/만료·단회 여부·사용 카운트.
     */
    data class Lease(
        /** 리스 대상 자원 범위. */
        val scope: Scope,
        /** 발급 시각(epoch ms). */
        val grantedAtMillis: Long,
        /** 만료 시각(epoch ms) — 단회 리스는 [SINGLE_USE_MILLIS] 이하로 캡된다. 0 = 자동 만료 안 함(주의). */
        val expiresAtMillis: Long,
        /** true면 단회 사용 후 자동 만료(1샷 권한). */
        val singleUse: Boolean,
        /** 남은 사용 횟수. 단회=1, 무제한=Int.MAX_VALUE. */
        val usesLeft: Int,
        /** 발급 사유 메모. */
        val note: String = "",
    ) {
        /** 발급부터 만료까지의 길이(ms), 0 이상. */
        val remainingMillis: Long get() = (expiresAtMillis - grantedAtMillis).coerceAtLeast(0)

        /** 한국어 한 줄 라벨 — 예: "위치 · 30분 · 단회". */
        val label: String get() = buildString {
            append(scope.label)
            append(" · ")
            // remainingMillis is the span from grant to expiry, not the time left from now, so a
            // 30-minute lease always shows 30.
            append(if (expiresAtMillis > 0) "${(remainingMillis / 60_000L).coerceAtLeast(0)}분" else "무제한")
            if (singleUse) append(" · 단회")
        }
    }

    /**
     * 결과 카드 — verdict와 (사용 시) 갱신된 리스, 안내 문구.
     */
    data class Grant(
        val verdict: Verdict,
        val lease: Lease? = null,
        val note: String = "",
    )

    /**
     * 책(book) — 리스들의 저장소. 모든 연산은 동기화된다.
     *
     * 정책:
     * - 만료된 리스는 검사 시점에 정리된다.
     * - [singleUse] 리스는 첫 [consume] 후 제거된다.
     */
    class Book(
        private val clock: () -> Long = { System.currentTimeMillis() },
    ) {
        private val leases = mutableMapOf<Scope, Lease>()
        private var issued = 0
        private var denied = 0

        /**
         * 권한 부여. 같은 scope 중복이면 최신 리스가 덮어쓴다.
         * @param durationMillis 유지 시간 — 0 또는 음수면 자동 만료 안 함.
         * @param singleUse true면 사용 후 자동 만료.
         */
        @Synchronized
        fun grant(
            scope: Scope,
            durationMillis: Long = DEFAULT_LEASE_MILLIS,
            singleUse: Boolean = false,
            note: String = "",
        ): Lease {
            val now = clock()
            // 단회 리스는 SINGLE_USE_MILLIS로 캡 — 짧은 만료가 안전 보장.
            val capped = when {
                // Checked before the single-use branch, so any negative duration becomes 0,
                // meaning no expiry.
                durationMillis < 0 -> 0L
                // Caps single-use leases at 5 minutes, and coerceAtLeast(1) stops a zero duration
                // from becoming 0 (unlimited): 0 gives 1 ms, 10 minutes gives 5 minutes.
                singleUse -> minOf(durationMillis, SINGLE_USE_MILLIS).coerceAtLeast(1L)
                else -> durationMillis
            }
            val expires = if (capped == 0L) 0L else now + capped
            val lease = Lease(
                scope = scope,
                grantedAtMillis = now,
                expiresAtMillis = expires,
                singleUse = singleUse,
                usesLeft = if (singleUse) 1 else Int.MAX_VALUE,
                note = note,
            )
            leases[scope] = lease
            // Counts every grant, including ones that replace an existing lease for the same
            // scope.
            issued++
            return lease
        }

        /**
         * 사용 가능 여부 검사 — 실제 사용 처리는 [consume].
         * 리스가 없거나 만료/소진이면 denied 카운트 증가, 만료/소진 리스는 폐기.
         */
        @Synchronized
        fun check(scope: Scope): Verdict {
            val lease = leases[scope] ?: return Verdict.NONE.also { denied++ }
            val now = clock()
            // Expiry 0 means "never expires", so the range starts at 1; a lease expires at the
            // exact millisecond now reaches expiresAtMillis.
            if (lease.expiresAtMillis in 1..now) {
                leases.remove(scope)
                denied++
                return Verdict.EXPIRED
            }
            if (lease.usesLeft <= 0) {
                leases.remove(scope)
                denied++
                return Verdict.EXHAUSTED
            }
            return Verdict.OK
        }

        /**
         * 만료/소진된 리스면 폐기하고 그 verdict를 반환, 리스가 없거나 사용 가능하면 null.
         */
        @Synchronized
        fun blockIfExhausted(scope: Scope): Verdict? {
            // Unlike check, a missing lease returns null and does not count as denied.
            val lease = leases[scope] ?: return null
            val now = clock()
            if (lease.expiresAtMillis in 1..now) {
                leases.remove(scope)
                denied++
                return Verdict.EXPIRED
            }
            if (lease.usesLeft <= 0) {
                leases.remove(scope)
                denied++
                return Verdict.EXHAUSTED
            }
            return null
        }

        /**
         * 만료/소진된 리스면 그 verdict를 반환. 아니면 단회 리스를 소진 상태(usesLeft=0)로 표시하고 null.
         */
        @Synchronized
        fun consumeIfLimited(scope: Scope): Verdict? {
            val verdict = blockIfExhausted(scope)
            if (verdict != null) return verdict
            val lease = leases[scope] ?: return null
            // The lease stays in the map with usesLeft 0, so the next check or blockIfExhausted
            // returns EXHAUSTED and removes it.
            if (lease.singleUse) leases[scope] = lease.copy(usesLeft = 0)
            return null
        }

        /**
         * 리스 사용 처리. OK일 때만 단회 리스의 카운트를 1 차감하고, 0이 되면 리스를 제거한다.
         */
        @Synchronized
        fun consume(scope: Scope): Grant {
            val verdict = check(scope)
            if (verdict != Verdict.OK) return Grant(verdict = verdict)
            val lease = leases[scope] ?: return Grant(verdict = Verdict.NONE)
            val newLease = if (lease.singleUse) {
                // 단회 — 한 사용 후 카운트 0 + leases에서 제거.
                lease.copy(usesLeft = lease.usesLeft - 1)
            } else {
                lease
            }
            // Single-use leases drop to 0 and are removed; other leases keep Int.MAX_VALUE, are
            // never decremented, and are written back unchanged.
            if (newLease.usesLeft <= 0) leases.remove(scope) else leases[scope] = newLease
            return Grant(verdict = Verdict.OK, lease = newLease, note = "${scope.label} 1회 사용")
        }

        /** 자원 한정 권한 회수 — 리스가 있었으면 true. */
        @Synchronized
        fun revoke(scope: Scope): Boolean = leases.remove(scope) != null

        /** 전체 회수. */
        @Synchronized
        fun revokeAll() { leases.clear() }

        /**
         * 처음 들어온 순서로 정렬된 활성 리스들. 만료된 리스는 제외된다.
         */
        @Synchronized
        fun active(): List<Lease> {
            val now = clock()
            // Filters by time only, without removing anything, so a lease left at usesLeft 0 still
            // appears. The map keeps insertion order, and re-granting a scope keeps its original
            // position.
            return leases.values.filter { it.expiresAtMillis == 0L || it.expiresAtMillis > now }
        }

        /** 누적 발급/거부 카운트. */
        val issuedCount: Int @Synchronized get() = issued
        val deniedCount: Int @Synchronized get() = denied

        /**
         * 한 줄 요약. 활성 리스가 비었으면 "공유 중인 권한 없음".
         */
        @Synchronized
        fun summary(): String {
            val items = active()
            if (items.isEmpty()) return "공유 중인 권한 없음"
            return items.joinToString(" · ") { lease ->
                val mins = if (lease.expiresAtMillis == 0L) -1L else (lease.expiresAtMillis - clock()) / 60_000L
                if (mins < 0) "${lease.scope.label} 무제한" else "${lease.scope.label} ${mins.coerceAtLeast(0)}분 남음"
            }
        }
    }
}
