package com.belretra.pulsar.hypermesh.relay

/**
 * 다층 중계 자원 정책.
 *
 * 중계를 걸면 배터리·트래픽·저장공간을 **남의 메시지를 위해** 쓴다.
 *
 * 동작 원칙:
 * - 배터리 저하/열/절전/계량 → 중계 강도 제한 또는 중단
 * - 릴레이·보관·능동 프로브를 묶어서 ON/OFF
 */
class RelayResourcePolicy {

    /** 자원 상태 스냅샷. */
    data class ResourceSnapshot(
        val batteryPercent: Int,
        val isCharging: Boolean,
        val thermalStatus: Int = 0,            // 0=NONE … 6=SHUTDOWN (PowerManager 열 상태)
        val powerSaveMode: Boolean = false,
        val metered: Boolean = false,          // 계량제(셀룰러 등)
        val screenOn: Boolean = true,
    )

    enum class Mode { FULL, CONSERVATIVE, PAUSED, BLOCKED }

    /**
     * 자원 판단 결과 — 중계 여부와 강도를 함께 결정.
     *
     * @param maxRelayBytesPerMinute 분당 제3자 릴레이 바이트 상한 (0 이하=중계 불가).
     */
    data class ResourceDecision(
        val mode: Mode,
        val allowActiveProbe: Boolean,      // 능동 프로브 fallback 허용
        val allowThirdPartyRelay: Boolean,  // 내 폰을 제3자 중계 경로로 쓰는 것 허용
        val allowCustodyStore: Boolean,     // custody 보관 허용
        val scanIntervalMultiplier: Int,    // 스캔 주기 배율 (1=정상, 2=두 배, …)
        val maxRelayBytesPerMinute: Long,   // 분당 제3자 릴레이 상한
        val notes: List<String>,            // 사용자에게 보이는 근거
    ) {
        /** notes를 " · "로 이은 한 줄 상태. */
        fun noteLine(): String = notes.joinToString(" · ")
    }

    companion object {
        // 기본 임계값
        const val BATTERY_CAUTION = 30
        const val BATTERY_LOW = 15
        const val BATTERY_FLOOR = 5
        const val THERMAL_SEVERE = 3
        const val THERMAL_CRITICAL = 4

        // 분당 릴레이 데이터 예산 (바이트)
        const val FULL_RELAY_QUOTA = 100L * 1024 * 1024        // 100 MB/min
        const val LOW_BATTERY_RELAY_QUOTA = 10L * 1024 * 1024  // 10 MB/min
        const val POWER_SAVE_RELAY_QUOTA = 5L * 1024 * 1024    // 5 MB/min
    }

