/*
 * Discovers local and server-reflexive UDP candidates and drives hole punching through a
 * UdpDirectMediaChannel. gather takes the channel's host candidates, then queries the configured
 * STUN servers in order until one returns a mapped address, and merges both into one deduplicated
 * list. Candidate lists travel as a compact comma-separated text, and decode turns such text back
 * into candidates for punch. stunServers is volatile, so applyProSettings can replace the server
 * list while another thread reads it.
 */
package com.belretra.pulsar.p2p

import com.belretra.pulsar.net.RelayProSettings

/**
 * Lightweight ICE (host + server-reflexive) path discovery and UDP hole punching.
 */
class IcePathManager(
    private val log: (String) -> Unit = {},
) {
    data class Endpoint(val host: String, val port: Int = 19302)

    data class Candidate(
        val host: String,
        val port: Int,
        val reflexive: Boolean,
    ) {
        val key: String get() = "$host:$port"
        val label: String get() = "$key · ${if (reflexive) "공인" else "내부"}"

        fun encode(): String = "$host|$port|${if (reflexive) "srflx" else "host"}"

        companion object {
            fun parse(text: String): Candidate? {
                val parts = text.trim().split('|')
                if (parts.size < 2) return null
                val host = parts[0].trim()
                val port = parts[1].trim().toIntOrNull() ?: return null
                if (host.isBlank() || port !in 1..65535) return null
                if (StunCodec.ipv4ToBytes(host) == null) return null
                val srflx = parts.getOrNull(2)?.trim()?.equals("srflx", ignoreCase = true) == true
                return Candidate(host, port, srflx)
            }

            /**
             * Encoding keeps at most three distinct candidates, while parseList accepts up to six
             * after dropping unparseable entries and duplicates.
             */
            fun encodeList(candidates: List<Candidate>): String =
                candidates.distinctBy { it.key }.take(3).joinToString(",") { it.encode() }

            fun parseList(text: String): List<Candidate> =
                text.split(',').mapNotNull(::parse).distinctBy { it.key }.take(6)
        }
    }

    data class Gathered(
        val candidates: List<Candidate>,
        val local: Candidate?,
        val reflexive: Candidate?,
    ) {
        val encoded: String get() = Candidate.encodeList(candidates)
    }

    @Volatile
    var stunServers: List<Endpoint> = DEFAULT_STUN_SERVERS

    fun applyProSettings(settings: RelayProSettings) {
        val custom = settings.iceEndpoints().map { Endpoint(it.host, it.port) }
        // Empty custom settings fall back to the defaults even when exclusive is set. Otherwise
        // the custom servers come first, and deduplication by lowercase host and port keeps the
        // custom entry.
        stunServers = when {
            custom.isEmpty() -> DEFAULT_STUN_SERVERS
            settings.exclusive -> custom
            else -> (custom + DEFAULT_STUN_SERVERS).distinctBy { "${it.host.lowercase()}:${it.port}" }
        }
    }

    fun gather(channel: UdpDirectMediaChannel, budgetMs: Int = 1600): Gathered {
        val deadline = System.currentTimeMillis()
        val hosts = channel.hostCandidates()
        if (hosts.isEmpty()) log("[ICE] 사설 후보 없음 · 네트워크 인터페이스 확인 필요")
        else log("[ICE] 사설 후보 ${hosts.size}개 · ${hosts.take(3).joinToString(" ")}")

        var reflexive: Candidate? = null
        for (server in stunServers) {
            // The budget shrinks with elapsed time, each query gets at most 900 ms, and the loop
            // stops below 200 ms. With the default 1600 ms, two timed-out queries use up the
            // budget.
            val remaining = budgetMs - (System.currentTimeMillis() - deadline).toInt()
            if (remaining < 200) break
            val mapped = channel.queryStun(
                server.host,
                server.port,
                minOf(remaining, 900),
            )
            if (mapped != null) {
                reflexive = mapped
                break
            }
        }
        if (reflexive == null) log("[ICE] 공인 후보 없음 · 같은 망(사설 후보)만 시도")
        // The reflexive candidate goes first when present, and local is null if the channel
        // reported no host candidates.
        val candidates = (listOfNotNull(reflexive) + hosts).distinctBy { it.key }
        return Gathered(candidates, hosts.firstOrNull(), reflexive)
    }

    fun punch(
        channel: UdpDirectMediaChannel,
        remote: List<Candidate>,
        attempts: Int = 14,
        intervalMs: Long = 250L,
    ): Boolean {
        if (remote.isEmpty()) return false
        if (channel.connected) return true
        // Descending order on the boolean puts reflexive candidates first, and the stable sort
        // keeps the received order within each group.
        val ordered = remote.sortedByDescending { it.reflexive }
        log("[ICE] 펀칭 시도 ${ordered.size}개 · ${ordered.joinToString(" ") { it.key }}")
        return channel.punch(ordered, attempts, intervalMs)
    }

    companion object {
        val DEFAULT_STUN_SERVERS = listOf(
            Endpoint("stun.l.google.com", 19302),
            Endpoint("stun1.l.google.com", 19302),
            Endpoint("stun2.l.google.com", 19302),
        )

        fun encode(candidates: List<Candidate>): String = Candidate.encodeList(candidates)
        fun decode(text: String): List<Candidate> = Candidate.parseList(text)
    }
}
