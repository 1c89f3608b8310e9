/*
 * Builds and reads minimal STUN Binding messages as raw byte arrays. Every message starts with the
 * same 20-byte header: a 16-bit type, a 16-bit body length, the magic cookie and a 12-byte
 * transaction ID. The private putShort/putInt/getShort/getInt helpers write and read these fields
 * big-endian. Responses carry IPv4 address attributes, optionally XORed with the cookie, and
 * addressValue and decodeAddress mirror each other, so a response from encodeBindingResponse
 * parses back to the same host and port. A caller takes an ID from newTransactionId, sends
 * encodeBindingRequest, and can require that same ID when parsing the reply.
 */
package com.belretra.pulsar.p2p

import java.security.SecureRandom

/**
 * RFC 5389(STUN) 바인딩 메시지 최소 인코더 / 디코더(순수 JVM).
 */
object StunCodec {
    const val BINDING_REQUEST: Int = 0x0001
    const val BINDING_SUCCESS: Int = 0x0101
    const val BINDING_ERROR: Int = 0x0111

    /**
     * Its top 16 bits, 0x2112, are XORed into the port, and its four bytes 0x21, 0x12, 0xA4, 0x42
     * are XORed into the IPv4 octets in order.
     */
    const val MAGIC_COOKIE: Int = 0x2112A442

    const val ATTR_MAPPED_ADDRESS: Int = 0x0001
    const val ATTR_XOR_MAPPED_ADDRESS: Int = 0x0020
    const val ATTR_XOR_MAPPED_ADDRESS_ALT: Int = 0x8020

    const val FAMILY_IPV4 = 0x01
    const val HEADER_BYTES = 20
    const val TRANSACTION_ID_BYTES = 12
    private const val ATTR_HEADER_BYTES = 4

    /**
     * transactionId is an array, so the generated equals and hashCode compare it by reference, not
     * by content.
     */
    data class Mapping(
        val host: String,
        val port: Int,
        val xored: Boolean,
        val transactionId: ByteArray,
    ) {
        val endpoint: String
            get() = "$host:$port"
    }

    /**
     * Each call creates a new SecureRandom and fills all 12 bytes.
     */
    fun newTransactionId(): ByteArray = ByteArray(TRANSACTION_ID_BYTES).also { SecureRandom().nextBytes(it) }

    /** 20B 헤더만의 BINDING REQUEST(속성 없음). */
    fun encodeBindingRequest(transactionId: ByteArray): ByteArray {
        // Any size other than 12 throws IllegalArgumentException, so the ID always fills header
        // bytes 8 to 19 exactly.
        require(transactionId.size == TRANSACTION_ID_BYTES) { "트랜잭션 ID는 12B" }
        return ByteArray(HEADER_BYTES).also {
            it.putShort(0, BINDING_REQUEST)
            it.putShort(2, 0)
            it.putInt(4, MAGIC_COOKIE)
            System.arraycopy(transactionId, 0, it, 8, TRANSACTION_ID_BYTES)
        }
    }

    /** 외부 관점 (host, port)을 담은 BINDING SUCCESS. */
    fun encodeBindingResponse(
        transactionId: ByteArray,
        host: String,
        port: Int,
        xored: Boolean = true,
        includePlainMapped: Boolean = false,
    ): ByteArray {
        require(transactionId.size == TRANSACTION_ID_BYTES) { "트랜잭션 ID는 12B" }
        val attrs = mutableListOf<ByteArray>()
        if (includePlainMapped) {
            // When both attributes are requested, the plain one comes first and the XOR one
            // second. parseBindingResponse prefers the XOR one whatever the order.
            attrs += attribute(ATTR_MAPPED_ADDRESS, addressValue(host, port, xored = false))
        }
        attrs += attribute(
            if (xored) ATTR_XOR_MAPPED_ADDRESS else ATTR_MAPPED_ADDRESS,
            addressValue(host, port, xored),
        )
        // The header length counts only the attributes, which are already padded, and excludes the
        // 20-byte header.
        val bodyLen = attrs.sumOf { it.size }
        val out = ByteArray(HEADER_BYTES + bodyLen)
        out.putShort(0, BINDING_SUCCESS)
        out.putShort(2, bodyLen)
        out.putInt(4, MAGIC_COOKIE)
        System.arraycopy(transactionId, 0, out, 8, TRANSACTION_ID_BYTES)
        var off = HEADER_BYTES
        for (attr in attrs) {
            System.arraycopy(attr, 0, out, off, attr.size)
            off += attr.size
        }
        return out
    }

