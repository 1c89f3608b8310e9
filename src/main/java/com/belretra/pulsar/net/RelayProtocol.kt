package com.belretra.pulsar.net

import com.belretra.pulsar.crypto.EpochClock
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * 릴레이 토픽과 프레이밍의 호환 계약.
 *
 * 릴레이는 짧은 주기로 바뀌는 SHA-256 토픽만 보기 때문에, vN 버전은 같은 공유 코드를
 * 가진 Pulsar 사용자들끼리만 만나도록 하는 공개 프로토콜 라벨이다 — 비밀이 아니다.
 *
 * 샤딩 레인과 커버 트래픽, split share 프레이밍이 여기 산다. 토픽은 코드·시간창·
 * 레인으로 결정된다.
 */
object RelayProtocol {
    // 토픽 해시 재료의 버전 라벨. 레거시(v2) 스킴과 토픽을 분리한다.
    const val TOPIC_VERSION = 5

    // 레거시(v2) 토픽 접두사
    const val LEGACY_TOPIC_PREFIX = "pulsar3_"

    // 레거시 토픽 이중 구독 여부 — 기본 꺼둠.
    const val LEGACY_TOPIC_COMPAT = false

    // --- 샤딩 레인 ---
    /** 샤딩이 꺼졌을 때의 레인 개수. */
    const val LANES = 1

    /** 샤딩이 켜졌을 때의 레인 개수. */
    const val SHARDED_LANES = 2

    // --- 커버 트래픽 (메타데이터/발신 패턴 은폐) ---
    // 커버 패킷 크기는 COVER_MIN_BYTES..COVER_MAX_BYTES 범위에서 무작위로 고른다.
    const val COVER_BYTES = 512
    const val COVER_MIN_BYTES = 320
    const val COVER_MAX_BYTES = 900
    const val COVER_MAGIC = "PDMY1"

    // 샤딩 설정의 로컬 설정 키 이름.
    const val PREF_KEY_SHARDING = "relay_sharding"

    /** 토픽 해시로 쓰는 16진수 글자 수. */
    private const val TOPIC_HASH_CHARS = 24
    /** split share 조각 id 의 글자 수. */
    private const val SHARE_ID_CHARS = 12
    /** split share 프레임 매직. */
    const val SHARE_MAGIC = "PSHR1"

    /** 샤딩 모드에 따른 레인 수. OFF=1, ON=2. */
    fun lanesFor(sharding: Boolean): Int = if (sharding) SHARDED_LANES else LANES

    /** millis 가 속한 시간창(epoch)(내부/테스트용 노출). */
    fun epochOf(millis: Long): Long = EpochClock.of(millis)

    /** millis 기준 토픽 대조에 쓰는 시간창 목록. */
    fun epochWindow(millis: Long): LongArray = EpochClock.window(millis)

    /** 입력을 대문자 영숫자만 남기도록 정규화. */
    fun normalize(raw: String): String = raw.trim().uppercase().filter { it.isLetterOrDigit() }

    /** 공유 코드·시간창·레인으로부터의 24자 토픽. 영속 좌표가 아니다(매 시간창 회전).
     *  정규화된 코드가 4자 미만이면 null. */
    fun topicOf(rawCode: String, epoch: Long, lane: Int = 0): String? {
        val code = normalize(rawCode)
        if (code.length < 4) return null
        // A negative lane is clamped to 0, so lane -1 and lane 0 give the same topic. The topic
        // keeps 24 hex characters, which is 96 bits of the digest.
        return sha256Hex("pulsar-global-v$TOPIC_VERSION:$code:$epoch:${lane.coerceAtLeast(0)}".toByteArray(Charsets.UTF_8)).take(TOPIC_HASH_CHARS)
    }

    /** 레거시 v2 토픽 스킴(재료 "pulsar-global-v2", 접두사 pulsar3_). 옛 스킴 토픽과 맞추는 호환용. */
    fun legacyTopicOf(rawCode: String, epoch: Long, lane: Int = 0): String? {
        val code = normalize(rawCode)
        if (code.length < 4) return null
        val id = sha256Hex("pulsar-global-v2:$code:$epoch:${lane.coerceAtLeast(0)}".toByteArray(Charsets.UTF_8)).take(TOPIC_HASH_CHARS)
        return "$LEGACY_TOPIC_PREFIX$id"
    }
    fun isLegacyTopic(topic: String): Boolean = topic.startsWith(LEGACY_TOPIC_PREFIX)

    /** 수신 때 구독하는 시간창 2개, 직전->현재 순서. */
    private fun receiveEpochs(millis: Long): LongArray {
        val e = EpochClock.of(millis)
        // The previous window is also subscribed, so a frame sent just before a window boundary is
        // still received after the boundary.
        return longArrayOf(e - 1L, e)
    }

