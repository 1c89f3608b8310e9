/*
 * Builds a rolling hash chain over appended text, where each link's digest and key come from a
 * chain key that is rehashed with every derived key. begin resets the key and counters, append
 * extends the chain and trims old links, and open checks a received copy by absolute indices and
 * up to three predecessor digests. simulateLoss drops one stored link and runs open on the rest to
 * show which positions fail.
 */
package com.belretra.pulsar.crypto

/**
 * 인과 체인 얽힘 (v1) — 이전 문장의 다이제스트 + 수신 ACK 롤링 체인.
 *
 * digest_t = SHA-256(chainKey ∥ material_t)
 * key_t = HKDF(material_t, chainKey, "PULSAR-CAUSAL-KEY-v1")
 * chainKey ← SHA-256(chainKey ∥ key_t)
 *
 * 한 문장이 유실되면 이후 스텝의 인덱스나 예상 prev 다이제스트가 어긋나 [open] 이 실패를 반환한다.
 */
class CausalChainEntanglement(private val maxLinks: Int = 64) {

    data class Link(
        val index: Int,
        val text: String,
        val ackMillis: Long,
        val previous: List<String>,
        val digest: String,
        val key: ByteArray,
    ) {
        val shortDigest: String get() = digest.take(12)
    }

    data class OpenResult(
        val ok: Boolean,
        val text: String,
        val reason: String,
    )

    private var chainKey: ByteArray = ByteArray(32)
    private val links = mutableListOf<Link>()

    var appended: Int = 0
        private set
    var openFailures: Int = 0
        private set

    fun links(): List<Link> = links.toList()

    fun size(): Int = links.size

    fun begin(sessionKey: ByteArray) {
        chainKey = sessionKey.copyOf()
        links.clear()
        appended = 0
        openFailures = 0
    }

    fun append(text: String, ackMillis: Long): Link {
        // Only the three newest digests go into the material, and the first links carry fewer.
        val previousDigests = links.takeLast(3).map { it.digest }
        val material = "$VERSION_TAG|i=$appended|prev=${previousDigests.joinToString(",")}|ack=$ackMillis|body=$text"
        val digest = HybridCryptoEngine.sha256(chainKey + material.toByteArray()).toHexString()
        val key = Hkdf.derive(material.toByteArray(), chainKey, KEY_INFO.toByteArray(), 32)
        // Rehashing with the derived key makes every later digest depend on all earlier links.
        chainKey = HybridCryptoEngine.sha256(chainKey + key)
        val link = Link(
            index = appended,
            text = text,
            ackMillis = ackMillis,
            previous = previousDigests,
            digest = digest,
            key = key,
        )
        links.add(link)
        // Old links are dropped here but appended keeps counting, so a link's index stays
        // absolute.
        while (links.size > maxLinks) {
            links.removeAt(0)
        }
        appended++
        return link
    }

    /** [receivedChain] 은 결손·재배열이 적용된 수신 체인. */
    fun open(index: Int, receivedChain: List<Link>): OpenResult {
        if (index !in receivedChain.indices) {
            openFailures++
            return OpenResult(false, "", "사슬에 없는 인덱스")
        }
        // 앞 문장이 사라지면 i가 어긋나고, 이후 예상 다이제스트가 맞지 않는다
        val base = appended - links.size
        receivedChain.take(index + 1).forEachIndexed { i, link ->
            if (link.index != base + i) {
                openFailures++
                return OpenResult(false, "", "순서 역전 · i=$i")
            }
        }
        val expectedPrev = receivedChain[index].previous
        val actualPrev = receivedChain.take(index).takeLast(3).map { it.digest }
        // takeLast(actualPrev.size) compares only as many digests as the received prefix has, so
        // position 0 passes even when its predecessors were trimmed away.
        if (expectedPrev.takeLast(actualPrev.size) != actualPrev) {
            openFailures++
            return OpenResult(false, "", "결손 · 지문 불일치")
        }
        return OpenResult(true, receivedChain[index].text, "사슬 정상 · ${index + 1}개 연결")
    }

    fun simulateLoss(removeIndex: Int): List<OpenResult> {
        val broken = links.filterIndexed { i, _ -> i != removeIndex }
        // Example: with links 0 to 3 and removeIndex 1, broken holds 0, 2 and 3. Opening 0
        // succeeds, opening 2 fails because broken[1] has index 2 where 1 is expected, and opening
        // 3 fails as out of range.
        return links.indices.filter { it != removeIndex }.map { open(it, broken) }
    }

    fun chainLine(): String = links.joinToString(" → ") { it.shortDigest }

    companion object {
        private const val VERSION_TAG = "PULSAR-CAUSAL|v1"
        private const val KEY_INFO = "PULSAR-CAUSAL-KEY-v1"
    }
}
