package com.belretra.pulsar.mesh

/**
 * 전송 바이트의 길이를 가리고 메타데이터를 떼어내는 도구.
 *
 *  - PAD_BUCKET 단위로 길이를 맞춰 평문 길이 노출을 줄인다 (64 byte 단위)
 *  - PKCS#7 형 패딩(마지막 바이트가 패딩 길이)
 */
object MetadataStripper {

    /** 패딩 버킷 크기(byte). */
    const val PAD_BUCKET = 64

    /** 제거 대상으로 세는 헤더 이름. */
    private val SENSITIVE_HEADERS: List<String> = listOf(
        "endpointId",
        "deviceName",
        "sentAt",
        "timestamp",
        "sequence",
        "roomId",
        "hops",
        "rssi",
        "latitude",
        "longitude",
        "battery"
    )

    data class Stripped(
        val bytes: ByteArray,
        val paddingBytes: Int,
        val removedFields: Int
    )

    /**
     * 길이가 PAD_BUCKET 의 배수가 되도록 PKCS#7 형 패딩을 붙인다.
     * 이미 배수이면 한 버킷을 통째로 더 붙인다.
     */
    fun strip(payload: ByteArray): Stripped {
        val rem = payload.size % PAD_BUCKET
        // For 100 bytes, rem is 36 and pad is 28, giving 128. For 128 bytes, rem is 0, so a full
        // 64-byte block is added and restore always finds a pad byte.
        val pad = PAD_BUCKET - rem               // 1..PAD_BUCKET
        val out = ByteArray(payload.size + pad)
        System.arraycopy(payload, 0, out, 0, payload.size)
        for (i in payload.size until out.size) out[i] = pad.toByte()
        // removedFields is the size of SENSITIVE_HEADERS and does not depend on the payload.
        return Stripped(out, pad, SENSITIVE_HEADERS.size)
    }

    /**
     * [strip] 이 붙인 패딩을 검증하고 떼어낸다.
     * 패딩이 올바르지 않으면 입력을 그대로 돌려준다.
     */
    fun restore(padded: ByteArray): ByteArray {
        if (padded.isEmpty()) return padded
        val pad = padded.last().toInt() and 0xFF
        // An input that doesn't end in valid padding comes back unchanged rather than failing.
        if (pad < 1 || pad > PAD_BUCKET || pad > padded.size) return padded
        for (i in padded.size - pad until padded.size) {
            if ((padded[i].toInt() and 0xFF) != pad) return padded
        }
        return padded.copyOf(padded.size - pad)
    }

    /** 헤더를 모두 버린다. */
    fun stripHeaders(headers: Map<String, String>): Map<String, String> {
        return emptyMap()
    }

    /** 8 byte 보다 긴 프레임에서 앞 4 byte 를 떼어낸다. */
    fun stripAudioFrame(frame: ByteArray): ByteArray {
        // Frames of 8 bytes or fewer are returned as they are.
        if (frame.size <= 8) return frame
        return frame.copyOfRange(4, frame.size)
    }

    fun removedFieldCount(): Int = SENSITIVE_HEADERS.size
}
