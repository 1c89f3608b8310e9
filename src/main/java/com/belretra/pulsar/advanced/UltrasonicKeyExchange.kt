package com.belretra.pulsar.advanced

import kotlin.math.cos
import kotlin.math.sin

/**
 * **Ultrasonic Key Exchange** — FSK 로 방 초대 코드(+예비 페이로드)를 **inaudible 음향**으로
 * 옆 사람에게 전달하는 오프라인 init 채널.
 *
 * 설계 원칙:
 *  - **자체 prefix** 와 **CRC-8** 로 환경 노이즈에 의한 어뗑적 디코드 방지.
 *  - **Goertzel** 로 마크/스페이스 톤 검출, **동기창 슬라이딩 스캔**으로 정렬 실패 회복.
 *  - **ShortArray(16-bit PCM, mono)** 표현 — Android 의 AudioRecord/AudioTrack 과 자연 호환.
 *  - 본 객체는 **순수 수학/바이트** 만 다룬다 — 마이크/스피커 IO 는 다루지 않는다.
 *
 * 주파수 플랜 (44100Hz):
 *   - 19.0kHz (mark 1) / 18.2kHz (space 0).
 *   - 채널 간격 800Hz > Goertzel 20ms 윈도우 해상도(50Hz) 충분.
 *
 * 패킷 포맷:
 *   [PREAMBLE 16비트 (10101010…)] [LEN 8비트] [PAYLOAD LEN 바이트] [CRC8 1바이트]
 *   각 비트 = SYMBOL_SAMPLES (20ms) 길이의 단일 톤 (2-FSK).
 */
object UltrasonicKeyExchange {
    /** AudioRecord/AudioTrack 서득 기본 샘플레이트. */
    const val SAMPLE_RATE: Int = 44_100
    /** 비트당 샘플 수 (20ms 심볼). */
    const val SYMBOL_SAMPLES: Int = (SAMPLE_RATE * 0.020).toInt()
    /** 마크(1) / 스페이스(0) 주파수. 800Hz 차이는 Goertzel 20ms 윈도우(50Hz 해상도) 단위 안정. */
    const val FREQ_MARK: Double = 19_000.0
    const val FREQ_SPACE: Double = 18_200.0
    /** PCM 16-bit 진폭(0~32767). 최대값의 약 27% 수준. */
    const val AMPLITUDE: Int = 9_000
    /** 페이로드 최대 바이트. */
    const val MAX_PAYLOAD: Int = 64
    /** 빠른 정렬용 prefix 패턴 길이(비트). 1010…1010 16 비트 = 320ms. */
    private const val PREAMBLE_BITS = 16
    /** 기본 검색 동기창 — 처음 3 심볼(60ms) 안에서 prefix 시작점을 찾는다. */
    private const val MAX_SYNC_SEARCH = 2_646

    /** 페이로드와 그 PCM 을 묶은 패킷 — 비교는 페이로드 기준. */
    data class Frame(val payload: ByteArray, val pcm: ShortArray) {
        /**
         * The pcm field is ignored, so frames with equal payloads are equal. hashCode matches
         * this.
         */
        override fun equals(other: Any?): Boolean =
            other is Frame && payload.contentEquals(other.payload)
        override fun hashCode(): Int = payload.contentHashCode()
    }

