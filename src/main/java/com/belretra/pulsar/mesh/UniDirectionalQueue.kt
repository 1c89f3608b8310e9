package com.belretra.pulsar.mesh

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * 단방향 1:1 큐 + 자기파기.
 *
 * 한 큐는 한 방향(송신 큐 ↔ 수신 큐)만 가진다. 파기된 수신 큐 id는 다시 열리지 않으며,
 * 재연결은 새 수신 큐 + 새 토큰으로만 이루어진다.
 *
 * 순수 in-memory. 모든 시간은 [clock]으로 주입된다.
 */
class UniDirectionalQueue(
    val peerId: String,
    private val random: SecureRandom = SecureRandom(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    /** 파기된 수신 큐 기록 — id, 파기 시각, 파기 해시. */
    private data class Burn(val id: String, val atMillis: Long, val hash: String)

    sealed class Admission {
        /** 살아 있는 수신 큐 id에 대해 발급된 연결 토큰. */
        data class Open(val id: String, val token: String) : Admission()
        /** 파기된 수신 큐 — 영구히 열리지 않는다. */
        data class Severed(val id: String, val atMillis: Long) : Admission()
        /** 살아 있지도, 파기되지도 않은 큐 id. */
        data class Unknown(val id: String) : Admission()

        val ok: Boolean get() = this is Open
        val code: String
            get() = when (this) {
                is Open -> OPEN_CODE
                is Severed -> SEVERED_CODE
                is Unknown -> UNKNOWN_CODE
            }
    }

    /** 송신 큐 id. */
    var txId: String = newId(TX_PREFIX)
        private set

    /** 현재 수신 큐 id. */
    var rxId: String = newId(RX_PREFIX)
        private set

    var rxAlive: Boolean = true
        private set

    private var rxSecret: ByteArray = ByteArray(SECRET_BYTES).also { random.nextBytes(it) }
    private val burned = mutableListOf<Burn>()

    /** 파기된 수신 큐 id 목록(파기 순서). */
    val burnedIds: List<String> get() = burned.map { it.id }

    var accepted: Int = 0
        private set
    var rejected: Int = 0
        private set

    private fun newId(prefix: String): String {
        val b = ByteArray(ID_BYTES)
        random.nextBytes(b)
        return prefix + hex(b)
    }

    private fun zeroize(b: ByteArray) = b.fill(0)

    /**
     * 재연결이 시도하는 대상 — 가장 최근 파기된 수신 큐, 파기 기록이 없으면 현재 rxId.
     */
    fun peerKnownQueue(): String = burned.lastOrNull()?.id ?: rxId

    /** 요청한 수신 큐의 연결 토큰 — 현재 수신 큐가 살아 있을 때만. */
    fun tokenFor(id: String): String? {
        if (!rxAlive || rxSecret.isEmpty()) return null
        if (id != rxId) return null
        val material = "$TOKEN_TAG|$id|${hex(rxSecret)}".toByteArray()
        // 16 hex chars keep 8 of the 32 digest bytes.
        return sha256Hex(material).substring(0, 16)
    }

    /**
     * 살아 있는 수신 큐만 열린다. 결과에 따라 accepted/rejected 카운터가 늘어난다.
     * 파기된 큐는 영구히 열리지 않으며, 이를 Unknown으로 뭉개지 않고 Severed로 명시한다.
     */
    fun accept(id: String): Admission {
        // Checked before the token lookup so a burned id reports Severed with its burn time
        // instead of falling through to Unknown; lastOrNull picks the most recent burn.
        burned.lastOrNull { it.id == id }?.let { b ->
            rejected++
            return Admission.Severed(id, b.atMillis)
        }
        tokenFor(id)?.let { token ->
            accepted++
            return Admission.Open(id, token)
        }
        rejected++
        return Admission.Unknown(id)
    }

    /** 재연결 경로 — [peerKnownQueue]에 접속을 시도한다. */
    fun attemptReconnect(): Admission = accept(peerKnownQueue())

    /** 현재 수신 큐를 파기한다. 이미 파기됐으면 마지막 파기 시각으로 Severed를 돌려준다. */
    fun severReceiveQueue(): Admission.Severed {
        if (!rxAlive) {
            // An already-severed queue adds no second Burn record and keeps the original burn
            // time.
            return Admission.Severed(rxId, burned.lastOrNull()?.atMillis ?: clock())
        }
        val t = clock()
        // Including the time means burning the same id twice gives different hashes; 32 hex chars
        // keep 16 of the 32 digest bytes.
        val hash = sha256Hex("$BURN_TAG|$rxId|$t".toByteArray()).substring(0, 32)
        burned.add(Burn(rxId, t, hash))
        rxAlive = false
        // The secret is zeroed only after rxAlive is false, and tokenFor rejects on rxAlive first,
        // so no token is derived from the zeroed bytes.
        zeroize(rxSecret)
        return Admission.Severed(rxId, t)
    }

    /** 재연결은 요청된 큐를 재활성화하는 것이 아니라 새 큐를 여는 것이다. */
    fun issueNewReceiveQueue(): String {
        rxId = newId(RX_PREFIX)
        rxAlive = true
        rxSecret = ByteArray(SECRET_BYTES).also { random.nextBytes(it) }
        return rxId
    }

    /** 파기된 큐의 해시. 파기된 적 없는 id면 null. */
    fun burnHashOf(id: String): String? = burned.lastOrNull { it.id == id }?.hash

    companion object {
        const val TX_PREFIX = "TXQ-"
        const val RX_PREFIX = "RXQ-"
        const val ID_BYTES = 3 // -> 6 hex chars
        const val OPEN_CODE = "QUEUE_OPEN"
        const val UNKNOWN_CODE = "QUEUE_UNKNOWN"
        const val SEVERED_CODE = "QUEUE_SEVERED"
        const val SECRET_BYTES = 16
        const val BURN_TAG = "PULSAR-QUEUE|sever"
        const val TOKEN_TAG = "PULSAR-QUEUE|v1"

        fun sha256Hex(bytes: ByteArray): String =
            hex(MessageDigest.getInstance("SHA-256").digest(bytes))

        fun hex(b: ByteArray): String =
            buildString(b.size * 2) {
                for (x in b) {
                    val v = x.toInt() and 0xFF
                    // Example: byte -1 masks to 255, giving "FF"; byte 10 gives "a", which becomes
                    // "A" and is padded to "0A".
                    append(Integer.toHexString(v).uppercase().padStart(2, '0'))
                }
            }
    }
}
