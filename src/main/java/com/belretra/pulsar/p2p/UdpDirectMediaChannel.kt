/*
 * Runs a direct peer-to-peer UDP link over one socket. open() binds an ephemeral port and starts a
 * daemon thread whose receiveLoop passes every datagram to handle(), which sorts it into punch,
 * STUN or media traffic. queryStun() and ping() send a request, then block on a future in
 * stunWaiters or pongWaiters until the receiving thread completes it or the timeout passes.
 * punch() sends probes to candidate endpoints until a punch packet from the peer sets peerHost,
 * peerPort and connected. After that, sendMedia() seals frames and sends them to that endpoint.
 */
package com.belretra.pulsar.p2p

import com.belretra.pulsar.crypto.EpochClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class UdpDirectMediaChannel(
    private val code: String,
    private val onMedia: (UdpMediaCodec.Kind, ByteArray) -> Unit,
    private val onLog: (String) -> Unit = {},
) {
    private var socket: DatagramSocket? = null
    private var receiver: Thread? = null
    // Read by the receiving thread on each pass, so clearing it from close() ends the loop within
    // one receive timeout.
    @Volatile private var running = false

    var localPort = 0
        private set

    @Volatile var peerHost: String = ""
        private set

    @Volatile var peerPort: Int = 0
        private set

    @Volatile var connected = false
        private set

    @Volatile var directRttMillis = 0
        private set

    /** 상대 기기에서 마지막으로 수신한 UDP 패킷 시각. */
    @Volatile var lastPeerPacketAt: Long = 0L
        private set

    // Returns Long.MAX_VALUE until any peer packet has arrived, so an age check against any
    // threshold treats a silent peer as stale.
    fun lastPeerPacketAgeMs(): Long {
        val at = lastPeerPacketAt
        return if (at == 0L) Long.MAX_VALUE
        else System.currentTimeMillis() - at
    }

    val packetsSent = AtomicInteger()
    val packetsReceived = AtomicInteger()
    val bytesSent = AtomicLong()
    val bytesReceived = AtomicLong()
    val mediaSent = AtomicInteger()
    val mediaReceived = AtomicInteger()

    // 펀치 패킷에 싣는 8바이트 태그(룸코드에서 유도)
    private val punchTag = UdpMediaCodec.punchTag(code)

    // 옛 펀치 태그(하위호환)로 받아들인 펀치 패킷 수
    val legacyPunchAccepted = AtomicInteger(0)
    // Keyed by the lowercase hex form of the STUN transaction ID. The receiving thread rebuilds
    // the same key from a response to find the waiting queryStun call.
    private val stunWaiters = ConcurrentHashMap<String, CompletableFuture<StunCodec.Mapping>>()
    // Audio and video keep separate replay guards and reassemblers, so each kind's frame state is
    // tracked on its own even though both draw from one sequence counter.
    private val audioReplay = UdpMediaCodec.ReplayGuard()
    private val videoReplay = UdpMediaCodec.ReplayGuard()
    private val audioAssembler = UdpMediaCodec.Reassembler()
    private val videoAssembler = UdpMediaCodec.Reassembler()
    private val sequence = AtomicInteger(0)
    // Keyed by ping sequence number. handle() completes the entry with the pong's arrival time.
    private val pongWaiters = ConcurrentHashMap<Int, CompletableFuture<Long>>()
    private val pingSeq = AtomicInteger(0)

    // Returns true without opening again if already running. On any failure it closes the
    // half-made socket and leaves running false so a later call can retry.
    fun open(): Boolean {
        if (running) return true
        return try {
            // Port 0 lets the system pick a free port. The receive timeout makes receive() return
            // every 400 ms, so the loop can see running turn false.
            val next = DatagramSocket(0).apply { soTimeout = RECEIVE_TIMEOUT_MS }
            socket = next
            localPort = next.localPort
            running = true
            receiver = Thread({ receiveLoop(next) }, "pulsar-p2p-udp").apply {
                isDaemon = true
                start()
            }
            onLog("[P2P] UDP 소켓 열림 · 로컬 포트 $localPort")
            true
        } catch (t: Throwable) {
            onLog("[P2P] UDP 소켓 열기 실패 · ${t.javaClass.simpleName}")
            runCatching { socket?.close() }
            socket = null
            running = false
            false
        }
    }

    // Closing the socket makes a blocked receive() throw, which breaks the loop. The join waits at
    // most 300 ms for that.
    fun close() {
        running = false
        connected = false
        runCatching { socket?.close() }
        socket = null
        runCatching { receiver?.join(300) }
        receiver = null
        // Fails every pending STUN future so any queryStun call still waiting returns null at once
        // instead of waiting out its timeout.
        stunWaiters.values.forEach { it.completeExceptionally(IllegalStateException("closed")) }
        stunWaiters.clear()
    }

    fun hostCandidates(): List<IcePathManager.Candidate> =
        LocalEndpoints.ipv4().map { IcePathManager.Candidate(it, localPort, false) }

    // Blocks the caller for up to timeoutMs while the receiving thread matches the response by
    // transaction ID. Returns null if the socket is not open, the send fails or no reply comes in
    // time. The finally block removes the waiter either way, so a late response finds no entry and
    // is dropped.
    fun queryStun(host: String, port: Int = 19302, timeoutMs: Int = 900): IcePathManager.Candidate? {
        val s = socket ?: return null
        val transactionId = StunCodec.newTransactionId()
        val key = transactionId.joinToString("") { "%02x".format(it) }
        val waiter = CompletableFuture<StunCodec.Mapping>()
        stunWaiters[key] = waiter
        return try {
            val request = StunCodec.encodeBindingRequest(transactionId)
            s.send(DatagramPacket(request, request.size, InetSocketAddress(InetAddress.getByName(host), port)))
            packetsSent.incrementAndGet()
            bytesSent.addAndGet(request.size.toLong())
            val mapping = waiter.get(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            IcePathManager.Candidate(mapping.host, mapping.port, true).also {
                onLog("[STUN] $host → 공인 ${it.host}:${it.port}")
            }
        } catch (t: Throwable) {
            onLog("[STUN] $host 응답 없음 · ${t.javaClass.simpleName}")
            null
        } finally {
            stunWaiters.remove(key)
        }
    }

    // Does not read replies itself: the receiving thread sets connected when a matching punch
    // packet arrives. The defaults give 16 rounds 250 ms apart, about four seconds. If connected
    // is already true at the start of a round, it returns true at once without the closing ACK
    // burst.
    fun punch(
        remotes: List<IcePathManager.Candidate>,
        attempts: Int = 16,
        intervalMs: Long = 250L,
    ): Boolean {
        if (!running) return false
        // Drops entries with no usable address and removes duplicate host:port pairs, so each
        // endpoint gets one probe per round.
        val targets = remotes.filter { it.port > 0 && it.host.isNotBlank() }.distinctBy { "${it.host}:${it.port}" }
        if (targets.isEmpty()) return false
        var left = attempts
        while (left > 0 && running) {
            if (connected) return true
            targets.forEach { sendPunch(it.host, it.port, PUNCH_PROBE) }
            Thread.sleep(intervalMs)
            left--
        }
        if (connected) {
            onLog("[P2P] 홀펀칭 성공 · $peerHost:$peerPort")
            // Sends three ACKs 60 ms apart to the locked peer so the far side also sees traffic on
            // the opened path.
            repeat(3) {
                sendPunch(peerHost, peerPort, PUNCH_ACK)
                Thread.sleep(60L)
            }
        } else {
            onLog("[P2P] 홀펀칭 실패 · 이중 NAT/방화벽 가능성")
        }
        return connected
    }

    // Returns the total bytes sent for all packets of the frame, or 0 when nothing went out.
    // mediaSent counts a frame once if at least one of its packets was sent.
    fun sendMedia(kind: UdpMediaCodec.Kind, body: ByteArray): Int {
        if (!connected || !running || body.isEmpty()) return 0
        if (!UdpMediaCodec.canCarry(body.size)) {
            onLog("[P2P] ${kind.name} ${body.size}B · 한도 초과로 버림")
            return 0
        }
        val frameSequence = sequence.incrementAndGet()
        // The key is derived fresh for the current epoch and zeroed in the finally block even if
        // sealing throws.
        val key = UdpMediaCodec.key(code, EpochClock.of(System.currentTimeMillis()))
        val packets = try {
            UdpMediaCodec.sealFrame(key, kind, frameSequence, body)
        } finally {
            key.fill(0)
        }
        var bytes = 0
        packets.forEach { packet ->
            if (sendRaw(packet)) bytes += packet.size
        }
        if (bytes > 0) mediaSent.incrementAndGet()
        return bytes
    }

    // Returns 0 on timeout or when not connected, and then leaves directRttMillis unchanged. A
    // pong in the same millisecond is reported as 1, and anything above 9999 ms is capped.
    fun ping(timeoutMs: Int = 250): Int {
        if (!connected) return 0
        val seq = pingSeq.incrementAndGet()
        val waiter = CompletableFuture<Long>()
        pongWaiters[seq] = waiter
        return try {
            val sentAt = System.currentTimeMillis()
            sendPunch(peerHost, peerPort, PUNCH_PING, seq)
            val arrivedAt = waiter.get(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            (arrivedAt - sentAt).coerceIn(1L, 9999L).toInt().also {
                directRttMillis = it
            }
        } catch (_: Throwable) {
            0
        } finally {
            pongWaiters.remove(seq)
        }
    }

    // Layout: bytes 0-3 hold the magic, 4-11 the room tag and 12 the type. PING and PONG add a
    // big-endian sequence in 13-16, making 17 bytes instead of 13. For example, seq 258 is written
    // as 00 00 01 02.
    private fun sendPunch(host: String, port: Int, type: Int, seq: Int = 0): Boolean {
        val hasSeq = type == PUNCH_PING || type == PUNCH_PONG
        val packet = ByteArray(if (hasSeq) PUNCH_TIMED_BYTES else PUNCH_BYTES)
        System.arraycopy(PUNCH_MAGIC.toByteArray(Charsets.US_ASCII), 0, packet, 0, 4)
        System.arraycopy(punchTag, 0, packet, 4, 8)
        packet[12] = type.toByte()
        if (hasSeq) {
            packet[13] = ((seq ushr 24) and 0xff).toByte()
            packet[14] = ((seq ushr 16) and 0xff).toByte()
            packet[15] = ((seq ushr 8) and 0xff).toByte()
            packet[16] = (seq and 0xff).toByte()
        }
        return sendTo(packet, host, port)
    }

    private fun sendRaw(packet: ByteArray): Boolean = sendTo(packet, peerHost, peerPort)

    // Any send error, including a failed host lookup, is reported as false rather than thrown, and
    // only successful sends update the counters.
    private fun sendTo(packet: ByteArray, host: String, port: Int): Boolean {
        val s = socket ?: return false
        if (host.isBlank() || port <= 0) return false
        return try {
            s.send(DatagramPacket(packet, packet.size, InetSocketAddress(InetAddress.getByName(host), port)))
            packetsSent.incrementAndGet()
            bytesSent.addAndGet(packet.size.toLong())
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun receiveLoop(s: DatagramSocket) {
        // The buffer is reused on every receive, so each datagram is copied out before handling.
        // Datagrams longer than 2048 bytes are cut to the buffer size by the socket.
        val buffer = ByteArray(RECEIVE_BUFFER)
        // 오디오 키는 루프 밖에서 한 번만 유도한다
        val audioKey = UdpMediaCodec.key(code, EpochClock.of(System.currentTimeMillis()))
        try {
            while (running) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    s.receive(packet)
                } catch (_: SocketTimeoutException) {
                    continue
                } catch (_: Throwable) {
                    // Any error other than a timeout, such as the socket being closed, ends the
                    // loop.
                    break
                }
                val length = packet.length
                if (length > 0) {
                    val raw = packet.data.copyOfRange(0, length)
                    packetsReceived.incrementAndGet()
                    bytesReceived.addAndGet(length.toLong())
                    // 패킷 하나의 처리 예외가 수신 루프를 끝내지 않도록 격리한다
                    runCatching {
                        handle(raw, length, packet.address?.hostAddress.orEmpty(), packet.port, audioKey)
                    }
                }
            }
        } catch (t: Throwable) {
            onLog("[P2P] 수신 루프 종료 · ${t.javaClass.simpleName}")
        } finally {
            audioKey.fill(0)
        }
    }

    // Each branch returns after handling its packet kind, so a datagram is treated as at most one
    // of punch, STUN or media.
    private fun handle(data: ByteArray, length: Int, host: String, port: Int, cachedAudioKey: ByteArray) {
        if ((length == PUNCH_BYTES || length == PUNCH_TIMED_BYTES) &&
            String(data, 0, 4, Charsets.US_ASCII) == PUNCH_MAGIC
        ) {
            var sameTag = true
            for (index in 0 until 8) {
                if (data[index + 4] != punchTag[index]) {
                    sameTag = false
                    break
                }
            }
            // The legacy tag is derived from the cached audio key on each mismatching punch
            // packet. Only the first legacy acceptance is logged.
            if (!sameTag) {
                // 새 태그가 아니면 옛 태그(하위호환)와 비교한다
                val legacy = UdpMediaCodec.legacyPunchTag(cachedAudioKey)
                var legacyMatch = true
                for (index in 0 until 8) {
                    if (data[index + 4] != legacy[index]) {
                        legacyMatch = false
                        break
                    }
                }
                if (!legacyMatch) return
                if (legacyPunchAccepted.incrementAndGet() == 1) {
                    onLog("[P2P] 옛 펀치 태그 허용(하위호환) · 이 기기는 새 태그로만 보냅니다")
                }
            }
            val type = data[12].toInt()
            // The first valid punch packet locks the peer to its source address. Later packets
            // from other addresses still get a reply and refresh lastPeerPacketAt, but they cannot
            // move the peer.
            if (peerPort == 0 || (host == peerHost && peerPort == port)) {
                peerHost = host
                peerPort = port
                connected = true
            }
            lastPeerPacketAt = System.currentTimeMillis()
            when (type) {
                // ACK packets only refresh state. A PROBE is answered with an ACK, and a PING
                // echoes its sequence back in a PONG. A PONG is ignored unless it has the 17-byte
                // form with a sequence.
                PUNCH_PROBE -> if (peerPort > 0) sendPunch(peerHost, peerPort, PUNCH_ACK)
                PUNCH_PING -> if (length == PUNCH_TIMED_BYTES && peerPort > 0) {
                    sendPunch(peerHost, peerPort, PUNCH_PONG, readInt(data, 13))
                }
                PUNCH_PONG -> if (length == PUNCH_TIMED_BYTES) {
                    pongWaiters[readInt(data, 13)]?.complete(System.currentTimeMillis())
                }
            }
            return
        }
        // A response with an unknown or expired transaction ID finds no waiter and is dropped.
        if (StunCodec.isBindingResponse(data, length)) {
            val transactionId = StunCodec.transactionId(data, length) ?: return
            val key = transactionId.joinToString("") { "%02x".format(it) }
            val mapping = StunCodec.parseBindingResponse(data, length, transactionId) ?: return
            stunWaiters[key]?.complete(mapping)
            return
        }
        // The cached key was derived when the loop started. If that epoch has passed, opening
        // falls back to a key derived from the room code for the packet.
        if (length >= 40 && String(data, 0, 4, Charsets.US_ASCII) == "PMD1") {
            // 캐시한 오디오 키로 먼저 열고, 실패하면 룸코드에서 키를 다시 유도해 연다
            val frame = UdpMediaCodec.openWithKey(cachedAudioKey, data) ?: UdpMediaCodec.open(code, data) ?: return
            // The source check runs after the packet is opened. Until a peer is locked, media from
            // any address is accepted, and it never sets the peer.
            if (peerPort > 0 && (host != peerHost || peerPort != port)) return
            lastPeerPacketAt = System.currentTimeMillis()
            // Every chunk of a frame carries the frame's sequence, so the replay check runs once per
            // completed frame; checked per chunk it would drop chunk 2 and later of every frame.
            when (frame.kind) {
                // The reassembler returns a body only once a frame is complete. Incomplete frames
                // produce null and deliver nothing.
                UdpMediaCodec.Kind.AUDIO -> audioAssembler.accept(frame)?.let { body ->
                    if (audioReplay.accept(frame.sequence)) {
                        mediaReceived.incrementAndGet()
                        onMedia(UdpMediaCodec.Kind.AUDIO, body)
                    }
                }
                UdpMediaCodec.Kind.VIDEO -> videoAssembler.accept(frame)?.let { body ->
                    if (videoReplay.accept(frame.sequence)) {
                        mediaReceived.incrementAndGet()
                        onMedia(UdpMediaCodec.Kind.VIDEO, body)
                    }
                }
            }
        }
    }

    // Big-endian decode of four bytes. The masks stop sign extension, so a byte 0xFF adds 255
    // rather than -1.
    private fun readInt(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xff) shl 24) or
            ((bytes[offset + 1].toInt() and 0xff) shl 16) or
            ((bytes[offset + 2].toInt() and 0xff) shl 8) or
            (bytes[offset + 3].toInt() and 0xff)

    // PUNCH_BYTES is 4 magic + 8 tag + 1 type = 13. PUNCH_TIMED_BYTES adds a 4-byte sequence for
    // 17.
    companion object {
        const val PUNCH_MAGIC = "PPN1"
        const val PUNCH_BYTES = 13
        const val PUNCH_PROBE = 0
        const val PUNCH_ACK = 1
        const val PUNCH_PING = 2
        const val PUNCH_PONG = 3
        const val PUNCH_TIMED_BYTES = 17
        private const val RECEIVE_TIMEOUT_MS = 400
        private const val RECEIVE_BUFFER = 2048
    }
}
