package com.belretra.pulsar.ptt

/**
 * 이어폰(블루투스/유선 헤드셋) 연결 변화 시 PTT 오디오 라우트를 정하는 순수 함수 정책.
 *
 *   - sessionActive = 현재 보안 통신 세션이 진행 중인가
 *   - pttActive     = 현재 PTT 가 누름 상태인가
 *
 * 라우트 변화만으로는 세션/PTT 유지 여부가 바뀌지 않는다 — 결정의 keepSession/keepPtt 는
 * 입력 상태를 그대로 따른다. 블루투스가 끊기면 라우트만 스피커로 되돌린다.
 */
object AudioRouteKeeper {

    enum class Route(val label: String) {
        SPEAKER("스피커"),
        EARPIECE("수화부"),
        BLUETOOTH("블루투스"),
        HEADSET("유선 헤드셋");
    }

    data class Decision(
        val route: Route,
        val keepSession: Boolean,
        val keepPtt: Boolean,
        val reason: String
    )

    /**
     * @param current 라우트 변화 직전의 라우트
     * @param next null 이면 가용한 출력 없음(예: 이어폰 막 분리됨) — 블루투스였다면 스피커로
     *   되돌리고, 아니면 현재 라우트를 유지한다.
     */
    fun onRouteChanged(
        current: Route,
        next: Route?,
        sessionActive: Boolean,
        pttActive: Boolean
    ): Decision {
        // 블루투스가 끊긴 자리는 스피커로 채운다.
        val route = next ?: if (current == Route.BLUETOOTH) Route.SPEAKER else current

        val reason = when {
            // This case is checked first, so a Bluetooth drop always gets its own message, even
            // when neither the session nor PTT is active.
            next == null && current == Route.BLUETOOTH ->
                "블루투스 끊김 · 스피커로 복귀 · 세션 유지"
            !sessionActive && !pttActive ->
                "${current.label} → ${route.label}"
            else -> "${current.label} → ${route.label} · 세션·PTT 유지"
        }
        /**
         * Only the route depends on next; keepSession and keepPtt always copy the inputs
         * unchanged.
         */
        return Decision(
            route = route,
            keepSession = sessionActive,   // 라우트 변화로는 세션을 끊지 않는다
            keepPtt = pttActive,           // 라우트 변화로는 PTT 송수신을 끊지 않는다
            reason = reason
        )
    }
}
