package com.belretra.pulsar.hypermesh.routing

import com.belretra.pulsar.hypermesh.packet.PacketDeduplicator
import java.util.concurrent.atomic.AtomicInteger

/**
 * Defense against the adversarial routing layer.
 *
 * Relayed packets are checked, in order, for path loops, hop limit, route
 * epoch (staleness) and multihop flood control (dedupe + per-peer rate limit
 * and byte budget). Route advertisements are checked for authentication,
 * plausible hop counts and metrics, and route poisoning.
 */
class RouteLoopGuard(
    private val maxHopCount: Int = DEFAULT_MAX_HOPS,
    /** Token-bucket refill rate: multihop packets/sec admitted per peer. */
    private val ratePerSecond: Double = DEFAULT_RATE_PER_SECOND,
    private val burst: Double = DEFAULT_BURST,
    /** Per-peer byte budget, per minute. */
    private val byteQuotaPerMinute: Long = DEFAULT_BYTE_QUOTA_PER_MINUTE,
    private val dedupe: PacketDeduplicator = PacketDeduplicator(),
) {
    enum class Reason {
        LOOP_DETECTED,
        HOP_LIMIT,
        STALE_ROUTE,
        DUPLICATE_PACKET,
        RATE_LIMITED,
        BYTE_QUOTA_EXCEEDED,
        UNAUTHENTICATED,
        IMPLAUSIBLE_HOPS,
        IMPLAUSIBLE_METRICS,
        POISONED_ROUTE,
    }

    data class Stats(
        val loopRejections: Int,
        val floodRejections: Int,
        val forgeryRejections: Int,
        val knownDestinations: Int,
        val duplicateDrops: Int,
    )

    sealed interface Decision {
        data class Admitted(
            /** far-side next hop for onward forwarding */
            val nextHop: String,
            val hopLimit: Int,
        ) : Decision

        data class Rejected(val reason: Reason) : Decision
    }

    sealed interface AdvertisementVerdict {
        data object Accepted : AdvertisementVerdict
        data class Rejected(val reason: Reason) : AdvertisementVerdict
    }

    /** A route advertisement as observed off the wire, from a gossiping peer. */
    data class RouteAdvertisement(
        val peerId: String,        // direct neighbor that sent us this
        val destinationId: String,
        val hopCount: Int,
        val rttMillis: Long?,
        val lossRatio: Double?,    // 0.0..1.0
        val authenticated: Boolean,
        val routeGeneration: Long,
    )

    private val rejectedLoop = AtomicInteger()
    private val rejectedFlood = AtomicInteger()
    private val rejectedForgery = AtomicInteger()

    private val buckets = HashMap<String, Bucket>()
    /** destinationId -> shortest hop count ever seen (poisoning baseline) */
    private val shortestKnownHops = HashMap<String, Int>()

    /**
     * Each field is read separately, so the values are not a single consistent snapshot.
     */
    fun stats(): Stats = Stats(
        loopRejections = rejectedLoop.get(),
        floodRejections = rejectedFlood.get(),
        forgeryRejections = rejectedForgery.get(),
        knownDestinations = synchronized(shortestKnownHops) { shortestKnownHops.size },
        duplicateDrops = dedupe.droppedCount(),
    )

    /**
     * Gate for a packet we are about to relay on a peer's behalf.
     *
     * @param peerId the immediate neighbor that sent us the packet (rate limit key)
     * @param packetId the originator-assigned packet id (dedupe key)
     * @param bytes payload size (byte-budget charge)
     * @param hopPath route list as carried in the packet (loop detection)
     * @param nextHop far side of the route, to forward to (may equal dest)
     * @param hopLimit packet TTL
     * @param routeGeneration epoch stamp carried in the packet
     * @param currentGeneration our current epoch for the packet's destination
     *
     * The local checks (loop, TTL, epoch) run before the shared dedupe, and
     * dedupe runs before the per-peer rate gate and its allocation.
     */
    fun admit(
        peerId: String,
        packetId: ByteArray,
        bytes: Int,
        hopPath: List<String>,
        nextHop: String,
        hopLimit: Int,
        routeGeneration: Long,
        currentGeneration: Long,
        nowElapsedMillis: Long,
    ): Decision {
        // 1. Loop detection: a repeated node id in the path, or a next hop
        //    already on the path, means the route wraps back on itself.
        if (hopPath.size != hopPath.distinct().size || nextHop in hopPath) {
            // The loop counter also counts hop-limit and stale-route rejections.
            rejectedLoop.incrementAndGet()
            return Decision.Rejected(Reason.LOOP_DETECTED)
        }
        // With the default of 8, a path of 8 entries is rejected, so at most 7 are admitted.
        if (hopPath.size >= maxHopCount) {
            rejectedLoop.incrementAndGet()
            return Decision.Rejected(Reason.HOP_LIMIT)
        }
        // 2. TTL: the decremented hop limit must stay positive after relay.
        if (hopLimit <= 1) {
            // A hop limit of 2 is admitted as 1, so an admitted hop limit is always at least 1.
            rejectedLoop.incrementAndGet()
            return Decision.Rejected(Reason.HOP_LIMIT)
        }
        // 3. Epoch: stale routing intelligence must not steer fresh packets.
        if (routeGeneration < currentGeneration) {
            rejectedLoop.incrementAndGet()
            return Decision.Rejected(Reason.STALE_ROUTE)
        }
        // 4. Flood control: dedupe by packet id.
        if (dedupe.seenOrAdd(packetId, nowElapsedMillis)) {
            rejectedFlood.incrementAndGet()
            return Decision.Rejected(Reason.DUPLICATE_PACKET)
        }
        // 5. Flood control: per-peer token bucket + minute byte budget.
        val bucket = synchronized(buckets) {
            buckets.getOrPut(peerId) {
                // A peer seen for the first time starts with a full burst and an empty byte
                // window.
                Bucket(tokens = burst, lastRefillMillis = nowElapsedMillis, bytesUsed = 0, windowStartMillis = nowElapsedMillis)
            }
        }
        // Holding the bucket's lock keeps refill, window roll, checks and charge atomic for each
        // peer.
        synchronized(bucket) {
            // The elapsed time is clamped at zero, so a clock that steps backwards adds no tokens
            // instead of removing them.
            val elapsed = (nowElapsedMillis - bucket.lastRefillMillis).coerceAtLeast(0)
            // Refill is proportional to elapsed time and capped at burst. At 60/s, 500 ms adds 30
            // tokens, so an empty bucket holds 30 after half a second and returns to the cap of
            // 120 after 2 s.
            bucket.tokens = (bucket.tokens + elapsed / 1000.0 * ratePerSecond).coerceAtMost(burst)
            bucket.lastRefillMillis = nowElapsedMillis
            // This is a fixed 60 s window rather than a sliding one. The whole budget returns at
            // once when the window rolls over.
            if (nowElapsedMillis - bucket.windowStartMillis >= 60_000) {
                bucket.windowStartMillis = nowElapsedMillis
                bucket.bytesUsed = 0
            }
            // The byte budget is checked before the token, and neither is charged on rejection.
            // Either way, the packet id has already passed seenOrAdd.
            if (bucket.bytesUsed + bytes > byteQuotaPerMinute) {
                rejectedFlood.incrementAndGet()
                return Decision.Rejected(Reason.BYTE_QUOTA_EXCEEDED)
            }
            if (bucket.tokens < 1.0) {
                rejectedFlood.incrementAndGet()
                return Decision.Rejected(Reason.RATE_LIMITED)
            }
            bucket.tokens -= 1.0
            bucket.bytesUsed += bytes
        }
        return Decision.Admitted(nextHop = nextHop, hopLimit = hopLimit - 1)
    }

    /**
     * Vet an advertisement before it enters the routing table. Unauthenticated,
     * implausible or poisoned advertisements are rejected here.
     */
    fun validateAdvertisement(advertisement: RouteAdvertisement): AdvertisementVerdict {
        if (!advertisement.authenticated) {
            rejectedForgery.incrementAndGet()
            return AdvertisementVerdict.Rejected(Reason.UNAUTHENTICATED)
        }
        // This accepts 1..maxHopCount inclusive.
        if (advertisement.hopCount < 1 || advertisement.hopCount > maxHopCount) {
            rejectedForgery.incrementAndGet()
            return AdvertisementVerdict.Rejected(Reason.IMPLAUSIBLE_HOPS)
        }
        // NaN fails every comparison, so without the isFinite check it would pass the range test.
        if (advertisement.lossRatio != null && (!advertisement.lossRatio.isFinite() || advertisement.lossRatio < 0.0 || advertisement.lossRatio > 1.0)) {
            rejectedForgery.incrementAndGet()
            return AdvertisementVerdict.Rejected(Reason.IMPLAUSIBLE_METRICS)
        }
        if (advertisement.rttMillis != null && advertisement.rttMillis < 0) {
            rejectedForgery.incrementAndGet()
            return AdvertisementVerdict.Rejected(Reason.IMPLAUSIBLE_METRICS)
        }
        // Poisoning: reject a hop count longer than the shortest one known
        // for this destination.
        val baseline = synchronized(shortestKnownHops) { shortestKnownHops[advertisement.destinationId] }
        if (baseline != null && advertisement.hopCount > baseline) {
            rejectedForgery.incrementAndGet()
            return AdvertisementVerdict.Rejected(Reason.POISONED_ROUTE)
        }
        // The stored baseline can only go down, so any later advertisement with more hops is
        // rejected until reset().
        synchronized(shortestKnownHops) {
            shortestKnownHops[advertisement.destinationId] =
                minOf(advertisement.hopCount, shortestKnownHops[advertisement.destinationId] ?: advertisement.hopCount)
        }
        return AdvertisementVerdict.Accepted
    }

    /** Feed back the hop count actually delivered to tighten the baseline. */
    fun noteConfirmedDelivery(destinationId: String, hopCount: Int) {
        if (destinationId.isBlank() || hopCount < 1) return
        synchronized(shortestKnownHops) {
            val current = shortestKnownHops[destinationId]
            // A confirmed delivery only ever lowers the baseline.
            if (current == null || hopCount < current) shortestKnownHops[destinationId] = hopCount
        }
    }

    /**
     * The rejection counters are not cleared here.
     */
    fun reset() {
        synchronized(buckets) { buckets.clear() }
        synchronized(shortestKnownHops) { shortestKnownHops.clear() }
        dedupe.clear()
    }

    private class Bucket(
        var tokens: Double,
        var lastRefillMillis: Long,
        var bytesUsed: Long,
        var windowStartMillis: Long,
    )

    companion object {
        // A path this long is rejected even if no repeat is visible in it.
        const val DEFAULT_MAX_HOPS = 8
        const val DEFAULT_RATE_PER_SECOND = 60.0
        /**
         * A burst of 120 equals two seconds of refill at the default rate.
         */
        const val DEFAULT_BURST = 120.0
        /**
         * This is 8,388,608 bytes.
         */
        const val DEFAULT_BYTE_QUOTA_PER_MINUTE = 8L * 1024 * 1024
    }
}
