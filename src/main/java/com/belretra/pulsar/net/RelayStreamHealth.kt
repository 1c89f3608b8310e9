package com.belretra.pulsar.net

/**
 * 수신 스트림 건강도 판정 순수 정책.
 */
object RelayStreamHealth {

    /**
     * 스트림이 조용해도 되는 최대 시간.
     *
     *  - [keepaliveObserved]=true: [KEEPALIVE_STALE_MILLIS].
     *  - 그렇지 않고 스트림이 [KEEPALIVE_FIRST_WINDOW_MILLIS] 보다 젊으면: 첫 keepalive 를
     *    기다리도록 [KEEPALIVE_FIRST_WINDOW_MILLIS].
     *  - 그 밖: [STALE_IDLE_MILLIS].
     */
    fun staleLimit(
        keepaliveObserved: Boolean,
        streamAgeMillis: Long = Long.MAX_VALUE,
    ): Long = when {
        keepaliveObserved -> KEEPALIVE_STALE_MILLIS
        // A negative age, or the default Long.MAX_VALUE, falls outside this range and gets the 30s
        // limit. With no keepalive, age 10s gives a 60s limit and age 90s gives 30s.
        streamAgeMillis in 0 until KEEPALIVE_FIRST_WINDOW_MILLIS -> KEEPALIVE_FIRST_WINDOW_MILLIS
        else -> STALE_IDLE_MILLIS
    }

    /**
     * 현재 스트림을 유지할지, 다시 연결할지 정한다.
     * [streamAgeMillis]: 스트림 시도 시작 이후 경과 시간.
     */
    fun decide(
        online: Boolean,
        paused: Boolean,
        streamActive: Boolean,
        streamReady: Boolean,
        streamAgeMillis: Long,
        idleMillis: Long,
        networkChanged: Boolean,
        keepaliveObserved: Boolean,
    ): Action {
        if (!online) return Action.OFFLINE
        if (paused) return Action.PAUSED
        // A network change forces a reconnect even if the current stream is ready.
        if (networkChanged) return Action.RECONNECT
        if (!streamActive) return Action.RECONNECT
        if (!streamReady) {
            // 아직 준비되지 않은 스트림은 연결 유예 시간 안에서만 유지한다.
            return if (streamAgeMillis in 0 until CONNECT_GRACE_MILLIS) Action.KEEP
            else Action.RECONNECT
        }
        // 막 열린 스트림은 유휴 시간을 따지지 않는다.
        if (streamAgeMillis in 0 until FRESH_STREAM_MILLIS) return Action.KEEP
        // The limit is inclusive. With a keepalive seen and the stream older than 2s, 80_000ms of
        // idle reconnects.
        if (idleMillis >= staleLimit(keepaliveObserved, streamAgeMillis)) return Action.RECONNECT
        return Action.KEEP
    }

    enum class Action { KEEP, RECONNECT, OFFLINE, PAUSED }

    const val FRESH_STREAM_MILLIS = 2_000L
    const val STALE_IDLE_MILLIS = 30_000L

    /** keepalive 를 아직 보지 못한 젊은 스트림에 주는 한계. */
    const val KEEPALIVE_FIRST_WINDOW_MILLIS = 60_000L

    /** keepalive 가 한 번이라도 목격된 스트림의 한계. */
    const val KEEPALIVE_STALE_MILLIS = 80_000L

    const val CONNECT_GRACE_MILLIS = 5_000L
}
