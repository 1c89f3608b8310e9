/*
 * Publishes already-encrypted packets as single-line Base64 text to an HTTP relay, under topics
 * derived from room codes, and receives from the same topics. Receiving uses a WebSocket when the
 * host allows it, otherwise a long-lived HTTP line stream, and decoded application packets go to a
 * Listener. A pump coroutine started by start() runs every PUMP_INTERVAL: it flushes held voice
 * and queued sends, expires share fragments, pings the WebSocket, rotates topics when the epoch
 * changes, sends cover traffic and periodically probes for a Tor proxy. Network callbacks,
 * settings changes, topic changes and Tor changes all lead to restartStream, which tears down both
 * receive paths and opens one anew. Counters, lastId, rate-limit deadlines and the topic set are
 * shared between caller threads, the pump and IO coroutines, and most changes end with emit()
 * pushing a GlobalRelayState snapshot.
 */
package com.belretra.pulsar.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import com.belretra.pulsar.advanced.ChaffTrafficEngine
import com.belretra.pulsar.core.GlobalRelayState
import com.belretra.pulsar.crypto.EpochClock
import com.belretra.pulsar.crypto.PhysicalEntropyPool
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 글로벌 암호화 릴레이 클라이언트.
 *
 * 방 코드에서 유도한 토픽으로 암호문 패킷(Base64)을 릴레이에 게시하고,
 * WebSocket(지원 호스트) 또는 HTTP 스트림으로 수신해 onPacket(bytes, topic) 으로 넘긴다.
 * 커버(더미) 트래픽, XOR 2분산, 에포크별 토픽 회전, Tor 프록시 경유를 지원한다.
 */
class GlobalRelayClient(private val context: Context) {

    /**
     * Receives state snapshots, decoded packets together with the topic they arrived on, and log
     * lines; these are called on whichever thread triggers them, including IO coroutines running
     * HTTP or WebSocket work.
     */
    interface Listener {
        fun onState(state: GlobalRelayState)
        fun onPacket(bytes: ByteArray, topic: String)
        fun onLog(line: String)
    }

    /**
     * Reports the settings' effective base to callers, while requests themselves build URLs
     * through relayBase(), which uses the normalized base.
     */
    fun relayBaseUrl(): String = pro.effectiveRelayBase

    fun proSettings(): RelayProSettings = pro

    fun reloadSettings(): RelayProSettings {
        // If loading from the store throws, the current settings are re-applied unchanged, so the
        // only effect is a fresh emit().
        val fresh = runCatching { RelayProStore.load(context) }.getOrDefault(pro)
        applySettings(fresh)
        return pro
    }

    @Synchronized
    fun applySettings(settings: RelayProSettings) {
        // Only a change of base or bearer token resets anything; for example, keeping the same
        // base with a new token still reconnects, because the open stream was opened with the old
        // Authorization header.
        val beforeBase = pro.effectiveRelayBase
        val beforeToken = pro.bearerToken
        pro = settings
        val afterBase = pro.effectiveRelayBase
        if (beforeBase != afterBase || beforeToken != pro.bearerToken) {
            listener?.onLog(
                if (pro.hasCustomRelay) {
                    "[PRO] 전용 릴레이로 전환 · $afterBase"
                } else {
                    "[PRO] 공개 릴레이로 전환 · $afterBase"
                }
            )
            // Clearing lastId makes the next subscription use the since=30s window instead of an
            // id that belongs to the previous host.
            lastId = null
            // Backoff and cooldown deadlines were earned against the previous host, so they are
            // dropped before reconnecting.
            resetRateLimits()
            wsUnsupportedBase = ""         // 새 호스트에서 다시 /ws 지원을 확인
            restartStream()
        }
        emit()
    }

    var listener: Listener? = null

    // ── 상태 ──
    @Volatile private var online: Boolean = false
    /**
     * Cover traffic is scheduled only while this is true and cover is enabled.
     */
    @Volatile private var sessionActive: Boolean = false
    /**
     * Room codes after normalization, each at least 4 characters long; topics are derived from
     * them, so the two sets change together through rebuildTopics.
     */
    private val codes = LinkedHashSet<String>()
    private val topics = LinkedHashSet<String>()
    @Volatile private var coverEnabled: Boolean = false
    @Volatile private var sharding: Boolean = false
    /**
     * Counters that are only ever increased and only read by emit(); sent counts successful
     * non-cover posts, and dropped counts evictions, rejections and failed HTTP responses.
     */
    private var sent = 0
    private var received = 0
    private var dropped = 0
    private var sharesSent = 0
    private var sharesJoined = 0
    private var chaffReceived = 0
    private var coverReceived = 0
    /** 크기 상한을 넘어 버린 수신 줄/메시지 수. */
    private var oversizedDrops = 0
    /**
     * Id of the last "message" event seen; readStream and catchUpOnce send it as since= so a
     * reconnect resumes after it, and null means since=30s.
     */
    private var lastId: String? = null
    private var lastEventAt: Long = 0
    private var lastError: String = ""
    /**
     * Wall-clock epoch compared by rotateEpochIfDue; it starts at the epoch of construction time,
     * so the first rotation happens at the next boundary.
     */
    @Volatile private var lastEpoch: Long = EpochClock.of(System.currentTimeMillis())
    /** Pro 설정 — 전용 릴레이 주소와 토큰. */
    @Volatile private var pro: RelayProSettings =
        runCatching { RelayProStore.load(context) }.getOrDefault(RelayProSettings.DEFAULT)
    /**
     * Latest Tor detection result; openConnection and startWebSocket read it for every new
     * connection.
     */
    @Volatile private var tor: TorProxyDetector.Result = TorProxyDetector.Result(false)

    @Volatile private var streamReady: Boolean = false
    @Volatile private var streamError: String = ""
    /** 구독 재시도 대기(ms)와 재시도 예정 시각. */
    @Volatile private var streamRetryAfterMillis: Long = 0
    @Volatile private var streamRetryAt: Long = 0
    /** 수신 스트림을 일시 중지한 상태 */
    @Volatile private var streamPaused: Boolean = false
    /** 최근 수신 프레임(메시지·open·keepalive 포함) 시각 */
    @Volatile private var lastInboundAt: Long = 0
    /** 수신 스트림이 열린 시각 */
    @Volatile private var streamOpenedAt: Long = 0
    /** 본체가 열린 뒤 서버 keepalive 프레임을 본 적 있는지 */
    @Volatile private var keepaliveObserved: Boolean = false
    /** 네트워크 이벤트를 받을 때마다 늘어나는 세대 */
    @Volatile private var networkEpoch: Int = 0
    /** 현재 수신 루프가 시작된 elapsedRealtime */
    @Volatile private var streamStartedAt: Long = 0
    /** 현재 수신 스트림이 어느 네트워크 세대 위에서 열렸는지 */
    @Volatile private var streamNetworkEpoch: Int = 0