    /**
     * 임의 바이트 페이로드를 PCM 블롭으로 인코드. 페이로드 ≤ [MAX_PAYLOAD].
     * 반환 ShortArray 의 길이는 (PREAMBLE 16 + LEN 8 + PAYLOAD*8 + CRC 8) × SYMBOL_SAMPLES.
     */
    fun encode(payload: ByteArray, amplitude: Int = AMPLITUDE): ShortArray {
        // The 1..MAX_PAYLOAD range lets the length fit in one unsigned byte. decode applies the
        // same range check to the received length.
        require(payload.size in 1..MAX_PAYLOAD) { "초음파 페이로드는 1~$MAX_PAYLOAD 바이트" }
        // 패킷 = LEN + PAYLOAD + CRC
        val packet = ByteArray(2 + payload.size)
        packet[0] = payload.size.toByte()
        System.arraycopy(payload, 0, packet, 1, payload.size)
        // The CRC covers only the payload bytes, not the length byte.
        packet[packet.size - 1] = crc8(payload).toByte()
        // prefix bits ++ packet bits
        val bits = ArrayList<Int>(packet.size * 8 + PREAMBLE_BITS)
        // The preamble starts with 1 and alternates. findPreamble expects 1 at even indices, so
        // the two must stay in step.
        for (i in 0 until PREAMBLE_BITS) bits.add(if (i % 2 == 0) 1 else 0)
        for (byte in packet) {
            // Bits go out MSB first. decode rebuilds each byte by shifting left in the same order.
            for (b in 7 downTo 0) bits.add((byte.toInt() ushr b) and 1)
        }
        // PCM 합성 — bit==1 → FREQ_MARK 톤, bit==0 → FREQ_SPACE 톤
        val out = ShortArray(bits.size * SYMBOL_SAMPLES)
        var idx = 0
        for (bit in bits) {
            val freq = if (bit == 1) FREQ_MARK else FREQ_SPACE
            for (n in 0 until SYMBOL_SAMPLES) {
                // n restarts at 0 for every symbol, so each bit's tone begins at zero phase.
                val v = (amplitude * sin(2.0 * Math.PI * freq * n / SAMPLE_RATE)).toInt()
                // The clamp keeps an amplitude above 32767 from wrapping when narrowed to Short.
                out[idx++] = v.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            }
        }
        return out
    }

    /**
     * 임의 PCM 블롭에서 첫 유효 패킷을 디코드. 실패 시 null.
     * 슬라이딩 창으로 prefix 후보 중 가장 강한 위치 하나를 골라 검증 — 환경 노이즈가
     * 살짝 prefix 와 닮았을 때 어뗑적 디코드로 빠지지 않도록 CRC 가 통과해야만 성공으로 인정.
     */
    fun decode(pcm: ShortArray, searchStart: Int = MAX_SYNC_SEARCH): ByteArray? {
        val offset = findPreamble(pcm, searchStart) ?: return null
        var p = offset + PREAMBLE_BITS * SYMBOL_SAMPLES
        // LEN 8비트
        var lengthByte = 0
        for (i in 0 until 8) {
            val bit = decodeBitAt(p, pcm) ?: return null
            lengthByte = (lengthByte shl 1) or bit
            p += SYMBOL_SAMPLES
        }
        // A length of 0 or over 64 is rejected before any payload bits are read.
        if (lengthByte !in 1..MAX_PAYLOAD) return null
        // PAYLOAD + CRC
        val payload = ByteArray(lengthByte + 1)
        for (i in 0 until lengthByte) {
            var b = 0
            for (k in 0 until 8) {
                val bit = decodeBitAt(p, pcm) ?: return null
                b = (b shl 1) or bit
                p += SYMBOL_SAMPLES
            }
            payload[i] = b.toByte()
        }
        // CRC
        var crcByte = 0
        for (k in 0 until 8) {
            val bit = decodeBitAt(p, pcm) ?: return null
            crcByte = (crcByte shl 1) or bit
            p += SYMBOL_SAMPLES
        }
        val data = payload.copyOfRange(0, lengthByte)
        val expected = crc8(data)
        if (crcByte != expected) return null
        return payload.copyOfRange(0, lengthByte)
    }

    /** 단일 심볼 시작 위치에서 마크/스페이스 톤 비교 — 더 강한 쪽을 비트로 결정. */
    private fun decodeBitAt(start: Int, pcm: ShortArray): Int? {
        // A symbol running past the buffer end aborts the whole decode with null.
        if (start + SYMBOL_SAMPLES > pcm.size) return null
        val sMark = goertzel(pcm, start, SYMBOL_SAMPLES, FREQ_MARK)
        val sSpace = goertzel(pcm, start, SYMBOL_SAMPLES, FREQ_SPACE)
        // Both powers are zero only for an out-of-range window or all-zero samples.
        if (sMark <= 0.0 && sSpace <= 0.0) return null
        return if (sMark > sSpace) 1 else 0
    }

