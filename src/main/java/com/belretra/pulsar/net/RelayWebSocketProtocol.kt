package com.belretra.pulsar.net

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.Base64

/**
 * [RelayWebSocket] 의 순수 프로토콜 부분: URL, RFC 6455 핸드셰이크와 프레임, 구독/송신 메시지.
 *
 * - 구독 URL 은 `wss://호스트[/경로]/토픽1,토픽2/ws` (https → wss).
 * - 서버가 보내는 텍스트 메시지는 HTTP 스트림과 같은 JSON 이벤트 한 줄(`{"event":"message",...}`).
 * - 클라이언트가 보내는 메시지: `{"event":"subscribe","topics":[...]}`, `{"event":"publish","topic":..,"message":..}`.
 * - 서버가 업그레이드를 거절하면(101 이 아니면) 열기는 실패하고, [isUnsupportedResponse] 가 참이면
 *   그 호스트는 WebSocket 미지원으로 보고 HTTP 스트림으로 간다.
 */
object RelayWebSocketProtocol {

    private const val GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
    /** 한 프레임·한 메시지의 상한 — 릴레이 메시지는 4KB 안팎이다. */
    const val MAX_MESSAGE_BYTES = 1 shl 20

    /** 프레임 한 개. [payload] 는 마스크가 풀린 상태. */
    class Frame(val fin: Boolean, val opcode: Int, val payload: ByteArray)

    /** WebSocket 을 시도할 만한 주소인지: http(s) 스킴과 호스트가 있어야 한다. */
    fun shouldAttempt(baseUrl: String): Boolean = connectUrl(baseUrl, listOf("t")) != null

    /** 구독 URL. 주소가 http(s) 가 아니거나 토픽이 없으면 null. */
    fun connectUrl(baseUrl: String, topics: Collection<String>): String? {
        val base = baseUrl.trim().trimEnd('/')
        val scheme = when {
            base.startsWith("https://", ignoreCase = true) -> "wss"
            base.startsWith("http://", ignoreCase = true) -> "ws"
            else -> return null
        }
        val rest = base.substringAfter("://")
        if (rest.substringBefore('/').substringBefore(':').isBlank()) return null
        val names = topics.map { it.trim() }.filter { it.isNotEmpty() }
        if (names.isEmpty()) return null
        return "$scheme://$rest/${names.joinToString(",")}/ws"
    }

    fun handshakeRequest(hostPort: String, path: String, key: String, bearerToken: String, userAgent: String): String =
        buildString {
            append("GET ").append(path).append(" HTTP/1.1\r\n")
            append("Host: ").append(hostPort).append("\r\n")
            append("Upgrade: websocket\r\n")
            append("Connection: Upgrade\r\n")
            append("Sec-WebSocket-Key: ").append(key).append("\r\n")
            append("Sec-WebSocket-Version: 13\r\n")
            append("User-Agent: ").append(userAgent).append("\r\n")
            if (bearerToken.isNotBlank()) {
                val value = if (bearerToken.startsWith("Bearer ")) bearerToken else "Bearer $bearerToken"
                append("Authorization: ").append(value).append("\r\n")
            }
            append("\r\n")
        }

    /** 101 + Upgrade: websocket + Connection: upgrade + 맞는 Sec-WebSocket-Accept 일 때만 참. */
    fun isUpgradeAccepted(head: String, key: String): Boolean {
        if (statusOf(head) != 101) return false
        val headers = headersOf(head)
        if (!headers["upgrade"].orEmpty().equals("websocket", ignoreCase = true)) return false
        if (headers["connection"].orEmpty().split(',').none { it.trim().equals("upgrade", ignoreCase = true) }) return false
        return headers["sec-websocket-accept"] == acceptFor(key)
    }

    /**
     * 서버에 WebSocket 이 없다는 응답인지: 업그레이드 없이 답한 200, 400, 404, 405, 501.
     * 인증(401/403), 제한(429), 일시 장애(502/503/504)는 미지원이 아니다.
     */
    fun isUnsupportedResponse(head: String): Boolean = statusOf(head) in setOf(200, 400, 404, 405, 501)

    fun subMessage(topics: Collection<String>): String =
        "{\"event\":\"subscribe\",\"topics\":[" + topics.joinToString(",") { quote(it) } + "]}"

    fun pubMessage(topic: String, body: String): String =
        "{\"event\":\"publish\",\"topic\":${quote(topic)},\"message\":${quote(body)}}"

    /** 클라이언트 텍스트 프레임(마스크 적용). */
    fun textMessage(text: String, mask: ByteArray): ByteArray = encodeFrame(1, text.toByteArray(Charsets.UTF_8), mask)

