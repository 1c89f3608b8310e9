/*
 * Splits a UTF-8 text into Shamir shares kept in memory under a per-window drop id, and rebuilds
 * the text once enough shares from the current window are present. deposit registers a Drop and
 * its Shards, assemble consumes them, and purge clears everything from earlier windows; both
 * collections are shared state changed in place. Rebuilt and expired shards are zeroed before
 * removal, and the counters record each outcome.
 */
package com.belretra.pulsar.net

import com.belretra.pulsar.crypto.Hkdf
import com.belretra.pulsar.crypto.HybridCryptoEngine
import com.belretra.pulsar.crypto.ShamirSecretSharing

/**
 * 콘스텔레이션 데드드롭.
 *
 * 송신자는 Shamir 조각을 여러 임시 매개 노드에 흩뿌리고, 수신자는 같은 창이 열려 있을 때만 임계 조각을 모아 복원한다.
 * 만료된 조각은 즉시 폐기되며, 복원에 사용된 조각도 1회용으로 증발한다.
 */
class ConstellationDeadDrop {
    data class Drop(
        val payloadId: String,
        val windowIndex: Long,
        val threshold: Int,
        val total: Int,
        val createdAtMillis: Long,
        val expiresAtMillis: Long,
    )

    data class Shard(
        val share: ShamirSecretSharing.Share,
        val windowIndex: Long,
        val ttlMillis: Long,
        var assemblyId: String,
    ) {
        /**
         * Zeroes the share bytes in place and clears the id, so the shard no longer matches its
         * drop in assemble.
         */
        fun evaporate() {
            share.value.fill(0)
            assemblyId = ""
        }
    }

    data class Assembly(
        val ok: Boolean,
        val fraction: Int,
        val text: String,
        val evaporated: Int,
        val reason: String,
    )

    private val floating = mutableListOf<Shard>()
    private val drops = mutableMapOf<String, Drop>()
    var deposited = 0
        private set
    var assembled = 0
        private set
    var evaporated = 0
        private set

    fun deposit(
        text: String,
        windowIndex: Long,
        threshold: Int = 3,
        shareCount: Int = 5,
        nodes: Int = 5,
        nowMillis: Long = System.currentTimeMillis(),
    ): Drop {
        val secret = text.toByteArray(Charsets.UTF_8)
        val shares = ShamirSecretSharing.split(secret, threshold, shareCount)
        // The id depends on the window and the text's bytes; a repeat of the same text in the same
        // window gets a numbered suffix so its shards stay apart.
        val baseId = "CD-$windowIndex-${HybridCryptoEngineShort.id(secret)}"
        var id = baseId
        var suffix = 1
        while (drops.containsKey(id)) id = "$baseId-${suffix++}"
        // Only the first nodes shares are stored; with shareCount 5 and nodes 3, two shares never
        // float, yet total still counts 5.
        shares.forEachIndexed { index, share ->
            if (index < nodes) {
                floating += Shard(share, windowIndex, 600_000L, id)
            }
        }
        val drop = Drop(id, windowIndex, threshold, shares.size, nowMillis, nowMillis + 600_000L)
        drops[id] = drop
        deposited += 1
        return drop
    }

    fun assemble(
        payloadId: String,
        nowWindowIndex: Long,
        nowMillis: Long = System.currentTimeMillis(),
    ): Assembly {
        // The drop is looked up before purge, so a drop from an older window is found, its shards
        // are then purged, and the call returns a failed Assembly with fraction 0.
        val drop = drops[payloadId] ?: return Assembly(false, 0, "", 0, "사서함 없음")
        purge(nowWindowIndex, nowMillis)
        val matching = floating.filter { it.assemblyId == payloadId && it.windowIndex == nowWindowIndex }
        // Integer percentage of the drop's shares present, rounded down: 2 of 5 gives 40.
        val fraction = (matching.size * 100 / drop.total).coerceIn(0, 100)
        if (matching.size < drop.threshold) {
            return Assembly(false, fraction, "", 0, "창구 도달 전 · ${matching.size}/${drop.threshold}조각")
        }
        // combine must run before evaporate, which zeroes each share's bytes in place.
        val text = String(ShamirSecretSharing.combine(matching.map { it.share }), Charsets.UTF_8)
        val removed = matching.onEach { it.evaporate() }.size
        floating.removeAll(matching)
        drops.remove(payloadId)
        evaporated += removed
        assembled += 1
        return Assembly(true, 100, text, removed, "별자리 정렬 · ${matching.size}조각 조립 후 소멸")
    }

    /**
     * Removes shards and drops whose window is earlier than nowWindowIndex and keeps later
     * windows; returns how many shards were removed.
     */
    fun purge(nowWindowIndex: Long, nowMillis: Long = System.currentTimeMillis()): Int {
        val expiredShards = floating.filter { it.windowIndex < nowWindowIndex }
        expiredShards.forEach { it.evaporate() }
        floating.removeAll(expiredShards)
        drops.filterValues { it.windowIndex < nowWindowIndex }.keys.forEach(drops::remove)
        evaporated += expiredShards.size
        return expiredShards.size
    }

    fun floatingCount() = floating.size
    fun floatingWindows() = floating.map { it.windowIndex }.distinct()
    /**
     * Pairs each share index with the number of floating shards that carry it.
     */
    fun nodeMap(): List<Pair<Int, Int>> = floating.groupBy { it.share.index }.map { (node, shards) -> node to shards.size }

    /**
     * Derives a 32-byte HKDF key from the drop id, salted per session and bound to a fixed label.
     */
    fun dropKey(drop: Drop, sessionSalt: ByteArray): ByteArray {
        return Hkdf.derive(drop.payloadId.toByteArray(Charsets.UTF_8), sessionSalt, "PULSAR-CONSTELLATION-DROP-v1".toByteArray(Charsets.UTF_8), 32)
    }

    private object HybridCryptoEngineShort {
        fun id(material: ByteArray): String = HybridCryptoEngine.fingerprint(material, 2).replace(" ", "")
    }
}