    /** 수신 때 구독할 전체 토픽: 시간창 2개 × 레인 수, includeLegacy면 시간창별 레거시 토픽(레인 0)을 덧붙인다. */
    fun topicsFor(rawCode: String, millis: Long, lanes: Int = 1, includeLegacy: Boolean = false): List<String> {
        val epochs = receiveEpochs(millis)
        // The capacity is only a hint. With lanes = 2 and includeLegacy it reserves 8 slots, but
        // at most 6 topics are added.
        val out = ArrayList<String>((epochs.size * lanes.coerceAtLeast(1)) * if (includeLegacy) 2 else 1)
        // An invalid code makes topicOf return null, so the list comes back empty rather than
        // failing.
        for (e in epochs) for (lane in 0 until lanes.coerceAtLeast(1)) topicOf(rawCode, e, lane)?.let { out.add(it) }
        if (includeLegacy) for (e in epochs) legacyTopicOf(rawCode, e, 0)?.let { out.add(it) }
        return out
    }

    /** 송신 토픽 = 공유 코드와 millis 의 현재 시간창, 레인 [lane]. ⚠️ 이 식이 곧
     *  wire 계약이라 한 바이트도 바뀌면 안 된다. */
    fun sendTopic(rawCode: String, millis: Long, lane: Int = 0): String? =
        topicOf(rawCode, epochOf(millis), lane)

    /** 토픽 → 주어진 코드 중 그 토픽을 만드는 것. 시간창과 레인 전부를 훑어 일치를 찾는다. */
    fun codeForTopic(topic: String, codes: Collection<String>, millis: Long, lanes: Int = SHARDED_LANES): String? {
        if (topic.isBlank()) return null
        // 토픽을 만든 쪽과 같은 스킴으로 코드를 토픽에 대조한다.
        val legacy = isLegacyTopic(topic)
        for (raw in codes) {
            // Only trims; topicOf normalizes, so "ab-cd" and "ABCD" both match, and the trimmed
            // input is what gets returned. Codes under 4 characters after normalizing never match.
            val c = raw.trim()
            if (c.isEmpty()) continue
            for (e in epochWindow(millis)) {
                for (lane in 0 until lanes.coerceAtLeast(1)) {
                    // A topic that starts with the legacy prefix is checked only against the
                    // legacy scheme, and the other way round. Both schemes are tried on every
                    // lane.
                    val t = if (legacy) legacyTopicOf(c, e, lane) else topicOf(c, e, lane)
                    if (t == topic) return c
                }
            }
        }
        return null
    }

    /**
     * XOR 분할: payload = a ⊕ b. a는 OS 난수, b = payload ⊕ a (길이 = payload, 둘 다
     * 페이로드와 무관). a의 출처가 CSPRNG이므로 a를 단독으로 가로챈 사람은 내용 정보를
     * 못 얻는다 (어떤 값도 동등 확률). 둘 다 갖춰져야 복원.
     */
    fun xorSplit(payload: ByteArray, random: SecureRandom = SecureRandom()): Pair<ByteArray, ByteArray> {
        require(payload.isNotEmpty()) { "빈 페이로드는 쪼갤 수 없습니다" }
        val a = ByteArray(payload.size).also { random.nextBytes(it) }
        val b = ByteArray(payload.size) { i -> (payload[i].toInt() xor a[i].toInt()).toByte() }
        return a to b
    }

    /** xorSplit 의 역연산. 길이가 안 맞거나 비면 null(손상된 쪽 조각). */
    fun xorJoin(a: ByteArray, b: ByteArray): ByteArray? {
        if (a.isEmpty() || a.size != b.size) return null
        return ByteArray(a.size) { i -> (a[i].toInt() xor b[i].toInt()).toByte() }
    }

    /** 파싱된 `PSHR1` split share 프레임. */
    data class Share(val id: String, val index: Int, val total: Int, val data: ByteArray)

    /** 페이로드 → split share 프레임 2개 [S0, S1]. */
    fun shareFrames(payload: ByteArray, random: SecureRandom = SecureRandom()): List<ByteArray> {
        val (s0, s1) = xorSplit(payload, random)
        /**
         * shareId is lowercase hex, so it encodes to exactly 12 ASCII bytes, the length shareFrame
         * requires.
         */
        val id = shareId(payload).toByteArray(Charsets.US_ASCII)
        return listOf(shareFrame(id, 0, 2, s0), shareFrame(id, 1, 2, s1))
    }

    /** 프레임 = 매직 + id(12바이트) + index + total + data. */
    fun shareFrame(id: ByteArray, index: Int, total: Int, data: ByteArray): ByteArray {
        require(id.size == SHARE_ID_CHARS) { "잘못된 조각 id 길이: ${id.size}" }
        // index and total are each stored in one byte, so they are limited to 0..15 and 1..16.
        require(index in 0..<16 && total in 1..<17) { "잘못된 조각 번호" }
        val magic = SHARE_MAGIC.toByteArray(Charsets.US_ASCII)
        // Layout is 5 magic + 12 id + index + total + data. For example, 100 data bytes make a
        // 119-byte frame.
        val out = ByteArray(magic.size + id.size + 2 + data.size)
        System.arraycopy(magic, 0, out, 0, magic.size)
        System.arraycopy(id, 0, out, magic.size, id.size)
        out[magic.size + id.size] = index.toByte()
        out[magic.size + id.size + 1] = total.toByte()
        System.arraycopy(data, 0, out, magic.size + id.size + 2, data.size)
        return out
    }