    /** FIN 이 선 프레임 하나. [mask] 가 4바이트면 마스크를 씌운다(클라이언트→서버는 필수), null 이면 그대로. */
    fun encodeFrame(opcode: Int, payload: ByteArray, mask: ByteArray?): ByteArray {
        val out = ByteArrayOutputStream(payload.size + 14)
        out.write(0x80 or (opcode and 0x0F))
        val maskBit = if (mask != null) 0x80 else 0
        when {
            payload.size < 126 -> out.write(maskBit or payload.size)
            payload.size <= 0xFFFF -> {
                out.write(maskBit or 126)
                out.write(payload.size ushr 8); out.write(payload.size and 0xFF)
            }
            else -> {
                out.write(maskBit or 127)
                val n = payload.size.toLong()
                for (shift in 56 downTo 0 step 8) out.write(((n ushr shift) and 0xFF).toInt())
            }
        }
        if (mask != null) {
            require(mask.size == 4) { "mask must be 4 bytes" }
            out.write(mask)
            out.write(ByteArray(payload.size) { i -> (payload[i].toInt() xor mask[i and 3].toInt()).toByte() })
        } else {
            out.write(payload)
        }
        return out.toByteArray()
    }

    /** 프레임 하나를 읽는다. 프레임 시작에서 스트림이 끝나면 null, 중간에 끊기면 [EOFException]. */
    fun readFrame(input: InputStream): Frame? {
        val b0 = input.read()
        if (b0 < 0) return null
        val b1 = readByte(input)
        val masked = b1 and 0x80 != 0
        var length = (b1 and 0x7F).toLong()
        if (length == 126L) {
            length = ((readByte(input) shl 8) or readByte(input)).toLong()
        } else if (length == 127L) {
            length = 0
            repeat(8) { length = (length shl 8) or readByte(input).toLong() }
        }
        if (length < 0 || length > MAX_MESSAGE_BYTES) throw IOException("WebSocket 프레임 과대: $length")
        val mask = if (masked) readFully(input, 4) else null
        val payload = readFully(input, length.toInt())
        if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i and 3].toInt()).toByte()
        return Frame(fin = b0 and 0x80 != 0, opcode = b0 and 0x0F, payload = payload)
    }

    /** 조각난 데이터 프레임(텍스트/바이너리 + 이어짐)을 한 메시지로 모은다. */
    class MessageAssembler {
        private var opcode = -1
        private val buffer = ByteArrayOutputStream()

        /** 메시지가 완성되면 (opcode, payload), 아직이면 null. 제어 프레임은 넘기지 말 것. */
        fun accept(frame: Frame): Pair<Int, ByteArray>? {
            if (frame.opcode != 0) {
                // A new text/binary frame starts a new message; an unfinished one is dropped.
                opcode = frame.opcode
                buffer.reset()
            } else if (opcode < 0) {
                return null // continuation without a start
            }
            if (buffer.size() + frame.payload.size > MAX_MESSAGE_BYTES) throw IOException("WebSocket 메시지 과대")
            buffer.write(frame.payload)
            if (!frame.fin) return null
            val message = opcode to buffer.toByteArray()
            opcode = -1
            buffer.reset()
            return message
        }
    }

    private fun acceptFor(key: String): String =
        Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key.trim() + GUID).toByteArray(Charsets.US_ASCII)),
        )

    private fun statusOf(head: String): Int? =
        head.lineSequence().firstOrNull()?.trim()?.split(' ')?.getOrNull(1)?.toIntOrNull()

    private fun headersOf(head: String): Map<String, String> =
        head.lineSequence().drop(1).mapNotNull { line ->
            val colon = line.indexOf(':')
            if (colon <= 0) null else line.substring(0, colon).trim().lowercase() to line.substring(colon + 1).trim()
        }.toMap()

    private fun quote(value: String): String = buildString {
        append('"')
        for (c in value) when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c < ' ' -> append(String.format("\\u%04x", c.code))
            else -> append(c)
        }
        append('"')
    }

    private fun readByte(input: InputStream): Int {
        val b = input.read()
        if (b < 0) throw EOFException("WebSocket 프레임 중간에 끊김")
        return b
    }

    private fun readFully(input: InputStream, size: Int): ByteArray {
        val out = ByteArray(size)
        var off = 0
        while (off < size) {
            val n = input.read(out, off, size - off)
            if (n < 0) throw EOFException("WebSocket 프레임 중간에 끊김")
            off += n
        }
        return out
    }
}
