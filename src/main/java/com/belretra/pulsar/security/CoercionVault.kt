/*
 * Tracks whether the screen runs in normal or decoy mode and builds the matching screen model.
 * engage switches to DECOY and stamps the time from the injected clock, while disengage returns to
 * NORMAL only when the caller reports a verified real PIN. The view method and the three
 * predicates at the end all read mode, so callers follow the state without their own checks.
 * Changes are synchronized, and the volatile fields allow reads without the lock.
 */
package com.belretra.pulsar.security

/**
 * 위장 상태 관리.
 * 위장 상태에서 연구자 화면은 실방 목록·초대 비밀코드·키관리·보내기를 표시하지 않고 '일반 채팅 없음'으로 가장한다.
 */
class CoercionVault(private val clock: () -> Long = { System.currentTimeMillis() }) {
    enum class Mode { NORMAL, DECOY }

    data class View(
        val mode: Mode,
        val rooms: List<String> = emptyList(),
        val messages: List<String> = emptyList(),
        val radioChannels: List<String> = emptyList(),
        val inviteCodeVisible: Boolean = false,
        val keysAccessible: Boolean = false,
        val sendsAllowed: Boolean = false,
        val recordRealEvents: Boolean = false,
        val notice: String = "",
    ) { val disguised: Boolean get() = mode == Mode.DECOY }

    @Volatile
    var mode: Mode = Mode.NORMAL
        private set

    @Volatile
    var engagedAtMillis: Long = 0L
        private set

    @Volatile
    var reason: String = ""
        private set

    private var engages = 0
    private var failedReleases = 0

    val engageCount: Int get() = synchronized(this) { engages }
    val failedReleaseCount: Int get() = synchronized(this) { failedReleases }

    @Synchronized
    fun engage(reason: String = "위장 PIN"): View {
        // Calling engage while already in decoy refreshes the time and reason but is not counted,
        // so two calls in a row leave engageCount at 1.
        if (mode != Mode.DECOY) engages += 1
        mode = Mode.DECOY
        engagedAtMillis = clock()
        this.reason = reason
        return view()
    }

    /** 진짜 PIN 재검증을 통과한 경우에만 해제. 미검증은 무시하고 실패 횟수만 증가. */
    @Synchronized
    fun disengage(realPinVerified: Boolean, reason: String = ""): Boolean {
        if (!realPinVerified) {
            failedReleases += 1
            return false
        }
        mode = Mode.NORMAL
        engagedAtMillis = 0L
        // A blank reason is replaced by a fixed label, so reason is never blank after a successful
        // release.
        this.reason = reason.ifBlank { "진짜 PIN 검증" }
        return true
    }

    @Synchronized
    fun reset() {
        mode = Mode.NORMAL
        engagedAtMillis = 0L
        reason = ""
        // Unlike disengage, reset also zeroes both counters.
        engages = 0
        failedReleases = 0
    }

    fun view(
        realRooms: List<String> = emptyList(),
        realMessages: List<String> = emptyList(),
        radioChannels: List<String> = listOf("1420.4 Cosmic Noise", "NOAA 162.55", "재난 공통"),
    ): View = if (mode == Mode.DECOY) {
        View(
            mode = Mode.DECOY,
            rooms = emptyList(),
            messages = emptyList(),
            radioChannels = radioChannels,
            inviteCodeVisible = false,
            keysAccessible = false,
            sendsAllowed = false,
            recordRealEvents = false,
            notice = "일반 채팅 없음 · 수신 대기 중",
        )
    } else {
        View(
            mode = Mode.NORMAL,
            rooms = realRooms,
            messages = realMessages,
            radioChannels = radioChannels,
            inviteCodeVisible = true,
            keysAccessible = true,
            sendsAllowed = true,
            recordRealEvents = true,
        )
    }

    fun keysAccessible(): Boolean = mode != Mode.DECOY
    fun recordsRealEvents(): Boolean = mode != Mode.DECOY
    fun hidesAdvancedEntry(): Boolean = mode == Mode.DECOY
}