    /** split share 프레임 해석. 형식이 맞지 않거나 데이터가 비면 null. */
    fun parseShare(bytes: ByteArray): Share? {
        val magic = SHARE_MAGIC.toByteArray(Charsets.US_ASCII)
        if (!magicIs(bytes, SHARE_MAGIC)) return null
        // 5 + 12 + 2 header bytes plus at least one data byte gives a 20-byte minimum.
        if (bytes.size < magic.size + SHARE_ID_CHARS + 3) return null
        val id = String(bytes, magic.size, SHARE_ID_CHARS, Charsets.US_ASCII)
        // Masking with 0xff reads the byte as unsigned, so 0x80 becomes 128 rather than -128.
        val index = bytes[magic.size + SHARE_ID_CHARS].toInt() and 0xff
        val total = bytes[magic.size + SHARE_ID_CHARS + 1].toInt() and 0xff
        // Rejects index >= total, so index 2 with total 2 fails.
        if (total !in 1..<17 || index >= total) return null
        val data = bytes.copyOfRange(magic.size + SHARE_ID_CHARS + 2, bytes.size)
        if (data.isEmpty()) return null
        return Share(id, index, total, data)
    }

    /** 커버 패킷: 길이 분포를 넓힌 랜덤 바이트열 + 앱 패킷과 충돌하지 않는 PDMY1 태그. */
    fun coverPacket(random: SecureRandom = SecureRandom(), size: Int = 0): ByteArray {
        val targetSize = if (size > 0) size else coverPacketSize(random)
        // The minimum is 13 bytes: the 5-byte tag plus 8 random bytes.
        require(targetSize >= COVER_MAGIC.length + 8) { "커버 패킷이 너무 작습니다: $targetSize" }
        val out = ByteArray(targetSize)
        random.nextBytes(out)
        val magic = COVER_MAGIC.toByteArray(Charsets.US_ASCII)
        // The tag is written after the random fill, so the first bytes always read PDMY1 for
        // isCover.
        System.arraycopy(magic, 0, out, 0, magic.size)
        return out
    }

    fun coverPacketSize(random: SecureRandom = SecureRandom()): Int =
        COVER_MIN_BYTES + random.nextInt(COVER_MAX_BYTES - COVER_MIN_BYTES + 1)

    /** 두 균등 난수의 평균으로 가운데 값이 잦은 삼각 분포 지연을 고른다. */
    fun coverDelayMillis(
        random: SecureRandom = SecureRandom(),
        minMillis: Long = 4_000L,
        maxMillis: Long = 26_000L,
    ): Long {
        // With the defaults, span is 22000, and a tri of 0.5 gives 15000 ms. Because nextDouble is
        // below 1, the result is always below maxMillis.
        val span = (maxMillis - minMillis).coerceAtLeast(1L)
        val tri = (random.nextDouble() + random.nextDouble()) / 2.0
        return minMillis + (span * tri).toLong()
    }

    fun isCover(bytes: ByteArray): Boolean = magicIs(bytes, COVER_MAGIC)
    fun isShare(bytes: ByteArray): Boolean = magicIs(bytes, SHARE_MAGIC)

    fun isApplicationPacket(bytes: ByteArray): Boolean =
        magicIs(bytes, "PMSG") || magicIs(bytes, "PVOI") || magicIs(bytes, "PCAL") ||
            magicIs(bytes, "PPUL") || magicIs(bytes, "PFIL") ||
            magicIs(bytes, "PHSK") || magicIs(bytes, "PRCP") || magicIs(bytes, "PPSY") ||
            magicIs(bytes, "PCHF") || magicIs(bytes, "PPTC") || magicIs(bytes, "PHM1")

    private fun magicIs(bytes: ByteArray, magic: String): Boolean {
        val m = magic.toByteArray(Charsets.US_ASCII)
        if (bytes.size < m.size) return false
        // This compares only the prefix; the bytes after the magic are not checked.
        for (i in m.indices) if (bytes[i] != m[i]) return false
        return true
    }

    private fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        val sb = StringBuilder(digest.size * 2)
        for (b in digest) {
            val v = b.toInt() and 0xff
            sb.append(HEX[v ushr 4]).append(HEX[v and 0x0f])
        }
        return sb.toString()
    }
    private const val HEX = "0123456789abcdef"

    /** split share 의 조각 식별자 — 페이로드를 sha256 해시한 안정 id(길이 고정, 두 조각 다 같은 값). */
    fun shareId(payload: ByteArray): String =
        sha256Hex(payload).take(SHARE_ID_CHARS)
}
