package com.belretra.pulsar.mesh

import com.belretra.pulsar.crypto.HybridCryptoEngine
import java.nio.ByteBuffer
import java.util.Arrays

/**
 * PULSAR 양파 라우팅.
 *
 * 패킷을 경로의 각 홉 키로 다층으로 감싼다:
 *
 *   wrap  — 발신자가 경로의 각 노드 hop[i]의 키로 레이어를 안쪽부터 겹겹이 봉인.
 *   peel  — 각 중계 노드가 자기 키로 한 겹만 벗기고, "다음 홉 이름"과 다음 레이어만 본다.
 *   최종  — 마지막 홉은 nextHop 없이 실제 페이로드만 얻는다(목적지).
 *
 * 레이어 평문 = [type:1][nextHopLen:1][nextHop:N][payloadLen:4][payload:M].
 * 중간 노드는 자기 레이어의 type/nextHop만 보고, 벗겨낸 inner(이미 봉인된 다음 레이어)를
 * 그대로 다음 홉으로 전달한다. 각 레이어는 HybridCryptoEngine으로 봉인되며,
 * 모든 레이어에 같은 associatedData가 묶인다.
 */
object OnionRouter {

    /** 경로상의 한 홉. [name]은 이 홉의 이름(앞 홉의 레이어에 다음 홉으로 기록됨), [key]는 이 홉의 레이어 키. */
    class Hop(val name: String, val key: ByteArray)

    /** 봉인된 양파 패킷. [route]는 참고용 홉 이름 목록, 실제 라우팅은 레이어 안에 있다. */
    class Envelope(
        val route: List<String>,
        val body: ByteArray,
        val layerCount: Int,
    )

    /** 한 레이어를 벗겨낸 결과. [nextHop]가 null이면 이 노드가 최종 목적지다. */
    class Peeled(
        val nextHop: String?,
        val terminal: Boolean,
        val payload: ByteArray,
    )

    const val FLAG_FORWARD: Int = 0
    const val FLAG_TERMINAL: Int = 1

    /**
     * [payload]를 [route]의 각 홉 키로 안쪽(목적지 근처)부터 바깥쪽(첫 홉)으로 감싼다.
     * 반환된 바디를 첫 홉으로 전송하면, 이후 각 홉은 자기 레이어만 열고 구조를 알게 된다.
     *
     * @param route 경로 전체(최소 1개).
     * @param associatedData 모든 레이어 AEAD에 공통으로 묶을 추가 인증 데이터.
     */
    fun wrap(
        payload: ByteArray,
        route: List<Hop>,
        associatedData: ByteArray = ByteArray(0),
    ): ByteArray {
        require(route.isNotEmpty()) { "경로가 비어 있습니다" }
        var inner = payload
        // Iterates from the last hop back to the first, so the final seal uses the first hop's key
        // and forms the outermost layer.
        for (i in route.indices.reversed()) {
            // The last hop gets an empty next-hop name, and peel maps an empty name back to null.
            val next = if (i == route.lastIndex) "" else route[i + 1].name
            val flag = if (i == route.lastIndex) FLAG_TERMINAL else FLAG_FORWARD
            val layerPlain = encode(flag, next, inner)
            // The sealed bytes become the payload of the next outer layer, so the body grows by
            // one layer header plus seal overhead per hop.
            inner = HybridCryptoEngine.seal(route[i].key, layerPlain, associatedData)
        }
        return inner
    }

    /**
     * 자기 키로 한 레이어를 벗겨낸다.
     * @return 복호 성공 시 [Peeled], 복호 실패(변조·잘못된 키) 시 null — 조용히 버려야 한다.
     * @throws IllegalArgumentException 복호된 프레임이 손상된 경우.
     */
    fun peel(
        blob: ByteArray,
        key: ByteArray,
        associatedData: ByteArray = ByteArray(0),
    ): Peeled? {
        val plain = HybridCryptoEngine.open(key, blob, associatedData) ?: return null
        val buf = ByteBuffer.wrap(plain)
        val flag = buf.get().toInt()
        // Masked because encode writes the length as a signed byte: 200 is stored as -56 and read
        // back as 200.
        val nlen = buf.get().toInt() and 0xFF
        val nameBytes = ByteArray(nlen)
        buf.get(nameBytes)
        val plen = buf.getInt()
        // Rejects a negative or overlong payload length before allocating.
        require(plen >= 0 && plen <= buf.remaining()) { "손상된 양파 프레임" }
        val p = ByteArray(plen)
        buf.get(p)
        val next = String(nameBytes, Charsets.UTF_8).ifEmpty { null }
        return Peeled(nextHop = next, terminal = flag == FLAG_TERMINAL, payload = p)
    }

    private fun encode(flag: Int, nextHop: String, payload: ByteArray): ByteArray {
        val nameBytes = nextHop.toByteArray(Charsets.UTF_8)
        // The name length has to fit in one unsigned byte.
        require(nameBytes.size <= 255) { "홉 이름이 너무 깁니다" }
        val buf = ByteBuffer.allocate(1 + 1 + nameBytes.size + 4 + payload.size)
        buf.put(flag.toByte())
        buf.put(nameBytes.size.toByte())
        buf.put(nameBytes)
        buf.putInt(payload.size)
        buf.put(payload)
        return buf.array()
    }

    /** 왕복 자가진단. 양파 레이어링이 정확한지 확인한다. */
    fun selfTest(): Boolean = runCatching {
        // 3홉: A(첫) -> B(중) -> C(목적지)
        val hops = listOf(
            Hop("A", HybridCryptoEngine.randomBytes(32)),
            Hop("B", HybridCryptoEngine.randomBytes(32)),
            Hop("C", HybridCryptoEngine.randomBytes(32)),
        )
        val secret = "PULSAR-ONION-TEST".toByteArray(Charsets.UTF_8)
        var body = wrap(secret, hops)
        // 홉은 첫 홉부터 순서대로 자기 레이어를 벗긴다.
        for (hop in hops) {
            val peeled = peel(body, hop.key) ?: return@runCatching false
            // The walk ends on the terminal flag, not on a null next hop.
            if (peeled.terminal) return@runCatching Arrays.equals(peeled.payload, secret)
            body = peeled.payload
        }
        false
    }.getOrDefault(false)
}