    fun encodeBindingError(
        transactionId: ByteArray,
        code: Int = 400,
    ): ByteArray {
        require(transactionId.size == TRANSACTION_ID_BYTES) { "트랜잭션 ID는 12B" }
        // ERROR-CODE 속성 없이 헤더만 보낸다.
        return ByteArray(HEADER_BYTES).also {
            it.putShort(0, BINDING_ERROR)
            it.putShort(2, 0)
            it.putInt(4, MAGIC_COOKIE)
            System.arraycopy(transactionId, 0, it, 8, TRANSACTION_ID_BYTES)
            if (code <= 0) it.putShort(2, 0)
        }
    }

    fun isStun(
        bytes: ByteArray,
        length: Int = bytes.size,
    ): Boolean {
        if (length < HEADER_BYTES) return false
        // The length check comes first, so the header bytes exist before the cookie and type are
        // read.
        if (bytes.getInt(4) != MAGIC_COOKIE) return false
        val type = bytes.getShort(0)
        return type == BINDING_REQUEST || type == BINDING_SUCCESS || type == BINDING_ERROR
    }

    fun isBindingResponse(
        bytes: ByteArray,
        length: Int = bytes.size,
    ): Boolean = length >= HEADER_BYTES && bytes.getShort(0) == BINDING_SUCCESS && bytes.getInt(4) == MAGIC_COOKIE

    fun transactionId(
        bytes: ByteArray,
        length: Int = bytes.size,
    ): ByteArray? {
        // A copy is returned, so changing the result never touches the packet buffer.
        if (length < HEADER_BYTES || bytes.getInt(4) != MAGIC_COOKIE) return null
        return bytes.copyOfRange(8, HEADER_BYTES)
    }

    /** BINDING SUCCESS에서 알려준 외부 관점 주소를 구문 분석(XOR 또는 평문). */
    fun parseBindingResponse(
        bytes: ByteArray,
        length: Int = bytes.size,
        expectedTransactionId: ByteArray? = null,
    ): Mapping? {
        if (!isBindingResponse(bytes, length)) return null
        val tx = bytes.copyOfRange(8, HEADER_BYTES)
        if (expectedTransactionId != null && !tx.contentEquals(expectedTransactionId)) return null
        // The declared body length is clamped to the bytes actually received, so a truncated
        // packet or an oversized length field cannot push attribute reads past length.
        val bodyLen = bytes.getShort(2)
        val end = minOf(length, HEADER_BYTES + bodyLen)
        var fallbackPlain: Mapping? = null
        var off = HEADER_BYTES
        // An XOR address is returned at once. A plain MAPPED-ADDRESS is only kept, a later one
        // overwrites an earlier one, and it is returned only if no XOR attribute decodes.
        while (off + ATTR_HEADER_BYTES <= end) {
            val type = bytes.getShort(off)
            val len = bytes.getShort(off + 2)
            val valueOff = off + ATTR_HEADER_BYTES
            // An attribute whose value would run past the end stops the scan but keeps any plain
            // fallback already found.
            if (valueOff + len > end) break
            if (len >= 8 && (type == ATTR_XOR_MAPPED_ADDRESS || type == ATTR_XOR_MAPPED_ADDRESS_ALT)) {
                decodeAddress(bytes, valueOff, len, xored = true, tx)?.let { return it.copy(transactionId = tx) }
            } else if (len >= 8 && type == ATTR_MAPPED_ADDRESS) {
                fallbackPlain = decodeAddress(bytes, valueOff, len, xored = false, tx)?.copy(transactionId = tx)
            }
            // 속성은 32비트 경계로 패딩됨.
            off = valueOff + ((len + 3) / 4) * 4
        }
        return fallbackPlain
    }

