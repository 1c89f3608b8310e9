/*
 * Implements a blocking WebSocket client for a relay. open builds the connect URL, dials TCP
 * (through the proxy if one is given), adds TLS with host-name checking for wss, and sends the
 * upgrade request. Only after the response head is accepted does it store the socket and both
 * streams in the volatile fields. One thread then runs readLoop, which answers pings, records
 * pongs and hands whole text messages to a callback, while other threads call send, subscribe,
 * publish or sendPing. writeLock serializes every write, and close ends both the read and write
 * sides.
 */
package com.belretra.pulsar.net

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.security.SecureRandom
import java.util.Base64
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * 중계 릴레이로의 ws/wss 연결.
 *
 * - 구독 채널은 [RelayWebSocketProtocol.connectUrl] 로 만든 URL 에 실린다. 연결 후 추가 구독은 [subscribe] 로 보낸다.
 * - 송신은 [RelayWebSocketProtocol] 이 만든 텍스트 프레임으로 보낸다.
 * - 수신한 텍스트 메시지는 [readLoop] 의 콜백으로 넘긴다.
 *
 * 블로킹 I/O 라 백그라운드 스레드에서만 호출할 것.
 */
class RelayWebSocket(
    private val baseUrl: String,
    private val topics: Collection<String>,
    private val bearerToken: String = "",
    private val proxy: Proxy? = null,
    private val userAgent: String = "Pulsar/7.4 (Android)"
) {
    @Volatile
    private var socket: Socket? = null

    @Volatile
    private var input: InputStream? = null

    @Volatile
    private var output: OutputStream? = null
    /**
     * Shared by send, sendPing and sendControl so frames from different threads never interleave
     * on the stream.
     */
    private val writeLock = Any()
    private val random = SecureRandom()

    @Volatile
    private var closed = false

    @Volatile
    var lastError: String = ""
        private set

    /** 마지막 pong(또는 연결 직후) 시각 — 응답 없음 감지용. */
    @Volatile
    var lastPongAt: Long = 0L
        private set

    /**
     * A failed open leaves socket null, so this stays false until an open succeeds.
     */
    val isOpen: Boolean get() = !closed && socket != null

    /** TCP + (wss 면) TLS + 핸드셰이크. 성공 시 읽기 루프 전 단계까지 준비된다. */
    fun open(connectTimeoutMillis: Int = 8_000, handshakeTimeoutMillis: Int = 8_000): Boolean {
        // A null URL fails the open before any network work.
        val url = RelayWebSocketProtocol.connectUrl(baseUrl, topics) ?: run {
            lastError = "WebSocket URL 형식 오류"; return false
        }
        val wss = url.startsWith("wss://")
        val rest = url.substringAfter("://")
        val hostPort = rest.substringBefore('/')
        val path = "/" + rest.substringAfter('/', "")
        val host = hostPort.substringBefore(':')
        val port = hostPort.substringAfter(':', if (wss) "443" else "80").toIntOrNull()
            ?: if (wss) 443 else 80
        var plain: Socket? = null
        return try {
            plain = if (proxy != null) Socket(proxy) else Socket()
            plain.connect(InetSocketAddress(host, port), connectTimeoutMillis)
            plain.tcpNoDelay = true
            plain.soTimeout = handshakeTimeoutMillis
            val raw: Socket = if (wss) {
                val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                // autoClose is true, so closing the TLS socket also closes plain.
                val ssl = factory.createSocket(plain, host, port, true)
                if (ssl is SSLSocket) {
                    val params = ssl.sslParameters
                    // Makes the TLS handshake check the server certificate against host.
                    params.endpointIdentificationAlgorithm = "HTTPS" // 호스트 검증
                    ssl.sslParameters = params
                    ssl.startHandshake()
                }
                ssl
            } else plain

            // The base64 key is sent in the request and passed again to isUpgradeAccepted to check
            // the server's answer.
            val keyBytes = ByteArray(16).also(random::nextBytes)
            val key = Base64.getEncoder().encodeToString(keyBytes)
            val request = RelayWebSocketProtocol.handshakeRequest(hostPort, path, key, bearerToken, userAgent)
            val out = raw.getOutputStream()
            out.write(request.toByteArray(Charsets.US_ASCII))
            out.flush()
            // The same buffered stream is kept as input because it may already hold frame bytes
            // read past the response head.
            val ins = BufferedInputStream(raw.getInputStream(), 8192)
            val head = readHead(ins) ?: run {
                lastError = "핸드셰이크 응답 없음"; runCatching { raw.close() }; return false
            }
            if (!RelayWebSocketProtocol.isUpgradeAccepted(head, key)) {
                // Only this path sets rejectedByServer; other failures leave it as it was.
                if (RelayWebSocketProtocol.isUnsupportedResponse(head)) rejectedByServer = true
                lastError = "WebSocket 거부 · ${head.lineSequence().firstOrNull().orEmpty()}"
                runCatching { raw.close() }
                return false
            }
            socket = raw
            input = ins
            output = raw.getOutputStream()
            // After this, a read that waits 90 s with no data throws and ends readLoop; pings sent
            // at PING_INTERVAL_MILLIS draw pongs well inside that window.
            raw.soTimeout = READ_TIMEOUT_MILLIS // 이 시간 동안 아무것도 안 오면 끊는다
            lastPongAt = System.currentTimeMillis()
            lastError = ""
            true
        } catch (error: Throwable) {
            // Truncated to 160 characters.
            lastError = "${error.javaClass.simpleName}: ${error.message.orEmpty()}".take(160)
            runCatching { socket?.close() }
            // The TCP socket of a failed connect or TLS handshake is closed too; closing it also
            // releases a TLS socket layered on it.
            runCatching { plain?.close() }
            socket = null; input = null; output = null
            false
        }
    }

    /** 핸드셰이크 응답이 서버의 WebSocket 미지원을 뜻했는지. */
    @Volatile
    var rejectedByServer: Boolean = false
        private set

    fun subscribe(topics: Collection<String>): Boolean = send(RelayWebSocketProtocol.subMessage(topics))

    /** [topic] 으로 [body] 를 텍스트 프레임으로 보낸다. */
    fun publish(topic: String, body: String): Boolean = send(RelayWebSocketProtocol.pubMessage(topic, body))

    /**
     * Returns false when closed or before a successful open (output is null); a write failure
     * closes the whole connection.
     */
    fun send(text: String): Boolean = if (closed) false else try {
        synchronized(writeLock) {
            val o = output ?: return false
            o.write(RelayWebSocketProtocol.textMessage(text, newMask()))
            o.flush()
        }
        true
    } catch (error: Throwable) {
        lastError = "전송 실패: ${(error.message ?: error.javaClass.simpleName).take(80)}"
        close()
        false
    }

    /**
     * Sends a ping (opcode 9) with no payload and ignores failures; a dead link then shows up
     * through the read timeout or a stale lastPongAt.
     */
    fun sendPing() {
        if (closed) return
        runCatching {
            synchronized(writeLock) {
                val o = output ?: return
                o.write(RelayWebSocketProtocol.encodeFrame(9, ByteArray(0), newMask()))
                o.flush()
            }
        }
    }

    /** 텍스트 메시지마다 [onMessage]. 블로킹. [close] 하거나 연결이 끊기면 반환한다. */
    fun readLoop(onMessage: (String) -> Unit) {
        // The assembler joins fragments; accept returns null until a message is complete.
        val assembler = RelayWebSocketProtocol.MessageAssembler()
        val ins = input ?: return
        try {
            while (!closed) {
                val frame = RelayWebSocketProtocol.readFrame(ins) ?: break
                when (frame.opcode) {
                    // Answers a close frame with an empty close, then leaves the loop; the finally
                    // block closes the socket.
                    8 -> { sendControl(8, ByteArray(0)); break }
                    // Echoes the ping payload back in a pong (opcode 10), as the protocol
                    // requires.
                    9 -> sendControl(10, frame.payload)
                    10 -> lastPongAt = System.currentTimeMillis()
                    else -> {
                        val message = assembler.accept(frame) ?: continue
                        val payload = message.second
                        val text = runCatching { String(payload, Charsets.UTF_8) }.getOrNull()
                        // Exceptions from the callback are swallowed, so one failing handler call
                        // does not end the loop.
                        if (text != null) runCatching { onMessage(text) }
                    }
                }
            }
        } catch (error: Throwable) {
            // An error after close() is the expected result of closing the socket, so it is
            // recorded only when the close came from elsewhere.
            if (!closed) lastError = "수신 중 끊김: ${(error.message ?: error.javaClass.simpleName).take(80)}"
        } finally {
            close()
        }
    }

    private fun sendControl(opcode: Int, payload: ByteArray) {
        runCatching {
            synchronized(writeLock) {
                val o = output ?: return
                o.write(RelayWebSocketProtocol.encodeFrame(opcode, payload, newMask()))
                o.flush()
            }
        }
    }

    /**
     * Idempotent through closed; closing the socket unblocks a readLoop waiting in read.
     */
    fun close() {
        if (closed) return
        closed = true
        runCatching { socket?.close() }
        socket = null; input = null; output = null
    }

    /**
     * A fresh 4-byte mask is used for each frame, since client-to-server frames must be masked.
     */
    private fun newMask(): ByteArray = ByteArray(4).also(random::nextBytes)

    /** [\r\n\r\n] 까지 읽는다. 거대 응답을 막으려 상한을 둔다. */
    private fun readHead(input: InputStream): String? {
        val buffer = ByteArrayOutputStream(1024)
        var matched = 0
        // Caps the head at MAX_HEAD_BYTES; reaching the cap without a blank line returns null.
        while (buffer.size() < MAX_HEAD_BYTES) {
            val next = input.read()
            // On end of stream, any partial head is returned so the caller can still inspect the
            // status line.
            if (next < 0) return if (buffer.size() > 0) buffer.toString(Charsets.ISO_8859_1.name()) else null
            buffer.write(next)
            // matched tracks progress through CR LF CR LF. For example, "\r\n\r\n" steps 1, 2, 3,
            // 4. Any other byte resets it to 0, and a CR out of place restarts at 1.
            matched = when (next) {
                '\r'.code -> if (matched == 2) 3 else 1
                '\n'.code -> if (matched == 1) 2 else if (matched == 3) 4 else 0
                else -> 0
            }
            if (matched == 4) break
        }
        return if (matched == 4) buffer.toByteArray().let { String(it, Charsets.ISO_8859_1) } else null
    }

    companion object {
        private const val TAG = "RelayWebSocket"
        private const val MAX_HEAD_BYTES = 8 * 1024
        private const val READ_TIMEOUT_MILLIS = 90_000
        /**
         * Public so the caller can schedule sendPing at this interval.
         */
        const val PING_INTERVAL_MILLIS = 20_000L
    }
}
