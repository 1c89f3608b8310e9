/*
 * Splits a UTF-8 string into three equal-length byte shards and XORs them back together. split
 * takes two Hkdf keystreams derived from the seed as the second and third shards, and sets the
 * first to the plaintext XOR both, so only all three together restore the text. Each shard is
 * stamped with the split time plus its channel's latency, and counters track splits and restore
 * outcomes.
 */
package com.belretra.pulsar.net

import com.belretra.pulsar.crypto.Hkdf
import java.util.concurrent.atomic.AtomicInteger

// 3-channel sharded echo.
//
// The plaintext is split into three shards using two HKDF streams derived from a seed. A single
// shard looks like random noise; any two are still missing the third; all three XOR back to the
// original. This is not a formal threshold-secret-sharing primitive, but it keeps the
// implementation small and fast.
//
// Invariants:
// - never logs plaintext/shard hex
// - zeroizes the supplied shard buffers when a restore fails for missing channels
@OptIn(ExperimentalStdlibApi::class)
class TriChannelShardedEcho {

    enum class Channel(val label: String, val transport: String, val latencyMs: Int) {
        BLE_LORA("조각1 · BLE/LoRa", "BLE 1-Hop · LoRa 868.1", 240),
        COSMIC_AUDIO("조각2 · 우주오디오 WAV", "Tor · WAV 외피", 780),
        LIFI_DEADDROP("조각3 · Li-Fi/지연 데드드롭", "광학 · 지연 1회", 1500),
    }

    data class Shard(
        val channel: Channel,
        val bytes: ByteArray,
        val emittedAtMillis: Long,
    ) {
        val size: Int get() = bytes.size
        val hex: String get() = bytes.toHexString()
    }

    data class Split(
        val shards: List<Shard>,
        val plainLength: Int,
        val seedHex: String,
    ) {
        fun shardFor(channel: Channel): Shard? = shards.firstOrNull { it.channel == channel }
    }

    data class Restore(
        val text: String,
        val ok: Boolean,
        val missing: List<Channel>,
    )

    /**
     * Number of completed splits. stream reads it before split increments it, so the first split
     * on an instance puts 0 in its info string and the next puts 1; the same text and seed
     * therefore give different shards each time.
     */
    private val counter = AtomicInteger(0)

    var splits: Int = 0
        private set
    var restores: Int = 0
        private set
    var failedRestores: Int = 0
        private set

    fun split(text: String, seed: ByteArray, nowMillis: Long = System.currentTimeMillis()): Split {
        val plain = text.toByteArray(Charsets.UTF_8)
        val a = stream(seed, 1, plain.size)
        val b = stream(seed, 2, plain.size)
        val first = ByteArray(plain.size) { i ->
            (plain[i].toInt() xor a[i].toInt() xor b[i].toInt()).toByte()
        }
        // With nowMillis 1000 the shards are stamped 1240, 1780 and 2500.
        val shards = listOf(
            Shard(Channel.BLE_LORA, first, nowMillis + Channel.BLE_LORA.latencyMs),
            Shard(Channel.COSMIC_AUDIO, a, nowMillis + Channel.COSMIC_AUDIO.latencyMs),
            Shard(Channel.LIFI_DEADDROP, b, nowMillis + Channel.LIFI_DEADDROP.latencyMs),
        )
        splits++
        counter.incrementAndGet()
        return Split(shards = shards, plainLength = plain.size, seedHex = seed.toHexString())
    }

    fun restore(shards: List<Shard>): Restore {
        restores++
        val map = shards.associateBy { it.channel }
        val missing = Channel.entries.filter { it !in map }
        if (missing.isNotEmpty()) {
            failedRestores++
            shards.forEach { it.bytes.fill(0) }
            return Restore("", false, missing)
        }
        val a = map.getValue(Channel.BLE_LORA).bytes
        val b = map.getValue(Channel.COSMIC_AUDIO).bytes
        val c = map.getValue(Channel.LIFI_DEADDROP).bytes
        val size = maxOf(a.size, b.size, c.size)
        // All three lengths must match. A mismatch fails with an empty missing list, which tells
        // it apart from a missing-channel failure.
        if (a.size != size || b.size != size || c.size != size) {
            failedRestores++
            return Restore("", false, emptyList())
        }
        // XOR is its own inverse: (p^a^b)^a^b gives p back, byte by byte.
        val plain = ByteArray(size) { i ->
            (a[i].toInt() xor b[i].toInt() xor c[i].toInt()).toByte()
        }
        return Restore(String(plain, Charsets.UTF_8), true, emptyList())
    }

    fun statusLines(split: Split): List<String> =
        Channel.entries.map { channel ->
            val shard = split.shardFor(channel)
            // Channels absent from the split still get a line, in enum order.
            if (shard == null) "${channel.label} · 없음"
            else "${channel.label} · ${shard.size}B · ${channel.transport}"
        }

    private fun stream(seed: ByteArray, index: Int, length: Int): ByteArray {
        val info = "PULSAR-TRI-SHARD|$index|${counter.get()}".toByteArray(Charsets.UTF_8)
        return Hkdf.derive(seed, ByteArray(0), info, length)
    }
}