    /**
     * Bounded set of ids returned by this client's own HTTP posts, used to drop echoes; above 512
     * entries the oldest insertion is evicted, and add and contains are synchronized because IO
     * coroutines write while the receive path reads.
     */
    private val ownIds = object : LinkedHashSet<String>() {
        @Synchronized
        override fun add(element: String): Boolean {
            val added = super.add(element)
            if (size > 512) iterator().run { next(); remove() }
            return added
        }
        @Synchronized
        override fun contains(element: String): Boolean = super.contains(element)
    }
    /**
     * Bodies of this client's own sends, evicted oldest-first above 512; WebSocket sends return no
     * id, so for them only this body match recognizes the echo.
     */
    private val ownBodies = object : LinkedHashSet<String>() {
        @Synchronized
        override fun add(element: String): Boolean {
            val added = super.add(element)
            if (size > 512) iterator().run { next(); remove() }
            return added
        }
        @Synchronized
        override fun contains(element: String): Boolean = super.contains(element)
    }
    /**
     * Ids already delivered, capped at 4096 with the oldest evicted; add returns false for an id
     * that is still remembered, which handleEvent uses to drop duplicates from catch-up overlap or
     * reconnects.
     */
    private val seenIds = object : LinkedHashSet<String>() {
        @Synchronized
        override fun add(element: String): Boolean {
            val added = super.add(element)
            if (size > 4096) iterator().run { next(); remove() }
            return added
        }
    }
    /**
     * Important packets held while offline or rate limited, as topic and Base64 body; enqueue caps
     * it at 16.
     */
    private val pending = ArrayDeque<Pair<String, String>>() // topic→body (오프라인 보관)
    /**
     * Voice frames held during a send cooldown; holdVoice caps it at 7 and flushVoice expires
     * them.
     */
    private val voicePending = ArrayDeque<HeldVoice>()

    /**
     * A SupervisorJob keeps one failing child, such as a single POST, from cancelling the pump or
     * the stream loops.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val cm: ConnectivityManager? =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private val random = SecureRandom()
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    @Volatile private var pumpJob: Job? = null
    @Volatile private var streamJob: Job? = null
    /**
     * Holds the disconnect action of the currently open HTTP stream, so pause and restart can
     * close a read that is blocked on another thread.
     */
    private val streamConns = StreamConnectionHolder()
    /** WebSocket — 지원 호스트에서는 HTTP 스트림 대신 사용 */
    @Volatile private var ws: RelayWebSocket? = null
    @Volatile private var wsJob: Job? = null
    @Volatile private var wsReady: Boolean = false
    /**
     * Base that answered the WebSocket handshake with a rejection; restartStream skips the
     * WebSocket for it until a settings change or forceReconnect clears it.
     */
    @Volatile private var wsUnsupportedBase: String = ""
    @Volatile private var wsLastPingAt: Long = 0
    /** 구독 요청의 429 백오프 */
    private val streamThrottle = RelayThrottle()
    /** 전송 요청의 429 백오프 */
    private val sendThrottle = RelayThrottle()
    /**
     * elapsedRealtime deadline set after a send 429; publish, flushPending, flushVoice and cover
     * all hold back until it passes.
     */
    @Volatile private var rateLimitedUntil: Long = 0

    /** 커버 트래픽 스케줄 */
    private val coverPlan = CoverSlotPlanner(random)

    /** 전송 토큰 버킷 */
    private val tokens = TokenBucket(6.0, 0.0002)

    /** XOR 분산 조각 재조립기 */
    private val assembler = ShareAssembler()

    /** 엔트로피 풀 — null 이면 SecureRandom 폴백 */
    var entropyPool: PhysicalEntropyPool? = null

    /**
     * Deadlines use this monotonic clock, while epochs, topics and lastEventAt use wall-clock
     * time.
     */
    private fun now(): Long = SystemClock.elapsedRealtime()

    // ── lifecycle ──────────────────────────────────────────────

