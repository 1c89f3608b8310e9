/*
 * Snapshot of measured link quality; null fields mean not measured, and valid() range-checks the
 * rest.
 */
package com.belretra.pulsar.hypermesh.routing

data class LinkMetrics(
    val rttP50Millis: Long?,
    val rttP95Millis: Long?,
    val jitterP95Millis: Long?,
    val lossRatio: Double?,       // 0.0..1.0
    val throughputKbps: Long?,
    val measuredAtElapsedMillis: Long,
    val source: MeasurementSource,
    val sampleCount: Int,
    val confidence: Double,       // 0.0..1.0
) {
    /**
     * Rejects NaN, infinite or out-of-0..1 confidence or loss, and negative latency or throughput;
     * null fields pass, so lossRatio 1.2 fails but null passes.
     */
    fun valid(): Boolean {
        if (confidence.isInfinite() || confidence.isNaN() || confidence < 0.0 || confidence > 1.0) return false
        if (rttP50Millis != null && rttP50Millis < 0) return false
        if (rttP95Millis != null && rttP95Millis < 0) return false
        if (jitterP95Millis != null && jitterP95Millis < 0) return false
        if (throughputKbps != null && throughputKbps < 0) return false
        if (lossRatio != null && (lossRatio.isInfinite() || lossRatio.isNaN() || lossRatio < 0.0 || lossRatio > 1.0)) return false
        return true
    }

    companion object {
        /**
         * All measurements null, with zero samples and zero confidence, which still passes
         * valid().
         */
        val UNKNOWN = LinkMetrics(
            null, null, null, null, null,
            measuredAtElapsedMillis = 0,
            source = MeasurementSource.UNKNOWN,
            sampleCount = 0,
            confidence = 0.0,
        )
    }
}