    /** 자원 스냅샷 → 중계 강도 결정. 우선순위: 열 > 배터리 > 절전 > 계량제 > 배터리 주의 > 정상. */
    fun evaluate(snapshot: ResourceSnapshot): ResourceDecision {
        val notes = mutableListOf<String>()
        // Clamping keeps out-of-range readings inside the thresholds: a battery value of -3 is
        // treated as 0, and a thermal value of 9 as 6, which still yields BLOCKED.
        val bat = snapshot.batteryPercent.coerceIn(0, 100)
        val charging = snapshot.isCharging
        val thermal = snapshot.thermalStatus.coerceIn(0, 6)

        // 열 — 가장 강한 차단
        if (thermal >= THERMAL_SEVERE) {
            // Thermal status 3 gives PAUSED, and 4 to 6 give BLOCKED. This check runs before every
            // battery check, so charging never lifts a thermal stop.
            notes += if (thermal >= THERMAL_CRITICAL) "발열 위험 · 중계 중단" else "발열 심각 · 중계 중단"
            return ResourceDecision(
                mode = if (thermal >= THERMAL_CRITICAL) Mode.BLOCKED else Mode.PAUSED,
                allowActiveProbe = false,
                allowThirdPartyRelay = false,
                allowCustodyStore = false,
                scanIntervalMultiplier = if (snapshot.powerSaveMode) 4 else 2,
                maxRelayBytesPerMinute = 0L,
                notes = notes,
            )
        }

        // 배터리 — 5% 이하이면 충전 없이 중계 중단
        if (bat <= BATTERY_FLOOR && !charging) {
            // Only the floor, low, metered and caution checks exempt a charging device. Power save
            // does not, so a device that is charging in power save still gets the 5 MB quota.
            notes += "배터리 ${bat}% · 타인 중계 중단"
            return ResourceDecision(
                mode = Mode.PAUSED,
                allowActiveProbe = false,
                allowThirdPartyRelay = false,
                allowCustodyStore = false,
                scanIntervalMultiplier = 4,
                maxRelayBytesPerMinute = 0L,
                notes = notes,
            )
        }

        // 배터리 15% 이하 — 능동 프로브·제3자 중계·보관 금지
        if (bat <= BATTERY_LOW && !charging) {
            // This runs before the power-save check, so at 10% battery with power save on the
            // quota is 0, not 5 MB.
            notes += "배터리 ${bat}% · 타인 중계 중지"
            return ResourceDecision(
                mode = Mode.CONSERVATIVE,
                allowActiveProbe = false,
                allowThirdPartyRelay = false,
                allowCustodyStore = false,
                scanIntervalMultiplier = 3,
                maxRelayBytesPerMinute = 0L,
                notes = notes,
            )
        }

        // 절전 모드
        if (snapshot.powerSaveMode) {
            notes += "절전 모드 · 능동 측정 OFF"
            return ResourceDecision(
                mode = Mode.CONSERVATIVE,
                allowActiveProbe = false,
                allowThirdPartyRelay = true,
                allowCustodyStore = true,
                scanIntervalMultiplier = 3,
                maxRelayBytesPerMinute = POWER_SAVE_RELAY_QUOTA,
                notes = notes,
            )
        }

        // 계량제 데이터 — 제3자 중계 금지
        if (snapshot.metered && !charging) {
            // A metered device that is charging skips both this check and the caution check, so it
            // reaches FULL with the 100 MB quota.
            notes += "종량제 데이터 · 타인 중계 중단"
            return ResourceDecision(
                mode = Mode.CONSERVATIVE,
                allowActiveProbe = true,
                allowThirdPartyRelay = false,
                allowCustodyStore = false,
                scanIntervalMultiplier = 2,
                maxRelayBytesPerMinute = 0L,
                notes = notes,
            )
        }

        // 배터리 30% 이하(충전 중 아님) — 능동 프로브 허용, 릴레이는 소량만
        if (bat <= BATTERY_CAUTION && !charging) {
            notes += "배터리 ${bat}% · 중계 쿼터 축소"
            return ResourceDecision(
                mode = Mode.CONSERVATIVE,
                allowActiveProbe = true,
                allowThirdPartyRelay = true,
                allowCustodyStore = true,
                scanIntervalMultiplier = 2,
                maxRelayBytesPerMinute = LOW_BATTERY_RELAY_QUOTA,
                notes = notes,
            )
        }

        // 정상 — 충전 중 또는 배터리 여유
        if (charging) notes += "충전 중 · 중계 여유"
        // When the device is not charging, notes stays empty here.
        return ResourceDecision(
            mode = Mode.FULL,
            allowActiveProbe = true,
            allowThirdPartyRelay = true,
            allowCustodyStore = true,
            scanIntervalMultiplier = 1,
            maxRelayBytesPerMinute = FULL_RELAY_QUOTA,
            notes = notes,
        )
    }

    /**
     * 바이트 요청이 허용 범위 내인지 검사.
     *
     * @return true = 허용, false = 거부 (중계 불허, 잘못된 크기 또는 쿼터 초과)
     */
    fun admitRelayBytes(
        decision: ResourceDecision,
        bytes: Int,
        usedBytesThisMinute: Long,
    ): Boolean {
        if (!decision.allowThirdPartyRelay) return false
        if (bytes <= 0) return false
        if (decision.maxRelayBytesPerMinute <= 0L) return false
        // The sum is computed in Long, so a large Int request cannot wrap around. Reaching the
        // quota exactly is allowed: 99 MB already used plus 1 MB is accepted, while plus 2 MB is
        // rejected.
        return usedBytesThisMinute + bytes <= decision.maxRelayBytesPerMinute
    }

    /** UI 요약 문구. */
    fun summary(decision: ResourceDecision): String {
        return when (decision.mode) {
            Mode.FULL -> "자원 정상"
            Mode.CONSERVATIVE -> "절전 중계"
            Mode.PAUSED -> "중계 중지"
            // Only the thermal-critical path produces BLOCKED, which is why this label names heat.
            Mode.BLOCKED -> "중계 차단 · 발열"
        }
    }
}
