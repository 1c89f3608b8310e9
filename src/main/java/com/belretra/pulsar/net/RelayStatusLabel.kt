package com.belretra.pulsar.net

/**
 * 릴레이 상태 표시 문구와 스위치 톤을 한곳에서 정한다.
 */
object RelayStatusLabel {

    /**
     * Must match the streamReady text in headline so callers can compare against it.
     */
    const val ONLINE_OK = "온라인 · 스트림 정상"

    /** 상태 스위치의 켜짐/대기/꺼짐 톤. */
    enum class Tone { OK, WAIT, OFF }

    /**
     * 최상위 한 줄 = '지금 시스템이 무슨 상태인가'.
     *
     * [airGap] 이 켜져 있으면 다른 사유보다 먼저 그 사실을 알린다.
     */
    fun headline(
        online: Boolean,
        streamReady: Boolean,
        paused: Boolean,
        retryInSeconds: Int,
        airGap: Boolean = false,
    ): String = when {
        airGap -> "오프라인 전용 · 릴레이 꺼짐"
        !online -> "오프라인"
        // In the headline a pending retry outranks paused. detail checks paused first, so the two
        // lines can show different reasons.
        retryInSeconds > 0 -> "전송 제한(429) · ${retryInSeconds}초 후 자동 복구"
        paused -> "온라인 · 수신 서비스가 대신 듣는 중"
        streamReady -> "온라인 · 스트림 정상"
        else -> "온라인 · 스트림 재연결 중"
    }

    /**
     * 스위치 자체의 on/off/대기. [airGap] 이나 오프라인이면 OFF, 스트림이 정상일 때만 OK,
     * 그 밖(전송 제한, 서비스가 대신 듣는 중, 재연결 중)은 WAIT.
     */
    fun tone(
        online: Boolean,
        streamReady: Boolean,
        paused: Boolean,
        retryInSeconds: Int,
        airGap: Boolean = false,
    ): Tone = when {
        airGap -> Tone.OFF
        !online -> Tone.OFF
        else -> when {
            retryInSeconds > 0 -> Tone.WAIT
            // Paused still gives WAIT even when the stream is ready. OK needs online, no retry
            // pending, not paused, and ready.
            !paused && streamReady -> Tone.OK
            else -> Tone.WAIT
        }
    }

    /**
     * 헤드라인 아래에 보여 줄 자세한 설명 한 줄.
     */
    fun detail(
        online: Boolean,
        streamReady: Boolean,
        paused: Boolean,
        retryInSeconds: Int,
        topicCount: Int,
        airGap: Boolean = false,
    ): String = when {
        airGap -> "Paranoid Air-Gap 이 켜져 있어 인터넷으로 나가지 않습니다. 가까운 기기끼리만 오갑니다."
        !online -> "인터넷이 없습니다. 와이파이나 데이터를 켜면 자동으로 다시 연결합니다."
        paused ->
            "화면이 꺼진 동안에는 백그라운드 수신 서비스가 같은 암호문 토픽을 듣습니다. " +
                "들어오면 즉시 이어받습니다."
        retryInSeconds > 0 ->
            "공개 릴레이가 요청을 제한했습니다(429). ${retryInSeconds}초 뒤 자동으로 다시 붙고, " +
                "그동안 보낸 메시지는 큐에 남습니다. 계속 걸리면 아래 [서버 바꾸기]에서 " +
                "relay.example ↔ ntfy.envs.net ↔ ntfy.sh 를 바꿔 보세요 — " +
                "서버마다 한도가 따로입니다."
        streamReady -> "수신 스트림이 열려 있습니다 · 암호문 토픽 ${topicCount}개 · 평문 0바이트."
        else -> "구독을 다시 여는 중입니다. 잠시 뒤에도 이 상태면 아래 버튼을 눌러 주세요."
    }

    /**
     * 릴레이 서버 한 줄. 프리셋 목록에서의 위치에 따라 (기본)/(예비 n)/(직접 입력)을 붙인다.
     */
    fun serverLine(baseUrl: String): String {
        val url = baseUrl.trim()
        // A blank or whitespace-only URL is shown as still being checked.
        if (url.isEmpty()) return "릴레이 · 확인 중"
        // The trimmed URL is compared with the first element of each preset pair. With duplicates
        // the first match wins, and no match gives -1.
        val presetIndex = RelayProSettings.PRESET_RELAY_SERVERS.indexOfFirst { it.first == url }
        val label = when (presetIndex) {
            -1 -> " (직접 입력)"
            // A URL at index 2 shows " (예비 2)".
            0 -> " (기본)"
            else -> " (예비 $presetIndex)"
        }
        return "릴레이 · $url$label"
    }
}