    private fun attribute(
        type: Int,
        value: ByteArray,
    ): ByteArray {
        // Values are zero-padded to a multiple of 4: a 5-byte value takes 8 bytes and an 8-byte
        // address takes 8. The length field still records the unpadded size.
        val paddedLen = ((value.size + 3) / 4) * 4
        val out = ByteArray(ATTR_HEADER_BYTES + paddedLen)
        out.putShort(0, type)
        out.putShort(2, value.size)
        System.arraycopy(value, 0, out, ATTR_HEADER_BYTES, value.size)
        return out
    }

    private fun addressValue(
        host: String,
        port: Int,
        xored: Boolean,
    ): ByteArray {
        val ip = ipv4ToBytes(host) ?: ByteArray(4)
        val out = ByteArray(8)
        out[0] = 0x00
        out[1] = FAMILY_IPV4.toByte()
        // Example: port 3478 (0x0D96) XOR 0x2112 gives 0x2C84 on the wire.
        val wirePort = if (xored) (port xor (MAGIC_COOKIE ushr 16)) and 0xFFFF else port and 0xFFFF
        out[2] = ((wirePort ushr 8) and 0xFF).toByte()
        out[3] = (wirePort and 0xFF).toByte()
        for (i in 0..3) {
            val mask = if (xored) (MAGIC_COOKIE ushr (24 - i * 8)) and 0xFF else 0
            out[4 + i] = (((ip[i].toInt() and 0xFF) xor mask)).toByte()
        }
        return out
    }

    private fun decodeAddress(
        bytes: ByteArray,
        start: Int,
        length: Int,
        xored: Boolean,
        tx: ByteArray,
    ): Mapping? {
        if (length < 8) return null
        val family = bytes[start + 1].toInt() and 0xFF
        // Families other than IPv4 return null. An IPv6 XOR attribute is then skipped and the scan
        // goes on to the next attribute.
        if (family != FAMILY_IPV4) return null // 본 프로토콜은 IPv4만.
        val rawPort = ((bytes[start + 2].toInt() and 0xFF) shl 8) or (bytes[start + 3].toInt() and 0xFF)
        val port =
            if (xored) {
                (rawPort xor (MAGIC_COOKIE ushr 16)) and 0xFFFF
            } else {
                rawPort and 0xFFFF
            }
        val host =
            buildString {
                for (i in 0..3) {
                    val b = bytes[start + 4 + i].toInt() and 0xFF
                    val mask = if (xored) (MAGIC_COOKIE ushr (24 - i * 8)) and 0xFF else 0
                    if (i > 0) append('.')
                    append((b xor mask).toString())
                }
            }
        if (port !in 0..0xFFFF) return null
        return Mapping(host, port, xored, tx)
    }

    fun ipv4ToBytes(host: String): ByteArray? {
        val parts = host.trim().split('.')
        if (parts.size != 4) return null
        return ByteArray(4).also { out ->
            for (i in 0..3) {
                val v = parts[i].toIntOrNull() ?: return null
                if (v !in 0..255) return null
                // Values from 128 to 255 wrap to negative bytes, and readers mask them with 0xFF
                // to get them back.
                out[i] = v.toByte()
            }
        }
    }

    private fun ByteArray.putShort(
        off: Int,
        value: Int,
    ) {
        this[off] = ((value ushr 8) and 0xFF).toByte()
        this[off + 1] = (value and 0xFF).toByte()
    }

    private fun ByteArray.putInt(
        off: Int,
        value: Int,
    ) {
        this[off] = ((value ushr 24) and 0xFF).toByte()
        this[off + 1] = ((value ushr 16) and 0xFF).toByte()
        this[off + 2] = ((value ushr 8) and 0xFF).toByte()
        this[off + 3] = (value and 0xFF).toByte()
    }

    /**
     * Masking each byte with 0xFF undoes sign extension, so the result is an unsigned value from 0
     * to 65535 that compares directly with the Int type constants.
     */
    private fun ByteArray.getShort(off: Int): Int = ((this[off].toInt() and 0xFF) shl 8) or (this[off + 1].toInt() and 0xFF)

    private fun ByteArray.getInt(off: Int): Int =
        ((this[off].toInt() and 0xFF) shl 24) or
            ((this[off + 1].toInt() and 0xFF) shl 16) or
            ((this[off + 2].toInt() and 0xFF) shl 8) or
            (this[off + 3].toInt() and 0xFF)
}
