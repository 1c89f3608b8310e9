/*
 * Keeps per-link delivery telemetry in memory and turns it into LinkMetrics for routing.
 * recordAttempt and recordConfirmation create or update a State entry per link id. metrics reads
 * that entry and builds percentiles, loss, throughput and a confidence score from it. It uses the
 * fallback estimate instead when the link is absent, has no recent confirmation or has no RTT
 * samples. Every public method is @Synchronized on the store, so the shared map is only touched
 * under that lock.
 */
package com.belretra.pulsar.hypermesh.routing

import kotlin.math.abs
import kotlin.math.ceil

/**
 * Accumulates confirmed-delivery observations per link and turns them into
 * robust [LinkMetrics] (Android-free).
 *
 * RTT wird ausschließlich aus [recordConfirmation] gespeist, d. h. aus bestätigten
 * Lieferungen auf demselben Link.
 *
 * Loss wird über [recordAttempt] und [recordConfirmation] berechnet. Liegt der jüngste
 * Versuch noch innerhalb einer Grace-Periode, wird er ignoriert, damit ein brandneuer,
 * noch nicht beantworteter Versuch nicht sofort als Verlust zählt.
 */
class LinkTelemetryStore(
    private val maxSamples: Int = DEFAULT_MAX_SAMPLES,
    private val staleAfterMillis: Long = DEFAULT_STALE_MILLIS,
    private val lossGraceMillis: Long = DEFAULT_LOSS_GRACE_MILLIS,
    private val minSamplesForMeasured: Int = DEFAULT_MIN_SAMPLES,
) {
    /**
     * Mutable per-link record; -1 in the timestamps means that event has not happened yet.
     */
    private class State {
        /**
         * Holds RTTs in arrival order, oldest first, capped at maxSamples; the order matters for
         * jitter.
         */
        val rtts = ArrayDeque<Long>()
        var attempts: Long = 0
        var confirmations: Long = 0
        var lastConfirmedAt: Long = -1L
        var lastAttemptAt: Long = -1L
        var lastBytes: Long = 0
    }

    private val states = HashMap<String, State>()

    @Synchronized
    fun recordAttempt(linkId: String, nowElapsedMillis: Long) {
        // A link with attempts but no confirmation still gets an entry, yet metrics falls back for
        // it because lastConfirmedAt stays -1.
        val state = states.getOrPut(linkId) { State() }
        state.attempts++
        state.lastAttemptAt = nowElapsedMillis
    }

    /** Records a confirmed delivery with its RTT and (optionally) the bytes that were delivered. */
    @Synchronized
    fun recordConfirmation(linkId: String, rttMillis: Long, nowElapsedMillis: Long, bytes: Long = 0) {
        // A negative RTT is dropped entirely and does not count as a confirmation.
        if (rttMillis < 0) return
        val state = states.getOrPut(linkId) { State() }
        // Eine ältere (bereits überholte) Bestätigung überschreibt nicht
        // neuere Telemetry desselben Links.
        if (state.lastConfirmedAt >= 0 && nowElapsedMillis < state.lastConfirmedAt) return

        state.confirmations++
        state.lastConfirmedAt = nowElapsedMillis
        // Only the newest byte count is kept, so throughput reflects the latest delivery alone.
        state.lastBytes = bytes
        state.rtts.addLast(rttMillis)
        // Slides the window: with the default of 64, the 65th sample evicts the oldest.
        while (state.rtts.size > maxSamples) {
            state.rtts.removeFirst()
        }
    }

    /**
     * @param estimatedRttMillis  plausible estimate used only while no fresh
     *                            confirmation exists.
     * @param estimatedThroughputKbps  plausible estimate used only while no
     *                            measured throughput (from confirmed byte counts) exists.
     */
    @Synchronized
    fun metrics(
        linkId: String,
        nowElapsedMillis: Long,
        estimatedRttMillis: Long? = null,
        estimatedThroughputKbps: Long? = null,
    ): LinkMetrics {
        val state = states[linkId]
        if (state == null) {
            return fallback(nowElapsedMillis, estimatedRttMillis, estimatedThroughputKbps)
        }

        val lastConfirmedAt = state.lastConfirmedAt
        // Also treated as stale when the clock reads earlier than the last confirmation.
        val stale = lastConfirmedAt < 0 ||
            nowElapsedMillis - lastConfirmedAt > staleAfterMillis ||
            nowElapsedMillis < lastConfirmedAt
        if (stale) {
            return fallback(nowElapsedMillis, estimatedRttMillis, estimatedThroughputKbps)
        }

        val sorted = state.rtts.sorted()
        if (sorted.isEmpty()) {
            return fallback(nowElapsedMillis, estimatedRttMillis, estimatedThroughputKbps)
        }

        val rttMedian = percentile(sorted, 0.5)
        val rttP95 = percentile(sorted, 0.95)
        val jitterP95 = if (sorted.size >= 2) {
            // Deltas come from arrival order, not sorted order: RTTs 100, 140, 120 give deltas 40
            // and 20, and p95 of [20, 40] is 40.
            val deltas = state.rtts.toList().zipWithNext { a, b -> abs(b - a) }
            if (deltas.isEmpty()) null else percentile(deltas.sorted(), 0.95)
        } else {
            null
        }

        // The newest attempt is discounted while inside the grace window, whether or not it was
        // confirmed. Example: 5 attempts, the last 500 ms ago with a 2000 ms grace, gives 4 usable
        // attempts.
        val usableAttempts = if (state.attempts > 0 && nowElapsedMillis - state.lastAttemptAt < lossGraceMillis) {
            state.attempts - 1
        } else {
            state.attempts
        }
        // Needs at least 4 usable attempts. For example, 5 usable with 3 confirmations gives 0.4;
        // extra confirmations clamp the loss to 0.
        val packetLossRate = if (usableAttempts >= MIN_ATTEMPTS_FOR_LOSS) {
            ((usableAttempts - state.confirmations).coerceAtLeast(0).toDouble() / usableAttempts).coerceIn(0.0, 1.0)
        } else {
            null
        }

        // Bytes times 8 over milliseconds yields kilobits per second: 12,500 bytes at a p95 of 100
        // ms gives 1000.
        val throughputKbps = if (state.lastBytes > 0 && rttP95 > 0) {
            (state.lastBytes * 8L) / rttP95.coerceAtLeast(1)
        } else {
            estimatedThroughputKbps
        }

        // Age feeds the freshness part of the confidence. Below minSamplesForMeasured, the score
        // is also scaled by 0.6.
        val ageMillis = (nowElapsedMillis - lastConfirmedAt).coerceAtLeast(0)
        // Too few samples are penalised.
        val confidence = confidence(sorted.size, ageMillis, MeasurementSource.MEASURED, rttP95 - rttMedian) *
            (if (sorted.size < minSamplesForMeasured) 0.6 else 1.0)

        return LinkMetrics(
            rttP50Millis = rttMedian,
            rttP95Millis = rttP95,
            jitterP95Millis = jitterP95,
            lossRatio = packetLossRate,
            throughputKbps = throughputKbps,
            measuredAtElapsedMillis = lastConfirmedAt,
            source = MeasurementSource.MEASURED,
            sampleCount = sorted.size,
            confidence = confidence,
        )
    }

    @Synchronized
    fun forget(linkId: String) {
        states.remove(linkId)
    }

    @Synchronized
    fun clear() {
        states.clear()
    }

    /**
     * Without any estimate this returns UNKNOWN stamped with now. Otherwise it returns an
     * ESTIMATED result that uses the RTT guess, clamped to at least 0, as both p50 and p95.
     */
    private fun fallback(now: Long, estimatedRttMillis: Long?, estimatedThroughputKbps: Long?): LinkMetrics {
        if (estimatedRttMillis == null && estimatedThroughputKbps == null) {
            return LinkMetrics.UNKNOWN.copy(measuredAtElapsedMillis = now)
        }
        val rttMillis = estimatedRttMillis?.coerceAtLeast(0)
        return LinkMetrics(
            rttP50Millis = rttMillis,
            rttP95Millis = rttMillis,
            jitterP95Millis = null,
            lossRatio = null,
            throughputKbps = estimatedThroughputKbps,
            measuredAtElapsedMillis = now,
            source = MeasurementSource.ESTIMATED,
            sampleCount = 0,
            confidence = ESTIMATED_CONFIDENCE,
        )
    }

    private fun confidence(
        sampleCount: Int,
        ageMillisSinceConfirmation: Long,
        source: MeasurementSource,
        rttSpreadMillis: Long,
    ): Double {
        // metrics only passes MEASURED, so this branch is not reached from this class.
        if (source == MeasurementSource.UNKNOWN) return 0.0
        // Weights are 0.5 samples, 0.3 freshness and 0.2 spread. Example: 4 samples give 0.25, an
        // age of 3000 ms of 15000 gives 0.24, and a spread of 200 ms gives 0.18, for a total of
        // 0.67.
        val sampleScore = (sampleCount.toDouble() / FULL_TRUST_SAMPLES).coerceIn(0.0, 1.0) * 0.5
        val freshnessScore = (1.0 - ageMillisSinceConfirmation.toDouble() / staleAfterMillis).coerceIn(0.0, 1.0) * 0.3
        val spreadScore = (1.0 - rttSpreadMillis / 2000.0).coerceIn(0.0, 1.0) * 0.2
        return (sampleScore + freshnessScore + spreadScore).coerceIn(0.0, 1.0)
    }

    companion object {
        const val DEFAULT_MAX_SAMPLES = 64
        const val DEFAULT_STALE_MILLIS = 15_000L

        /** Latency before a sent-but-unconfirmed attempt is allowed to count as a loss. */
        const val DEFAULT_LOSS_GRACE_MILLIS = 2_000L
        const val DEFAULT_MIN_SAMPLES = 3

        /**
         * Loss stays null until this many usable attempts exist.
         */
        const val MIN_ATTEMPTS_FOR_LOSS = 4L
        const val FULL_TRUST_SAMPLES = 8
        const val ESTIMATED_CONFIDENCE = 0.3

        /** Nearest-rank percentile on an already-sorted list; p clamped to 0..1. */
        fun percentile(sorted: List<Long>, p: Double): Long {
            // An empty list yields 0 instead of throwing.
            if (sorted.isEmpty()) return 0L
            val clamped = p.coerceIn(0.0, 1.0)
            // Nearest rank: with 10 values, p 0.95 gives ceil(9.5) - 1 = index 9, and p 0.5 gives
            // index 4.
            val index = ceil(clamped * sorted.size).toInt() - 1
            val safeIndex = index.coerceIn(0, sorted.size - 1)
            return sorted[safeIndex]
        }
    }
}