    @Synchronized
    fun start() {
        // A second start() while a callback is registered does nothing, so the pump is never
        // launched twice.
        if (networkCallback != null) return
        runCatching {
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Gaining or losing a network bumps the epoch, while a capability change only
                    // re-evaluates whether the client is online.
                    networkEpoch++
                    refreshOnline()
                }
                override fun onLost(network: Network) {
                    networkEpoch++
                    refreshOnline()
                }
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    refreshOnline()
                }
            }
            networkCallback = callback
            cm?.registerDefaultNetworkCallback(callback)
        }.onFailure { Log.w(TAG, "인터넷 감지 등록 실패", it) }
        refreshOnline()
        // Each pump pass catches its own failure so the loop keeps running; Tor is probed at most
        // once per TOR_PROBE_INTERVAL, and on the first pass whenever elapsedRealtime already
        // exceeds that interval.
        pumpJob = scope.launch {
            var torProbeAt = 0L
            while (isActive) {
                runCatching { pumpOnce() }.onFailure { Log.w(TAG, "릴레이 펌프 오류", it) }
                val now = now()
                if (now - torProbeAt > TOR_PROBE_INTERVAL) {
                    torProbeAt = now
                    probeTor()
                }
                delay(PUMP_INTERVAL)
            }
        }
    }

    @Synchronized
    fun stop() {
        // The callback is unregistered first, so network events stop calling refreshOnline, which
        // could otherwise reopen a stream during teardown.
        runCatching { networkCallback?.let { cm?.unregisterNetworkCallback(it) } }
        networkCallback = null
        streamJob?.cancel(); streamJob = null
        closeActiveStream()
        stopWebSocket()
        pumpJob?.cancel(); pumpJob = null
        synchronized(pending) { pending.clear() }
        assembler.clear()
        coverPlan.reset()
        sessionActive = false
        online = false
        streamReady = false
        streamPaused = false
        lastInboundAt = 0
        streamOpenedAt = 0
        keepaliveObserved = false
        streamRetryAt = 0
        // Bumping the epoch makes any later health check treat earlier stream state as coming from
        // a different network.
        networkEpoch++
        emit()
    }

    // ── 입력 (세션에서 구독할 방 코드) ─────────────────────────

    @Synchronized
    fun setCodes(rawCodes: Collection<String>) {
        // Codes are normalized, shorter ones dropped and duplicates merged; an unchanged set
        // returns early without touching topics or the stream.
        val cleaned = rawCodes.map(RelayProtocol::normalize).filter { it.length >= 4 }.toSet()
        if (cleaned == codes) return
        codes.clear(); codes.addAll(cleaned)
        rebuildTopics()
    }

    @Synchronized
    fun setSessionActive(active: Boolean) {
        if (sessionActive == active) return
        sessionActive = active
        // Cover is scheduled from the current time only when cover is also enabled; deactivating
        // always resets the plan.
        if (active && coverEnabled) coverPlan.schedule(now()) else coverPlan.reset()
        emit()
    }

    // ── 제어 ───────────────────────────────────────────────────

    @Synchronized
    fun setSharding(enabled: Boolean) {
        if (sharding == enabled) return
        sharding = enabled
        listener?.onLog(
            if (enabled) "[RELAY] XOR 2분산 ON · 암호문을 두 조각으로 나눠 서로 다른 토픽으로 · 레인 1 추가 구독"
            else "[RELAY] XOR 2분산 OFF · 단일 토픽 직송 · 레인 0 만 구독"
        )
        // The lane list depends on sharding, so lane 1 topics are added or removed and the
        // subscription follows.
        rebuildTopics()
        emit()
    }

    @Synchronized
    fun setCoverEnabled(enabled: Boolean) {
        if (coverEnabled == enabled) return
        coverEnabled = enabled
        if (enabled) {
            // Enabling cover outside a session only sets the flag; scheduling then happens in
            // setSessionActive(true).
            if (sessionActive) coverPlan.schedule(now())
        } else {
            coverPlan.reset()
        }
        listener?.onLog(
            if (enabled) "[RELAY] 커버(더미) 트래픽 ON · 빈 시간에도 암호문 모양 트래픽"
            else    "[RELAY] 커버(더미) 트래픽 OFF · 릴레이 토픽·요청 한도 절약(429 방지)"
        )
        emit()
    }

    val isSharding: Boolean get() = sharding

    val isCoverEnabled: Boolean get() = coverEnabled

    val isOnline: Boolean get() = online

    /** 구독이 성립한 수신 스트림 상태 */
    val isStreamReady: Boolean get() = streamReady

    /** 수신 스트림을 의도적으로 멈춘 상태 */
    val isStreamPaused: Boolean get() = streamPaused

    fun topicCount(): Int = topics.size

    @Synchronized
    fun resyncTopics() = rebuildTopics()

    /**
     * 포그라운드 복귀 경로 — 수신 스트림이 정상이면 재연결하지 않는다.
     */
    @Synchronized
    fun resumeNow() {
        // A paused stream always restarts; otherwise RelayStreamHealth decides whether the running
        // stream is kept.
        val waspaused = streamPaused
        streamPaused = false
        if (!online) refreshOnline()
        if (!online) { streamReady = false; emit(); return }
        if (topics.isEmpty()) rebuildTopics()
        if (waspaused) {
            listener?.onLog("[RELAY] 인계받은 수신 스트림 재개 · since=${lastId ?: "30s"}")
            restartStream()
            return
        }
        val now = now()
        val alive = streamJob?.isActive == true || wsReady
        // Age is measured from the moment the response body opened, or else from loop start; zero
        // means unknown and becomes Long.MAX_VALUE, for example an opening at 100000 ms with now
        // at 160000 ms gives 60000.
        val started = if (streamOpenedAt != 0L) streamOpenedAt else streamStartedAt
        val liveForMs = if (started == 0L) Long.MAX_VALUE else now - started
        val silentForMs = if (lastInboundAt == 0L) Long.MAX_VALUE else now - lastInboundAt
        val networkChanged = streamNetworkEpoch != networkEpoch
        val action = RelayStreamHealth.decide(
            online,
            false,
            alive,
            streamReady,
            liveForMs,
            silentForMs,
            networkChanged,
            keepaliveObserved,
        )
        if (action == RelayStreamHealth.Action.KEEP) {
            // -1 means nothing has been received since the stream state was last cleared.
            val silent = if (lastInboundAt == 0L) -1L else (now - lastInboundAt) / 1000
            listener?.onLog("[RELAY] 수신 스트림 정상 유지 · 재연결 생략 (유휴 ${silent}초 · 토픽 ${topics.size}개)")
            emit()
            return
        }
        listener?.let {
            // The first matching reason in this order is logged; it is only a label, and the
            // restart below runs whatever it says.
            val why = when {
                streamNetworkEpoch != networkEpoch -> "기본 망이 바뀜"
                streamJob?.isActive != true -> "스트림 작업 없음"
                !streamReady -> "구독 미성립" + (if (streamError.isBlank()) "" else " · $streamError")
                else -> "${(now - lastInboundAt) / 1000}초 무응답"
            }
            it.onLog("[RELAY] 수신 스트림 재연결 · $why")
        }
        restartStream()
    }

    /** 수신 스트림을 일시 중지한다. */
    @Synchronized
    fun pauseStream(reason: String = "") {
        // The flag is set before teardown, so restartStream and the WebSocket loop both refuse to
        // reopen while paused.
        streamPaused = true
        streamJob?.cancel(); streamJob = null
        streamReady = false
        stopWebSocket()
        closeActiveStream()
        // lastId 는 유지 — 복귀 시 그 이후부터 되감아 받는다
        listener?.onLog("[RELAY] 수신 스트림 일시 중지$reason · lastId 유지(복귀 시 되감아 받음)")
        emit()
    }

    /** 일시 중지된 수신 스트림을 재개 */
    @Synchronized
    fun resumeStream(reason: String = "") {
        // Returns early only when not paused, a receive path exists and the subscription is
        // established; a paused client has no streamJob, so it always restarts.
        if (!streamPaused && (streamJob != null || wsReady) && streamReady) { emit(); return }
        streamPaused = false
        if (!online) refreshOnline()
        if (!online) { streamReady = false; emit(); return }
        if (topics.isEmpty()) rebuildTopics()
        if (streamJob == null) restartStream()
        listener?.onLog("[RELAY] 수신 스트림 재개$reason · since=${lastId ?: "30s"}")
    }

    /**
     * 사용자가 화면 버튼으로 즉시 수신 스트림 완전 재연결(열린 소켓 끊고 새로 접속)
     */
    @Synchronized
    fun forceReconnect(reason: String = "") {
        // Restarts even when offline; restartStream then only emits, and refreshOnline restarts it
        // once the network returns.
        streamPaused = false    // 강제 접속은 일시정지보다 우선
        resetRateLimits()       // 로컬 쿨다운 해제
        wsUnsupportedBase = ""  // WebSocket 재탐색
        if (!online) refreshOnline()
        if (topics.isEmpty()) rebuildTopics()
        restartStream()
        listener?.let {
            it.onLog("[RELAY] 사용자 요청 재연결$reason · 토픽 ${topics.size}개 · since=${lastId ?: "30s"}" +
                    if (online) "" else " · 인터넷 없음(연결되면 자동 재시도)")
        }
    }

    /** 로컬 쿨다운과 백오프 상태를 즉시 해제한다. */
    private fun resetRateLimits() {
        // Clears both send and subscribe waits along with the two throttles' streaks.
        streamRetryAfterMillis = 0
        streamRetryAt = 0
        rateLimitedUntil = 0
        sendThrottle.reset()
        streamThrottle.reset()
    }

    fun currentEpoch(): Long = EpochClock.of(System.currentTimeMillis())

    fun torStatus(): TorProxyDetector.Result = tor

    /**
     * 평문 패킷(이미 암호화된 프레임)을 방 코드의 토픽으로 전송.
     * @param important true → 오프라인/전송 제한이면 큐에 보관(음성은 보류 또는 폐기)
     *        false → 온라인이고 토큰 버킷이 허락할 때만 전송
     * @param shard   true 면 XOR 분산 조각으로 나눠 레인별 토픽으로 송출
     */
    fun publish(code: String?, packet: ByteArray, important: Boolean, shard: Boolean = false) {
        // A null code is ignored; the topic is lane 0 for the current wall-clock time, and a null
        // topic silently drops the packet.
        if (code == null) return
        val now = now()
        val epoch = currentEpoch()
        val topic = RelayProtocol.sendTopic(code, System.currentTimeMillis(), 0) ?: return
        val voice = isVoicePacket(packet)

        if (important) {
            // An important send takes the place of a pending cover slot and spends from the same
            // bucket cover and non-important sends draw on.
            coverPlan.preempt(now); tokens.spend(now)
            // The online flag may be stale between pump probes, so it is rechecked before
            // queueing.
            if (!online) {
                refreshOnline()
                if (!online) {
                    // Voice never enters the pending queue; offline it is counted as dropped.
                    if (voice) {
                        dropped++; lastError = "인터넷 없음 · 음성 폐기"; emit()
                        return
                    }
                    lastError = "인터넷 없음 · 큐에 보관"
                    enqueue(topic, packet)
                    emit(); return
                }
            }
            // During a send cooldown, voice is held if VoiceRelayPolicy allows it and the body
            // encoded, and is otherwise dropped; other important packets are queued and later
            // posted whole to the lane 0 topic, even when shard was requested.
            if (now < rateLimitedUntil) {
                if (voice) {
                    val wait = rateLimitedUntil - now
                    if (VoiceRelayPolicy.shouldHold(online, wait) && holdVoice(topic, encode(packet), now)) {
                        lastError = "전송 제한 · 음성 ${wait}ms 보류"
                        emit()
                        return
                    }
                    dropped++
                    lastError = "전송 제한 · 음성 폐기"
                    emit()
                    return
                }
                enqueue(topic, packet)
                emit()
                return
            }
            if (shard) sendSharded(code, packet, epoch, topic) else post(topic, encode(packet), isImportant = true, isVoice = voice)
            emit()
        } else {
            // Non-important packets are never queued: offline, or when the bucket cannot supply
            // 2.0, they are only counted as dropped.
            if (!online) { dropped++; return }
            if (!tokens.tryTake(now, 2.0)) { dropped++; return }
            post(topic, encode(packet), isImportant = false)
        }
    }

    private fun sendSharded(code: String, packet: ByteArray, epoch: Long, fallbackTopic: String) {
        // Shares use the entropy pool's generator when a pool is set; a throwing split or an empty
        // list falls back to one unsharded post on the lane 0 topic.
        val shares: List<ByteArray> = runCatching {
            val rng: SecureRandom = entropyPool?.secureRandom() ?: random
            RelayProtocol.shareFrames(packet, rng)
        }.getOrNull() ?: emptyList()
        if (shares.isEmpty()) { post(fallbackTopic, encode(packet), isImportant = true); return }
        shares.forEachIndexed { idx, sh ->
            // 조각마다 자기 레인의 토픽
            val t = RelayProtocol.topicOf(code, epoch, idx) ?: fallbackTopic
            post(t, encode(sh), isImportant = true, isShare = true)
        }
    }

    private fun enqueue(topic: String, packet: ByteArray) {
        val body = encode(packet) ?: return
        synchronized(pending) {
            // With 16 already queued, the oldest is evicted and counted as dropped; the 17th
            // packet replaces the 1st.
            if (pending.size >= 16) { pending.pollFirst(); dropped++ }
            pending.addLast(topic to body)
        }
    }

    /**
     * Packets shorter than 4 bytes are never voice; otherwise the first four bytes, read as ASCII,
     * are compared with the two voice tags.
     */
    private fun isVoicePacket(packet: ByteArray): Boolean {
        if (packet.size < 4) return false
        val magic = String(packet, 0, 4, Charsets.US_ASCII)
        return magic == "PVOI" || magic == "PPTC"
    }

    private fun holdVoice(topic: String, body: String?, now: Long): Boolean {
        val safe = body ?: return false
        synchronized(voicePending) {
            // At most 7 frames are held, and the oldest is evicted without being counted as
            // dropped; the method returns false only when there is no encoded body.
            if (voicePending.size >= 7) {
                voicePending.pollFirst()
            }
            voicePending.addLast(HeldVoice(topic, safe, now))
        }
        return true
    }

    private fun flushVoice() {
        if (voicePending.isEmpty()) return
        val now = now()
        // While sending is blocked, expired frames are only pruned from the head, and pruning
        // stops at the first frame still within its limit.
        if (!online || now < rateLimitedUntil) {
            synchronized(voicePending) {
                while (voicePending.isNotEmpty() && VoiceRelayPolicy.expired(voicePending.first().queuedAt, now)) {
                    voicePending.pollFirst(); dropped++; lastError = "음성 보류 만료"
                }
            }
            return
        }
        // Once sending is allowed, all held frames are drained in order, expired ones counted as
        // dropped and the rest posted directly, without the size check in post.
        while (voicePending.isNotEmpty()) {
            val held = synchronized(voicePending) { voicePending.pollFirst() } ?: break
            if (VoiceRelayPolicy.expired(held.queuedAt, now)) { dropped++; continue }
            postRaw(held.topic, held.body, isImportant = true, isVoice = true)
        }
        emit()
    }

    private fun flushPending() {
        if (!online || pending.isEmpty()) return
        val now = now()
        if (now < rateLimitedUntil) return
        var guard = 0
        // At most 8 queued packets go out per pump pass; 16 queued packets therefore take two
        // passes, about PUMP_INTERVAL apart.
        while (pending.isNotEmpty() && guard < 8) {
            guard++
            val (topic, body) = synchronized(pending) { pending.pollFirst() } ?: return
            postRaw(topic, body, isImportant = true)
        }
    }

    /** WebSocket 이 살아 있으면 한 프레임씩 전송한다. */
    private fun postViaWebSocket(topic: String, body: String, isCover: Boolean): Boolean {
        // Returns false when there is no socket or publish fails; a failure clears wsReady so
        // postRaw and later sends use HTTP.
        val socket = ws ?: return false
        val ok = runCatching { socket.publish(topic, body) }.getOrDefault(false)
        if (!ok) {
            wsReady = false
            lastError = "WebSocket 전송 실패 · HTTP 로 재시도"
            return false
        }
        // Same success bookkeeping as the HTTP path, except that no relay id is recorded.
        if (!isCover) sent++
        lastEventAt = System.currentTimeMillis()
        if (lastError.isNotBlank()) lastError = ""
        sendThrottle.onSuccess()
        if (isCover) coverPlan.noteCalm()
        return true
    }

    /** WebSocket 연결 유지 관리 — 20초마다 ping, 95초 이상 무응답 시 소켓 교체 */
    private fun serviceWebSocket(now: Long) {
        // Pings every 20 seconds and replaces the socket after WS_IDLE_LIMIT_MILLIS without any
        // inbound frame; nothing is checked before the first inbound time is set.
        if (!wsReady) return
        val socket = ws ?: return
        if (now - wsLastPingAt >= 20_000L) {
            wsLastPingAt = now
            socket.sendPing()
        }
        if (lastInboundAt > 0 && now - lastInboundAt > WS_IDLE_LIMIT_MILLIS) {
            listener?.onLog("[WS] 95초 무응답 · 소켓 교체")
            restartStream()
        }
    }

    /**
     * NO_WRAP keeps the body on one line; null on failure makes post return without sending.
     */
    private fun encode(packet: ByteArray): String? = runCatching {
        Base64.encodeToString(packet, Base64.NO_WRAP)
    }.getOrNull()

    // ── HTTP ───────────────────────────────────────────────────

    private fun post(
        topic: String, body: String?, isImportant: Boolean,
        isCover: Boolean = false, isShare: Boolean = false, isVoice: Boolean = false
    ) {
        // The limit applies to Base64 length: 3000 bytes encode to 4000 characters and pass, while
        // 3001 bytes encode to 4004 and are counted as dropped.
        val b = body ?: return
        if (b.length > MAX_TEXT_CHARS) {
            dropped++; lastError = "4KB 초과"; emit(); return
        }
        postRaw(topic, b, isImportant, isCover, isShare, isVoice)
    }

    /**
     * The body is remembered before sending, so its echo is filtered even if it arrives before the
     * response; the share counter counts attempts, not confirmed posts.
     */
    private fun postRaw(
        topic: String, body: String, isImportant: Boolean,
        isCover: Boolean = false, isShare: Boolean = false, isVoice: Boolean = false
    ) {
        // 자기 echo 를 본문으로 걸러내기 위해 기억
        ownBodies.add(body)
        if (isShare) sharesSent++
        if (wsReady && postViaWebSocket(topic, body, isCover)) { emit(); return }
        // The HTTP POST runs on an IO coroutine, so publish returns at once and the counters are
        // updated later from that coroutine.
        scope.launch {
            try {
                val conn = openConnection(relayBase() + "/" + topic)
                conn.requestMethod = "POST"
                conn.connectTimeout = 8_000; conn.readTimeout = 12_000
                conn.doOutput = true
                // Redirects are not followed, so a 3xx response is handled like any other failure
                // code.
                conn.instanceFollowRedirects = false
                conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                conn.setRequestProperty("X-Priority", "1")
                conn.setRequestProperty("X-Tags", "pulsar")
                applyProHeaders(conn)
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // The response body is read from the input stream on 2xx and from the error stream
                // otherwise, and read errors become an empty string.
                val code = conn.responseCode
                val json = runCatching {
                    val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                    stream?.bufferedReader()?.use { r -> r.readText() }.orEmpty()
                }.getOrDefault("")
                conn.disconnect()
                if (code in 200..299) {
                    if (!isCover) sent++
                    lastEventAt = System.currentTimeMillis()
                    // The relay's id for the message is stored, so its echo is recognized by id
                    // before the body check.
                    field(json, "id")?.let { ownIds.add(it) }
                    if (lastError.isNotBlank()) lastError = ""
                    sendThrottle.onSuccess()
                    if (isCover) coverPlan.noteCalm()
                } else {
                    lastError = if (isCover) "커버 ${HttpPolicy.describe(code)}"
                                else HttpPolicy.describe(code)
                    dropped++
                    if (HttpPolicy.isRateLimited(code)) {
                        tokens.drain()
                        val cooldown = sendThrottle.onRateLimited(retryAfterHeaderMillis(conn))
                        rateLimitedUntil = now() + cooldown
                        coverPlan.notePressure()
                        listener?.onLog(
                            "[RELAY] 전송 제한(429) · ${cooldown / 1000}초 대기 · 연속 ${sendThrottle.attempts}회 · ${relayBase()}"
                        )
                        // 음성은 폐기하지 않고 보류해 제한이 풀리면 순서대로 재시도한다
                        if (isVoice) holdVoice(topic, body, now())
                        runCatching { conn.disconnect() }
                    }
                }
            } catch (e: Throwable) {
                // Transport exceptions such as timeouts only set lastError; unlike error
                // responses, they do not increase dropped.
                lastError = HttpPolicy.describeFailure(e)
            }
            emit()
        }
    }

    /**
     * Uses the settings' normalized base, or the built-in default host when none is set.
     */
    private fun relayBase(): String = pro.normalizedRelayBase ?: "https://hub.example"

    private fun applyProHeaders(conn: HttpURLConnection) {
        val token = pro.bearerToken
        if (token.isNotBlank()) {
            runCatching {
                // Adds the "Bearer " prefix unless the token already has it; a blank token sends
                // no Authorization header.
                val value = if (token.startsWith("Bearer ")) token else "Bearer $token"
                conn.setRequestProperty("Authorization", value)
            }
        }
    }

    private fun openConnection(url: String): HttpURLConnection {
        val endpoint = URL(url)
        // Connects through the proxy TorProxyDetector returns for the current result, or directly
        // when it returns null.
        val opened = TorProxyDetector.proxy(tor)?.let { endpoint.openConnection(it) }
            ?: endpoint.openConnection()
        val conn = opened as HttpURLConnection
        runCatching { conn.setRequestProperty("User-Agent", USER_AGENT) }
        return conn
    }

    private fun closeActiveStream() {
        // take() hands over the close action at most once, and the disconnect runs on IO so the
        // caller holding the lock is not blocked.
        val close = streamConns.take() ?: return
        scope.launch { runCatching { close() } }
    }

    private fun pumpOnce() {
        val now = now()
        // While offline, connectivity is re-probed at most every ONLINE_PROBE_INTERVAL, as a
        // fallback to callbacks.
        if (!online && now - lastOnlineProbe > ONLINE_PROBE_INTERVAL) {
            lastOnlineProbe = now
            refreshOnline()
        }
        // Held voice is flushed before queued packets, and the epoch is rotated before cover so
        // cover goes to the current topics.
        flushVoice()
        flushPending()
        assembler.expire()
        serviceWebSocket(now)

        rotateEpochIfDue()
        maybeSendCover(now)
        emit()
    }

    /** 에포크가 바뀌면 엔트로피 풀을 다시 시드하고 토픽셋을 다시 만든다 */
    private fun rotateEpochIfDue() {
        // On an epoch change the pool is reseeded and topics are rebuilt, which clears lastId and
        // either resubscribes the WebSocket or restarts the stream.
        val live = currentEpoch()
        if (live == lastEpoch) return
        lastEpoch = live
        listener?.onLog("[RELAY] 에포크 회전 → $live · 토픽·메시지 열쇠 재유도(양자내성 재키잉)")
        entropyPool?.reseed()
        rebuildTopics()
    }

    /**
     * Round-robin position into the topic list for cover posts; only the pump thread uses it.
     */
    private var coverTopicCursor = 0
    @Volatile private var lastOnlineProbe = 0L

    private fun maybeSendCover(now: Long) {
        if (!coverEnabled) return
        // Cover needs cover enabled, a network, an active session, topics, no send cooldown and a
        // due slot, checked in that order.
        if (!online || !sessionActive || topics.isEmpty()) return
        if (now < rateLimitedUntil) return
        if (!coverPlan.due(now)) return
        val topic = nextCoverTopic() ?: return
        // Cover costs 3.0 from the bucket; when tokens are short the slot is recorded as skipped
        // instead of sent.
        if (!tokens.tryTake(now, 3.0)) { coverPlan.onCoverSkipped(now); return }
        val rng: SecureRandom = entropyPool?.secureRandom() ?: random
        val packet = RelayProtocol.coverPacket(rng)
        // Cover is sent as non-important, so it is not counted in sent and is never queued.
        post(topic, encode(packet), isImportant = false, isCover = true)
        coverPlan.onCoverSent(now)
    }

    private fun nextCoverTopic(): String? {
        val arr = topics.toList()
        if (arr.isEmpty()) return null
        // The cursor advances before reading: with 3 topics and the cursor at 0, covers go to
        // indices 1, 2, 0, 1 and so on.
        coverTopicCursor = (coverTopicCursor + 1) % arr.size
        return arr[coverTopicCursor]
    }

    /** Tor 프록시가 생기거나 사라지면 수신 스트림을 다시 열어 Tor 경유/직통 경로로 전환한다. */
    private fun probeTor() {
        // A throwing detection is treated as no proxy; any change of key restarts the stream, so
        // new connections switch between the proxy and a direct route.
        val fresh = runCatching { TorProxyDetector.detect() }
            .getOrElse { TorProxyDetector.Result(false) }
        val oldKey = TorProxyDetector.keyOf(tor)
        tor = fresh
        if (TorProxyDetector.keyOf(fresh) != oldKey) {
            if (fresh.available) {
                listener?.onLog("[TOR] ${fresh.label} · 이후 모든 릴레이 요청은 Tor 경유")
                restartStream()
            } else {
                listener?.onLog("[TOR] Tor 프록시 끊김 · 직통으로 복귀")
                restartStream()
            }
        }
        emit()
    }

    // ── 구독 재구성 ────────────────────────────────────────────

    @Synchronized
    private fun rebuildTopics() {
        // Topics are recomputed for every code at the current wall-clock time over the lanes
        // chosen by sharding; an unchanged set only emits.
        val nowMs = System.currentTimeMillis()
        val fresh = mutableSetOf<String>()
        val laneList = RelayProtocol.lanesFor(sharding)
        codes.forEach { code -> fresh.addAll(RelayProtocol.topicsFor(code, nowMs, laneList)) }
        if (fresh == topics) { emit(); return }
        topics.clear(); topics.addAll(fresh)
        // A new topic set starts from the 30-second window; an open WebSocket is resubscribed in
        // place, and a full restart is used only when that fails.
        lastId = null
        if (wsReady && pushSubscription()) {
            emit()
            return
        }
        restartStream()
        emit()
    }

    @Synchronized
    private fun restartStream() {
        // Both receive paths are torn down first, so at most one is reopened below.
        streamJob?.cancel(); streamJob = null
        streamReady = false // 새 스트림은 구독이 성립하기 전까지 미성립
        closeActiveStream()
        stopWebSocket()
        // Offline, no topics or paused leaves everything closed with streamReady false until a
        // later event calls restartStream again.
        if (!online || topics.isEmpty() || streamPaused) { emit(); return }
        streamStartedAt = now()
        // WebSocket 을 시도할 수 있는 호스트면 WebSocket, 아니면 HTTP 스트림.
        // /ws 미지원으로 확인된 호스트는 기억해 두고 매번 재시도하지 않는다.
        if (RelayWebSocketProtocol.shouldAttempt(relayBase()) &&
            !wsUnsupportedBase.equals(relayBase(), ignoreCase = true)) {
            startWebSocket()
        } else {
            startSseStream()
        }
        emit()
    }

    @Synchronized
    private fun startSseStream() {
        // Does nothing while a loop is running, which lets the WebSocket path call it repeatedly
        // as a fallback.
        if (streamJob?.isActive == true) return
        streamStartedAt = now()
        streamJob = scope.launch {
            while (isActive && online && topics.isNotEmpty()) {
                runCatching { readStream() }
                    .onFailure { lastError = HttpPolicy.describeFailure(it) }
                emit()
                if (isActive && online) {
                    // 서버가 지정한 대기(없으면 0)를 2초~5분 범위로 맞춰 기다린다
                    val cooldown = streamRetryAfterMillis.coerceIn(2_000L, 300_000L)
                    streamRetryAfterMillis = 0
                    delay(cooldown)
                }
            }
        }
    }

    /** WebSocket 이 실제로 지금 열려 있는가 (설정값이 아니라 실연결 상태) */
    val isWebSocketReady: Boolean get() = wsReady
    /** 이 릴레이 호스트가 /ws 미지원으로 확인됨 — HTTP 스트림으로 고정 운용 중 */
    val isWebSocketUnsupported: Boolean get() = wsUnsupportedBase.isNotBlank()

    /** 열린 WebSocket 에 현재 토픽셋을 보낸다 */
    private fun pushSubscription(): Boolean {
        val socket = ws ?: return false
        // The topic snapshot is taken under the client lock; a failed subscribe clears wsReady, so
        // the next rebuild falls back to restartStream.
        val current = synchronized(this) { topics.toList() }
        if (current.isEmpty()) return false
        val ok = runCatching { socket.subscribe(current) }.getOrDefault(false)
        if (!ok) wsReady = false
        return ok
    }

    @Synchronized
    private fun startWebSocket() {
        wsJob?.cancel()
        wsJob = scope.launch {
            // Backoff after a failed open doubles from 800 ms (1600, 3200, and so on) up to 15000
            // ms, while the HTTP stream keeps receiving in the meantime.
            var backoff = 800L
            while (isActive && online && topics.isNotEmpty() && !streamPaused) {
                val base = relayBase()
                // The lock must be the client, because inside launch this refers to the coroutine.
                val topicsSnapshot = synchronized(this@GlobalRelayClient) { topics.toList() }
                if (topicsSnapshot.isEmpty()) break
                val socket = RelayWebSocket(
                    base,
                    topicsSnapshot,
                    pro.bearerToken,
                    TorProxyDetector.proxy(tor),
                    USER_AGENT,
                )
                val opened = runCatching { socket.open() }.getOrDefault(false)
                if (!opened) {
                    if (socket.rejectedByServer) {
                        // A server rejection pins this base to HTTP and ends the loop, with no
                        // further WebSocket attempts for that base.
                        wsUnsupportedBase = base
                        listener?.onLog("[WS] $base 는 /ws 미지원 · HTTP 스트림으로 고정(앱은 그대로 동작)")
                        startSseStream()
                        return@launch
                    }
                    lastError = socket.lastError.ifBlank { "WebSocket 연결 실패" }
                    listener?.onLog("[WS] 연결 실패 · ${lastError.take(80)} · HTTP 로 수신 유지")
                    startSseStream()
                    delay(backoff)
                    backoff = (backoff * 2).coerceAtMost(15_000L)
                    continue
                }
                // A successful open counts as an established subscription and records its network
                // epoch for resumeNow.
                ws = socket
                wsReady = true
                streamReady = true
                streamError = ""
                lastError = ""
                streamStartedAt = now()
                streamOpenedAt = now()
                lastInboundAt = now()
                streamNetworkEpoch = networkEpoch
                wsLastPingAt = now()
                listener?.onLog("[WS] 실시간 WebSocket 연결 · 토픽 ${topicsSnapshot.size}개 · 무전 지연 0.1~0.2초 · $base")
                // WebSocket 이 열리면 HTTP 스트림은 멈춘다
                streamJob?.cancel(); streamJob = null
                // The HTTP loop and its open connection are both closed, so only the WebSocket
                // delivers from this point.
                closeActiveStream()
                // 구독을 1회 재전송 + 붙는 사이 놓친 메시지를 1회 catch-up
                pushSubscription()
                // Catch-up covers messages published between the topic snapshot and the open
                // socket, and seenIds drops any overlap.
                catchUpOnce()
                emit()
                // readLoop 은 소켓이 닫힐 때까지 블로킹
                runCatching {
                    socket.readLoop { line -> onWebSocketEvent(line) }
                }
                // readLoop returned because the socket closed; the HTTP stream takes over and
                // reconnection is tried after 1.2 s with the backoff reset.
                ws = null
                wsReady = false
                streamReady = false
                if (!isActive || !online || streamPaused) break
                listener?.onLog("[WS] 연결 끊김 · HTTP 로 받으며 1.2초 뒤 재연결")
                startSseStream()
                delay(1_200); backoff = 800L
            }
        }
    }

    @Synchronized
    private fun stopWebSocket() {
        // ws is cleared before closing, so concurrent senders fall back to HTTP instead of using a
        // closing socket.
        val conn = ws
        ws = null
        wsReady = false
        runCatching { conn?.close() }
        wsJob?.cancel(); wsJob = null
    }

    /** WebSocket 라인을 HTTP 스트림 이벤트와 동일 경로로 처리 */
    private fun onWebSocketEvent(line: String) {
        if (line.isBlank()) return
        // Any non-blank frame refreshes the inbound time that the 95-second idle check reads.
        lastInboundAt = now()   // open/keepalive 프레임도 WebSocket 생존 증거
        runCatching { handleEvent(line) }
            .onFailure { Log.w(TAG, "WebSocket 이벤트 처리 실패", it) }
    }

    /** 연결 성립 직후 1회 — 마지막 수신 id 이후(없으면 직전 30초)의 메시지를 당겨온다 */
    private fun catchUpOnce() {
        // One poll=1 GET reads everything since lastId, or the last 30 seconds, as NDJSON lines
        // through handleEvent; failures are only logged.
        scope.launch {
            try {
                val current = synchronized(this@GlobalRelayClient) { topics.toList() }
                if (current.isEmpty()) return@launch
                val topicPath = current.joinToString(",") + "/json"
                val since = lastId?.let { "&since=$it" } ?: "&since=30s"
                val conn = openConnection(relayBase() + "/" + topicPath + "?poll=1" + since)
                conn.requestMethod = "GET"
                conn.connectTimeout = 6_000; conn.readTimeout = 8_000
                conn.instanceFollowRedirects = false
                conn.setRequestProperty("Accept", "application/x-ndjson")
                applyProHeaders(conn)
                val code = conn.responseCode
                if (HttpPolicy.isSuccess(code)) {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    body.lineSequence().forEach { line ->
                        if (line.isNotBlank()) handleEvent(line)
                    }
                }
                conn.disconnect()
            } catch (e: Throwable) {
                // catch-up 은 best-effort — 실패해도 실시간 스트림은 이미 열려 있다
                Log.w(TAG, "WS 접속 후 되감기 실패(무시)", e)
            }
        }
    }

    private suspend fun readStream() {
        // Topics are joined with commas into one path, for example [a, b] with no lastId gives
        // base/a,b/json?poll=0&since=30s.
        val current = synchronized(this) { topics.toList() }
        if (current.isEmpty()) return
        val topicPath = current.joinToString(",") + "/json"
        val since = lastId?.let { "&since=$it" } ?: "&since=30s"
        val conn = openConnection(relayBase() + "/" + topicPath + "?poll=0" + since)
        conn.requestMethod = "GET"
        conn.connectTimeout = 10_000; conn.readTimeout = 75_000
        conn.instanceFollowRedirects = false
        conn.setRequestProperty("Accept", "application/json")
        applyProHeaders(conn)
        val close = { conn.disconnect() }
        // The close action is registered before blocking on the response, so pause or restart can
        // break a read waiting here.
        streamConns.attach(close)
        try {
            val code = conn.responseCode
            if (HttpPolicy.isSuccess(code)) {
                // A 2xx response marks the subscription as established and resets the retry state;
                // the 75 s read timeout then ends a stream that sends no frames at all, and the
                // outer loop reconnects.
                streamReady = true
                streamError = ""
                lastError = ""
                streamThrottle.onSuccess()
                streamRetryAfterMillis = 0
                streamOpenedAt = now()
                lastInboundAt = streamOpenedAt
                streamNetworkEpoch = networkEpoch
                keepaliveObserved = false
                streamRetryAt = 0
                emit()
                // Lines longer than MAX_INBOUND_CHARS are counted and skipped without closing the
                // stream.
                val reader = BoundedLineReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), MAX_INBOUND_CHARS)
                while (online && topics.isNotEmpty()) {
                    val line = when (val result = reader.next()) {
                        is BoundedLineReader.Result.End -> break
                        is BoundedLineReader.Result.Oversized -> {
                            oversizedDrops++; emit(); continue
                        }
                        is BoundedLineReader.Result.Text -> result.value
                    }
                    // Every line counts as liveness, but keepalive frames also set
                    // keepaliveObserved and skip event handling.
                    lastInboundAt = now() // keepalive 프레임도 생존 증거
                    if (NtfyJson.isKeepalive(line)) {
                        keepaliveObserved = true
                        continue
                    }
                    runCatching { handleEvent(line) }
                }
            } else {
                // 응답 본문(최대 200자)을 status 설명과 함께 표시
                val detail = runCatching {
                    conn.errorStream?.bufferedReader()?.use { it.readText().take(200) }.orEmpty()
                }.getOrDefault("")
                streamReady = false
                streamError = HttpPolicy.describe(code) + (if (detail.isBlank()) "" else " · $detail")
                lastError = HttpPolicy.describe(code)
                streamOpenedAt = 0
                // A 429 stores the throttle's wait for the outer loop; other failures sleep 3 s
                // here before that loop's own minimum wait.
                if (HttpPolicy.isRateLimited(code)) {
                    streamRetryAfterMillis = streamThrottle.onRateLimited(retryAfterHeaderMillis(conn))
                    streamRetryAt = now() + streamRetryAfterMillis
                    listener?.onLog(
                        "[RELAY] 구독 제한($code) · 토픽 ${current.size}개 · ${streamRetryAfterMillis / 1000}초 뒤 재시도 · 연속 ${streamThrottle.attempts}회" +
                            if (detail.isBlank()) "" else " · $detail"
                    )
                }
                emit()
                if (!HttpPolicy.isRateLimited(code)) delay(3_000)
            }
        } finally {
            // The close action is detached before disconnecting, so a later take() cannot close a
            // connection that is already finished.
            streamConns.detach(close)
            runCatching { conn.disconnect() }
        }
    }

    private fun retryAfterHeaderMillis(conn: HttpURLConnection): Long? {
        // Only integer seconds from 1 to 300 are accepted: "30" gives 30000 ms, while "0", "600"
        // or a date give null and leave the throttle to choose.
        val raw = runCatching { conn.getHeaderField("retry-after") }.getOrNull()?.trim()
        val seconds = raw?.toLongOrNull() ?: return null
        if (seconds !in 1L..300L) {
            return null
        }
        return seconds * 1_000L
    }

    private fun handleEvent(line: String) {
        if (line.isBlank()) return
        val event = NtfyJson.parse(line) ?: return
        // lastId advances on every message, own echoes included, before any filtering, so
        // reconnects never replay them.
        event.id?.let {
            if (event.event == "message") lastId = it // 재연결 시 since=<lastId> 재개
        }
        // An open event only marks activity and carries no packet.
        if (event.event == "open") { lastEventAt = System.currentTimeMillis(); emit(); return }
        // echo 방어 — id 기반 + body 기반
        val id = event.id ?: ""
        if (id.isNotEmpty() && ownIds.contains(id)) return
        // id 중복 제거
        if (id.isNotEmpty() && !seenIds.add(id)) return
        val body = event.message ?: return
        if (ownBodies.contains(body)) return
        if (body.length > MAX_INBOUND_CHARS) { oversizedDrops++; return }
        val topic = event.topic
        // 구독하지 않은 토픽의 메시지는 무시
        if (topic.isNotEmpty() && !topics.contains(topic)) return
        val packet = runCatching { Base64.decode(body, Base64.NO_WRAP) }.getOrNull() ?: return
        // Decoded packets shorter than 5 bytes are discarded before classification.
        if (packet.size < 5) return

        // Classification order is chaff, then cover, then share, then application; anything else
        // is ignored without counting.
        if (ChaffTrafficEngine.isChaff(packet)) { chaffReceived++; return }
        if (RelayProtocol.isCover(packet)) { coverReceived++; return }
        if (RelayProtocol.isShare(packet)) {
            val share = RelayProtocol.parseShare(packet) ?: return
            // The assembler returns the full packet only once both shares are present, and the
            // topic passed on is that of the completing share.
            val full = assembler.accept(share)
            if (full == null) { emit(); return }       // 두 조각 모이기 대기
            sharesJoined++
            received++
            lastEventAt = System.currentTimeMillis()
            listener?.onPacket(full, topic)
            emit(); return
        }
        if (!RelayProtocol.isApplicationPacket(packet)) return
        received++
        lastEventAt = System.currentTimeMillis()
        listener?.onPacket(packet, topic)
        emit()
    }

    // ── 연결 감지 ──────────────────────────────────────────────

    private fun refreshOnline() {
        // Only a change of state acts: coming online restarts the stream, and going offline
        // cancels both paths and zeroes the timestamps, so the stream history reads as unknown.
        val was = online
        online = hasInternet()
        if (online != was) {
            if (online) {
                listener?.onLog("[RELAY] 인터넷 감지 · E2EE 릴레이 연결 · ${relayBase()} (${topics.size}개 토픽)")
                restartStream()
            } else {
                listener?.onLog("[RELAY] 인터넷 끊김 · 근거리(오프라인) 모드로 전환")
                streamJob?.cancel(); streamJob = null
                streamReady = false
                stopWebSocket()
                lastInboundAt = 0
                streamOpenedAt = 0
            }
        }
        emit()
    }

    private fun hasInternet(): Boolean {
        return runCatching {
            // Checks the active network first and then any network; no manager or a thrown
            // exception counts as offline.
            val manager = cm ?: return@runCatching false
            // 기본 망을 먼저 보고, 아니면 다른 망 중 쓸 수 있는 것이 있는지 본다
            val active = manager.activeNetwork
            val activeCaps = active?.let { manager.getNetworkCapabilities(it) }
            if (hasInternetUsable(activeCaps)) return@runCatching true
            manager.allNetworks.any { n ->
                val c = manager.getNetworkCapabilities(n)
                hasInternetUsable(c)
            }
        }.getOrDefault(false)
    }

    private fun emit() {
        val now = now()
        // Reports the later of the two deadlines, rounded up to whole seconds: 1500 ms left gives
        // (1500+999)/1000 = 2.
        val retryAt = maxOf(rateLimitedUntil, streamRetryAt)
        val retryIn = if (retryAt > now) ((retryAt - now + 999) / 1000).toInt() else 0
        listener?.onState(
            GlobalRelayState(
                online,
                online && topics.isNotEmpty(),
                topics.size,
                sent,
                received,
                dropped,
                lastError,
                lastEventAt,
                coverPlan.sent,
                coverPlan.skipped,
                coverPlan.preempts,
                sharesSent,
                sharesJoined,
                lastEpoch,
                sharding,
                tor.available,
                tor.port,
                tor.detail,
                chaffReceived,
                streamReady,
                streamError,
                streamPaused,
                retryIn,
                relayBase(),
            )
        )
    }

    private fun field(json: String, key: String): String? = NtfyJson.field(json, key)

    /**
     * queuedAt is in elapsedRealtime, matching the now values given to VoiceRelayPolicy.expired.
     */
    private class HeldVoice(val topic: String, val body: String, val queuedAt: Long)

    companion object {
        private const val TAG = "GlobalRelay"
        private const val COVER_RESERVE = 3.0   // 커버 소비 비용
        private const val MEDIA_RESERVE = 2.0
        private const val PUMP_INTERVAL = 400L
        private const val TOR_PROBE_INTERVAL = 20_000L
        private const val ONLINE_PROBE_INTERVAL = 5_000L
        /** WebSocket 무수신 한도 — 넘으면 소켓 교체 */
        private const val WS_IDLE_LIMIT_MILLIS = 95_000L
        /** 이어받을 id 가 없을 때의 since 창 */
        private const val FIRST_CONNECT_REPLAY = "30s"
        private const val MAX_TEXT_CHARS = 4000
        private const val MAX_INBOUND_CHARS = 8192
        private const val MAX_TOPICS = 18
        const val HOST = "hub.example"
        const val USER_AGENT = "Pulsar/7.4 (Android)"
        // Gives the same lane 0 topic that publish uses for a code at the current time.
        fun topicOf(rawCode: String): String? =
            RelayProtocol.sendTopic(rawCode, System.currentTimeMillis(), 0)

        // Null capabilities count as unusable; otherwise the INTERNET and VALIDATED flags are
        // passed to RelayNetPolicy.
        private fun hasInternetUsable(caps: NetworkCapabilities?): Boolean =
            caps != null && RelayNetPolicy.shouldAttempt(
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            )
    }
}
