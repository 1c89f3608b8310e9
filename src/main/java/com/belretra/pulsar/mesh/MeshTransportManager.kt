/*
 * Runs a device's mesh link over Google Nearby Connections. It advertises under the current
 * rotating identity, discovers peers, accepts incoming connections up to a limit and moves byte
 * payloads between connected endpoints. Outgoing bytes pass through MetadataStripper just before
 * dispatch. Packets for unconnected endpoints, and packets whose send failed, wait unstripped in
 * an in-memory queue that is flushed when an endpoint connects or a transfer succeeds. Incoming
 * bytes pass a size cap, a per-endpoint rate limit, restoration and a dedupe check before reaching
 * the listener. start must run first, because setDiscovery does nothing while stopped and identity
 * rotation restarts advertising only while running.
 */
package com.belretra.pulsar.mesh

import android.content.Context
import com.belretra.pulsar.core.LinkMode
import com.belretra.pulsar.core.PowerMode
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import java.security.NoSuchAlgorithmException
import java.util.ArrayDeque

/**
 * 메시 전송 계층입니다. Nearby Connections에서 광고, 탐색, 연결, 기기 간 전송을
 * 담당합니다.
 */
class MeshTransportManager @Throws(NoSuchAlgorithmException::class) constructor(
    private val context: Context,
) {
    /**
     * Every event from the transport reaches the single listener field. When that field is null,
     * events are dropped silently. The two methods with default bodies let implementers ignore
     * send timing.
     */
    interface Listener {
        fun onLog(message: String)
        fun onEndpointFound(endpointId: String, endpointName: String)
        fun onEndpointLost(endpointId: String)
        fun onConnected(endpointId: String, endpointName: String)
        fun onDisconnected(endpointId: String)
        fun onPayload(endpointId: String, bytes: ByteArray)

        /** 전송 시도 직전에 호출됩니다. */
        fun onPayloadAttempt(endpointId: String, bytes: Int) = Unit

        /** sendPayload 작업이 성공했을 때 호출됩니다. */
        fun onPayloadConfirmed(
            endpointId: String,
            bytes: Int,
            elapsedMillis: Long,
        ) = Unit
    }

    // --- 보안: 주기적 ID 회전 + 기만용 유령 노드 ---
    val identity: EphemeralIdentityRotator = EphemeralIdentityRotator()
    val ghosts: GhostBeaconSpawner = GhostBeaconSpawner()

    // LoRa 브릿지 어댑터
    var loRaBridge: LoRaBridgeAdapter? = null

    /**
     * The client is created lazily on first use, so constructing the manager does not touch Nearby
     * until a start, connect or send call.
     */
    private val client: ConnectionsClient by lazy { Nearby.getConnectionsClient(context) }
    /**
     * Advertising and discovery both use this service ID, so only peers with the identical string
     * find each other.
     */
    private val serviceId = "com.belretra.pulsar.mesh.v2"
    /**
     * The filter is keyed on restored payload bytes. Two identical messages from different
     * endpoints therefore count as one, and only the first is delivered.
     */
    private val dedupe = BloomFilter()
    private var dedupeAdds = 0
    /**
     * Each entry holds the original, unstripped bytes, so stripping runs once at actual dispatch.
     */
    private val queue = ArrayDeque<PendingPacket>()
    /**
     * Maps endpoint ID to display name. It is a LinkedHashMap, so broadcast sends go out in
     * connection order.
     */
    private val connected = LinkedHashMap<String, String>()
    // onConnectionInitiated 에서 받은 상대 이름(연결 결과까지 보관).
    private val pendingNames = HashMap<String, String>()

    private var baseDeviceName: String = "Pulsar"

    var listener: Listener? = null

    // 메타데이터 스트리퍼 누적 통계 (외부 관측용)
    @Volatile var strippedPackets: Int = 0
        private set

    @Volatile var paddedBytes: Int = 0
        private set

    private var running = false
    private var advertising = false

    /** 탐색 중인지(전원 듀티 사이클의 스캔 창에만 켜진다). */
    var discovering = false
        private set
    private var strategy: Strategy = Strategy.P2P_CLUSTER

    // 엔드포인트별 payload 수신 빈도 제한(포화/플러딩 방어).
    private val payloadWindow = HashMap<String, ArrayDeque<Long>>()

    /**
     * Each received payload passes five checks in order: non-byte payloads, payloads over the size
     * cap, the rate limit, restoration, and dedupe. The rate check runs before restore, so floods
     * are dropped without paying for restoration.
     */
    private val payloadCallback = object : PayloadCallback() {
        override fun onPayloadReceived(
            endpointId: String,
            payload: Payload,
        ) {

            // asBytes is null for file and stream payloads, so only BYTES payloads are handled.
            val raw = payload.asBytes() ?: return

            // The cap is 4 * 1024 * 1024 = 4,194,304 bytes. A payload one byte larger is logged
            // and dropped.
            if (raw.size > MAX_PAYLOAD_BYTES) {
                listener?.onLog("과대 payload 거부 · ${raw.size}B · ${endpointId.take(6)}")
                return
            }

            // payload 포화 방어: 엔드포인트별 초당 수신 상한.
            if (!allowPayload(endpointId)) {
                listener?.onLog("payload 폭주 차단 · ${endpointId.take(6)}")
                return
            }

            val bytes = MetadataStripper.restore(raw)

            // A match means the payload was already delivered, or is taken for one, and it is
            // dropped without any log.
            if (dedupe.mightContain(bytes)) return

            dedupe.add(bytes)

            // A filter that is never emptied fills up and then takes nearly every new payload for a
            // duplicate, so it starts over after DEDUPE_WINDOW payloads.
            if (++dedupeAdds >= DEDUPE_WINDOW) { dedupe.clear(); dedupeAdds = 0 }

            listener?.onPayload(endpointId, bytes)
        }

        override fun onPayloadTransferUpdate(
            endpointId: String,
            update: PayloadTransferUpdate,
        ) {
            // The queue holds only packets that were never delivered (offline or failed sends), so a
            // working transfer sends them now instead of dropping them.
            if (update.status == PayloadTransferUpdate.Status.SUCCESS) {
                // The flush is for the endpoint that reported the update, so queued packets for
                // other endpoints stay where they are.
                flushQueue(endpointId)
            }
        }
    }

    private val connectionLifecycle = object : ConnectionLifecycleCallback() {

        override fun onConnectionInitiated(
            endpointId: String,
            connectionInfo: ConnectionInfo,
        ) {

            // With 8 endpoints already connected, a ninth request is rejected. A pending
            // connection is not counted until its result arrives.
            if (connected.size >= MAX_CONNECTIONS) {

                listener?.onLog(
                    "연결 거부 · 동시 연결 ${connected.size}대 상한"
                )

                runCatching {
                    client.rejectConnection(endpointId)
                }

                return
            }

            // The name is kept here because onConnectionResult does not carry it. The entry is
            // removed there on success.
            pendingNames[endpointId] = connectionInfo.endpointName

            listener?.onLog(
                "연결 요청: ${connectionInfo.endpointName} · 인증 ${connectionInfo.authenticationDigits} · 사전 공유 코드 확인 대기",
            )

            // The connection is accepted at once. The digits are only logged, and acceptance does
            // not wait for any comparison.
            client.acceptConnection(
                endpointId,
                payloadCallback,
            )
        }

        override fun onConnectionResult(
            endpointId: String,
            result: ConnectionResolution,
        ) {

            if (result.status.isSuccess) {

                // Falls back to the endpoint ID when no name was stored for this endpoint.
                val name = pendingNames.remove(endpointId) ?: endpointId

                connected[endpointId] = name

                listener?.onConnected(
                    endpointId,
                    name,
                )

                // Delivers anything queued for this endpoint or for "*" as soon as the link is up.
                flushQueue(endpointId)

            } else {

                listener?.onLog(
                    "연결 실패: ${result.status.statusMessage}",
                )
            }
        }

        override fun onDisconnected(endpointId: String) {

            // Only the map entry is dropped. Queued packets for this endpoint stay until it
            // reconnects.
            connected.remove(endpointId)

            listener?.onDisconnected(
                endpointId,
            )
        }
    }

    // payload 수신 빈도 상한 판정.
    private fun allowPayload(endpointId: String): Boolean {
        // Sliding one-second window per endpoint. For example, with 200 timestamps all within the
        // last 1000 ms, the 201st payload is refused, and it is not recorded either.
        val now = System.currentTimeMillis()

        val window = payloadWindow.getOrPut(endpointId) { ArrayDeque() }

        // 1초보다 오래된 이벤트만 제거
        while (
            window.isNotEmpty() &&
            now - window.first() > 1_000L
        ) {
            window.removeFirst()
        }

        if (window.size >= MAX_PAYLOADS_PER_SECOND) return false

        window.addLast(now)

        // 창이 16개를 넘으면 현재 엔드포인트가 아닌 창 하나를 제거
        if (payloadWindow.size > 16) {
            payloadWindow.keys
                .filter { it != endpointId }
                .take(1)
                .forEach { payloadWindow.remove(it) }
        }

        return true
    }

    private val endpointDiscovery = object : EndpointDiscoveryCallback() {

        override fun onEndpointFound(
            endpointId: String,
            info: DiscoveredEndpointInfo,
        ) {

            listener?.onEndpointFound(
                endpointId,
                info.endpointName,
            )
        }

        override fun onEndpointLost(endpointId: String) {

            listener?.onEndpointLost(
                endpointId,
            )
        }
    }

    /**
     * A BLE link always maps to P2P_CLUSTER, whatever the power mode. Otherwise PERFORMANCE maps
     * to P2P_POINT_TO_POINT, and any other power mode maps to P2P_STAR.
     */
    fun strategyFor(
        mode: LinkMode,
        power: PowerMode,
    ): Strategy {

        return when {
            mode == LinkMode.BLE ->
                Strategy.P2P_CLUSTER

            power == PowerMode.PERFORMANCE ->
                Strategy.P2P_POINT_TO_POINT

            else ->
                Strategy.P2P_STAR
        }
    }

    fun start(
        mode: LinkMode,
        power: PowerMode,
        deviceName: String,
    ) {

        // A second start while running is ignored, so mode, power and name changes only take
        // effect after stop.
        if (running) return

        running = true

        baseDeviceName = deviceName

        strategy = strategyFor(mode, power)

        // 현재 활성 ID로 광고 + 파트너 탐색. 회전 시 rotateIdentityNow()가 재시작합니다.
        advertise(identity.current().advertiseId)

        discover()

        // Ghost beacons are spawned only if they were already enabled through setGhostBeacons
        // before start.
        if (ghosts.enabled) ghosts.spawn()

        listener?.onLog(
            "메시 스캔 시작 · $baseDeviceName · 전략 $strategy · 유령 ID ${identity.current().code} · 기만 노드 ${ghosts.snapshot().size}개",
        )
    }

    /**
     * Halts advertising and discovery, but existing connections and the queue stay. Use shutdown
     * to also disconnect.
     */
    fun stop() {

        running = false

        advertising = false

        discovering = false

        runCatching {
            client.stopAdvertising()
        }

        runCatching {
            client.stopDiscovery()
        }
    }

    fun shutdown() {

        stop()

        runCatching {
            client.stopAllEndpoints()
        }

        // The map is cleared directly, so the listener gets no onDisconnected calls for these
        // endpoints.
        connected.clear()
    }

    /** 탐색만 켜거나 끕니다. 광고와 연결은 그대로입니다. */
    fun setDiscovery(on: Boolean) {

        // Does nothing while stopped or when discovery is already in the requested state.
        if (!running || on == discovering) return

        if (on) {
            discover()
        } else {
            discovering = false
            runCatching { client.stopDiscovery() }
        }
    }

    /**
     * 활성 ID를 즉시 회전하고, 실행 중이면 새 ID로 광고를 재시작합니다.
     */
    fun rotateIdentityNow(nowMillis: Long = System.currentTimeMillis()): EphemeralIdentityRotator.Identity {
        val rotated = identity.rotate(nowMillis)
        // Only advertising is restarted under the new ID. Discovery and existing connections are
        // left alone.
        if (running) advertise(rotated.advertiseId)
        listener?.onLog("유령 ID 회전 → ${rotated.code} · 콜사인 ${rotated.callsign}")
        return rotated
    }

    /** 회전 시기가 된 경우에만 회전합니다. */
    fun rotateIdentityIfDue(nowMillis: Long = System.currentTimeMillis()): Boolean {
        val rotated = identity.rotateIfDue(nowMillis) ?: return false
        if (running) advertise(rotated.advertiseId)
        listener?.onLog("유령 ID 자동 회전 → ${rotated.code}")
        return true
    }

    /** 유령 노드 기만을 켜거나 끄고, 활성 노드 수를 반환합니다. */
    fun setGhostBeacons(
        enabled: Boolean,
        count: Int = 3,
    ): Int {

        // The count is set before enabling, so the spawner applies the new size when it turns on.
        ghosts.setCount(count)

        val active = ghosts.setEnabled(enabled)

        listener?.onLog(
            if (enabled)
                "유령 노드 기만 ON · 가짜 노드 ${active.size}개 광고"
            else
                "유령 노드 기만 OFF",
        )

        return active.size
    }

    /**
     * 기만 노드 주기를 진행합니다. 노드 ID가 재생성되면 true를 반환합니다.
     */
    fun tickGhostBeacons(nowMillis: Long = System.currentTimeMillis()): Boolean {
        val rotated = ghosts.tick(nowMillis)
        if (rotated) {
            listener?.onLog("유령 노드 ID 재생성 · ${ghosts.snapshot().size}개")
        }
        return rotated
    }

    fun connect(
        endpointId: String,
        deviceName: String,
    ) {

        // Our side is named by the current identity's callsign, not by deviceName. Success is
        // reported later through connectionLifecycle.
        client.requestConnection(
            identity.current().callsign,
            endpointId,
            connectionLifecycle,
        ).addOnFailureListener { error ->

            listener?.onLog(
                "연결 요청 실패: ${error.message}",
            )
        }
    }

    fun isConnected(endpointId: String): Boolean {
        return connected.containsKey(endpointId)
    }

    fun connectedCount(): Int {
        return connected.size
    }

    fun send(
        endpointId: String,
        bytes: ByteArray,
    ) {

        // 미연결 시 원본(strip 전) 바이트를 큐에 보관하고,
        // 실제 전송 직전에 메타데이터 스트리핑을 적용합니다.
        if (!connected.containsKey(endpointId)) {
            // Stays queued until this endpoint connects or a later transfer from it succeeds.
            queue.addLast(PendingPacket(endpointId, bytes))

            listener?.onLog("오프라인 보관 → 재연결 시 전송 (${bytes.size}B)")

            return
        }

        dispatch(endpointId, bytes, stripMetadata(bytes))
    }

    fun broadcast(bytes: ByteArray) {

        // Stripping runs once per broadcast and the result is shared by every endpoint and the
        // LoRa bridge.
        val stripped = stripMetadata(bytes)

        if (connected.isEmpty()) {
            // Queued under "*", which flushQueue hands to the first endpoint that flushes. After
            // that the entry is gone, so other endpoints do not get it.
            queue.addLast(PendingPacket("*", bytes))
        } else {
            connected.keys.forEach { dispatch(it, bytes, stripped) }
        }

        // LoRa 브릿지가 있으면 222바이트 이하의 스트립 본을 함께 전송
        if (stripped.size <= 222) {
            loRaBridge?.send(stripped)
        }
    }

    /** Nearby로 한 엔드포인트에 payload를 전송합니다. */
    private fun dispatch(
        endpointId: String,
        original: ByteArray,
        wire: ByteArray,
    ) {

        // nanoTime is monotonic, so the elapsed value does not jump when the wall clock changes.
        val sentAt = System.nanoTime()

        listener?.onPayloadAttempt(endpointId, wire.size)

        client.sendPayload(
            endpointId,
            Payload.fromBytes(wire),
        )
            .addOnSuccessListener {

                // Integer division truncates. For example, 2,999,999 ns gives 2 ms.
                val elapsedMs =
                    ((System.nanoTime() - sentAt) /
                            1_000_000L).coerceAtLeast(0L)

                listener?.onPayloadConfirmed(
                    endpointId,
                    wire.size,
                    elapsedMs,
                )
            }
            .addOnFailureListener { error ->

                // 전송 실패 시 원본을 재시도 분량으로 오프라인 큐에 보관
                queue.addLast(PendingPacket(endpointId, original, attempts = 1))

                listener?.onLog("전송 실패, 큐에 보관: ${error.message}")
            }
    }

    /** 전송 직전 메타데이터 스트리핑 + 누적 통계 집계(strippedPackets / paddedBytes). */
    private fun stripMetadata(bytes: ByteArray): ByteArray {

        val result = MetadataStripper.strip(bytes)

        strippedPackets += 1

        paddedBytes += result.paddingBytes

        return result.bytes
    }

    fun queuedCount(): Int {
        return queue.size
    }

    private fun flushQueue(endpointId: String) {

        // filter builds a separate list first, so removing from the queue while iterating is
        // allowed. send may put the packet straight back if the endpoint is not connected.
        queue
            .filter {
                it.endpointId == endpointId ||
                        it.endpointId == "*"
            }
            .forEach {
                queue.remove(it)
                send(endpointId, it.bytes)
            }
    }

    private fun advertise(advertisedId: String) {

        // Advertising is stopped first so the new advertised ID replaces the old one instead of
        // the start call colliding with a running session.
        if (advertising) {
            client.stopAdvertising()
        }

        val options = AdvertisingOptions.Builder()
            .setStrategy(strategy)
            .setLowPower(false)
            .build()

        // The flag is set before the async result. It is cleared again only if startAdvertising
        // reports failure.
        advertising = true

        client.startAdvertising(
            advertisedId,
            serviceId,
            connectionLifecycle,
            options,
        ).addOnFailureListener { error ->

            advertising = false

            listener?.onLog(
                "광고 실패: ${error.message}",
            )
        }
    }

    private fun discover() {

        val options =
            DiscoveryOptions.Builder()
                .setStrategy(strategy)
                .setLowPower(false)
                .build()

        // Set optimistically, like advertising. The failure listener resets it so setDiscovery can
        // retry.
        discovering = true

        client.startDiscovery(
            serviceId,
            endpointDiscovery,
            options,
        ).addOnFailureListener { error ->

            discovering = false

            listener?.onLog(
                "검색 실패: ${error.message}",
            )
        }
    }

    /**
     * attempts is 0 for packets queued while offline and 1 for packets requeued after a failed
     * send.
     */
    private data class PendingPacket(
        val endpointId: String,
        val bytes: ByteArray,
        var attempts: Int = 0,
    )

    companion object {
        private const val TAG = "MeshTransport"
        private const val BROADCAST = "*"
        private const val MAX_CONNECTIONS = 8
        private const val MAX_PAYLOAD_BYTES = 4 * 1024 * 1024
        /**
         * Applied per endpoint per rolling second by allowPayload.
         */
        private const val MAX_PAYLOADS_PER_SECOND = 200
        /**
         * The dedupe filter is cleared after this many additions, so a payload repeated more than
         * 1,000 new payloads later is delivered again.
         */
        private const val DEDUPE_WINDOW = 1_000
    }
}