    /** prefix 1010…1010 패턴 위치 후보 슬라이딩 — 가장 강한 위치를 반환. */
    private fun findPreamble(pcm: ShortArray, searchStart: Int): Int? {
        val needed = PREAMBLE_BITS * SYMBOL_SAMPLES
        if (pcm.size < needed) return null
        // The limit keeps the full 16-symbol window inside the buffer.
        val limit = minOf(searchStart, pcm.size - needed)
        if (limit < 0) return null
        var bestOffset: Int? = null
        var bestScore = -1
        // 882 / 20 = 44 samples, which is roughly 1 ms at 44.1 kHz.
        val step = SYMBOL_SAMPLES / 20 // 1ms 격자 — 슬라이딩 비용 절감
        var offset = 0
        // With the default searchStart of 2646 (3 × 882), offsets 0..2640 give 61 candidates, each
        // costing 32 Goertzel passes.
        while (offset <= limit) {
            var score = 0
            for (i in 0 until PREAMBLE_BITS) {
                val pos = offset + i * SYMBOL_SAMPLES
                val sMark = goertzel(pcm, pos, SYMBOL_SAMPLES, FREQ_MARK)
                val sSpace = goertzel(pcm, pos, SYMBOL_SAMPLES, FREQ_SPACE)
                val expected = if (i % 2 == 0) 1 else 0
                // A tie between the two tones reads as 0.
                val obs = if (sMark > sSpace) 1 else 0
                if (obs == expected) score++
            }
            // Strict > keeps the earliest offset among equal scores.
            if (score > bestScore) { bestScore = score; bestOffset = offset }
            offset += step
        }
        // 16 prefix 비트 중 13개 이상 일치해야 후보로 인정.
        return if (bestScore >= 13) bestOffset else null
    }

    /** Goertzel 단일 주파수 전력 — O(N), 추가 메모리 없음. */
    fun goertzel(pcm: ShortArray, start: Int, count: Int, freq: Double): Double {
        // Out-of-range windows return 0 instead of throwing, and callers treat 0 as no signal.
        if (start < 0 || count <= 0 || start + count > pcm.size) return 0.0
        val coeff = 2.0 * cos(2.0 * Math.PI * freq / SAMPLE_RATE)
        var s1 = 0.0
        var s2 = 0.0
        for (i in 0 until count) {
            val s0 = pcm[start + i] + coeff * s1 - s2
            s2 = s1
            s1 = s0
        }
        // This is squared magnitude in raw sample units, so it is only meaningful when compared
        // against the other tone.
        return s2 * s2 + s1 * s1 - coeff * s1 * s2
    }

    /** CRC-8 (poly=0x07, init=0) — 환경 노이즈로 인한 가짜 페이로드 차단용. */
    private fun crc8(bytes: ByteArray): Int {
        var crc = 0
        for (b in bytes) {
            crc = crc xor (b.toInt() and 0xFF)
            for (i in 0 until 8) {
                // The 0xFF mask keeps crc to 8 bits after each left shift.
                crc = if ((crc and 0x80) != 0) ((crc shl 1) xor 0x07) and 0xFF
                      else (crc shl 1) and 0xFF
            }
        }
        return crc
    }

    // ── 편의 함수 ───────────────────────────────────────────

    /**
     * 방 초대 코드(예: `PU-7K3M`)를 대문자 ASCII 로 인코드. 영문/숫자 외 문자는 제거되며,
     * 정규화 후 4~64 글자가 아니면 IllegalArgumentException.
     */
    fun encodeRoomCode(code: String): ShortArray {
        val normalized = normalizeCode(code)
        // Normalized text is ASCII, one byte per character, so 64 characters never exceed
        // MAX_PAYLOAD.
        require(normalized.length in 4..MAX_PAYLOAD) { "방 코드 형식 오류" }
        return encode(normalized.toByteArray(Charsets.US_ASCII))
    }
    fun decodeRoomCode(payload: ByteArray?): String? {
        payload ?: return null
        val s = String(payload, Charsets.US_ASCII)
        if (s.length !in 4..MAX_PAYLOAD) return null
        // '-' is accepted here, but the normalized result drops it.
        if (!s.all { it in 'A'..'Z' || it in '0'..'9' || it == '-' }) return null
        val norm = normalizeCode(s)
        return if (norm.length >= 4) norm else null
    }
    fun normalizeCode(raw: String): String =
        raw.trim().uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }
}
