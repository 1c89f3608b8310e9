package com.belretra.pulsar.hypermesh.routing

import com.belretra.pulsar.hypermesh.packet.MeshTrafficClass

/**
 * [LinkMetrics] 와 [MeshTrafficClass] 로 0.0~1.0 [score] 계산.
 *
 * 4개 속성의 정규화 품질 점수(1=최선, 0=최악)를 트래픽 클래스별 가중치로 합산한다.
 * 측정값이 없는 항목(null)은 보수적 폴백으로 대체한다. [MeasurementSource.ESTIMATED] 측정값은 신뢰 감점.
 */
class RouteScoringEngine {

    /** 가중치 — 네 항목의 합은 1.0 (허용 오차 0.001 안에서). */
    data class Weights(
        val latency: Double,
        val jitter: Double,
        val reliability: Double,
        val bandwidth: Double,
    ) {
        init {
            // Sums of decimal fractions are rarely exactly 1.0 in floating point, so a small
            // tolerance is allowed instead of an exact equality check.
            require(kotlin.math.abs(latency + jitter + reliability + bandwidth - 1.0) < 0.001) {
                "가중치 합은 1.0 이어야 한다"
            }
        }
    }

    /**
     * [metrics] 의 4개 속성을 [traffic] 가중치로 합산해 0.0~1.0 점수 반환.
     * 링크 끊김([MeasurementSource.UNKNOWN]) 은 0, 추정 측정값은 신뢰 감점(×0.7).
     */
    fun score(metrics: LinkMetrics, traffic: MeshTrafficClass): Double {
        // An UNKNOWN source scores 0 even if some fields hold values, and the weights are never
        // consulted.
        if (metrics.source == MeasurementSource.UNKNOWN) return 0.0

        // 낮을수록 좋음. 미측정(null)은 최악값으로 폴백.
        val rtt = (metrics.rttP95Millis ?: WORST_RTT_MILLIS).coerceIn(0L, WORST_RTT_MILLIS)
        // Values above the bound clamp to it and give quality 0; negative values clamp to 0.
        val jitter = (metrics.jitterP95Millis ?: WORST_JITTER_MILLIS).coerceIn(0L, WORST_JITTER_MILLIS)

        // 낮을수록 좋음. 미측정=1.0(전부 손실로 간주).
        val loss = (metrics.lossRatio ?: 1.0).coerceIn(0.0, 1.0)

        // 높을수록 좋음. 미측정=0(대역폭 가점 없음).
        val throughput = (metrics.throughputKbps ?: 0L).coerceIn(0L, GOOD_THROUGHPUT_KBPS)

        // Example: rtt 2,500 ms gives 1 - 2500/10000 = 0.75.
        val latencyQuality = 1.0 - rtt / WORST_RTT_MILLIS.toDouble()
        val jitterQuality = 1.0 - jitter / WORST_JITTER_MILLIS.toDouble()
        val reliability = 1.0 - loss
        // Example: 250,000 kbps gives 0.25. Anything at or above 1,000,000 kbps gives 1.0.
        val bandwidthQuality = throughput / GOOD_THROUGHPUT_KBPS.toDouble()

        val weights = weightsFor(traffic)
        // If every field is null, every quality is 0, so the score is 0 for any class.
        val score = weights.latency * latencyQuality +
            weights.jitter * jitterQuality +
            weights.reliability * reliability +
            weights.bandwidth * bandwidthQuality

        // 추정 측정값은 신뢰도만큼 감점.
        val reliabilityFactor = if (metrics.source == MeasurementSource.ESTIMATED) 0.7 else 1.0

        // ESTIMATED caps even a perfect link at 0.7. The clamp also absorbs a weight sum slightly
        // above 1.0.
        return (score * reliabilityFactor).coerceIn(0.0, 1.0)
    }

    /**
     * 트래픽 클래스별 가중치. 모든 행의 합은 1.0 — [Weights] init 의 불변식 참조.
     */
    fun weightsFor(traffic: MeshTrafficClass): Weights = when (traffic) {
        // 제어: 신뢰성 중심.
        MeshTrafficClass.CONTROL -> Weights(latency = 0.20, jitter = 0.05, reliability = 0.65, bandwidth = 0.10)
        // PTT: 지연·지터 최우선, 대역폭 비중은 작음.
        MeshTrafficClass.PTT -> Weights(latency = 0.50, jitter = 0.30, reliability = 0.15, bandwidth = 0.05)
        // 음성: 지연·지터 중심, 다음으로 신뢰성.
        MeshTrafficClass.VOICE -> Weights(latency = 0.40, jitter = 0.25, reliability = 0.25, bandwidth = 0.10)
        // 영상: 대역폭 중심.
        MeshTrafficClass.VIDEO -> Weights(latency = 0.25, jitter = 0.10, reliability = 0.20, bandwidth = 0.45)
        // 파일: 신뢰성·대역폭 중심.
        MeshTrafficClass.FILE -> Weights(latency = 0.10, jitter = 0.05, reliability = 0.65, bandwidth = 0.20)
        // 문자: 신뢰성 중심.
        MeshTrafficClass.MESSAGE -> Weights(latency = 0.15, jitter = 0.05, reliability = 0.65, bandwidth = 0.15)
        // 긴급: 신뢰성 중심, 다음 지연.
        MeshTrafficClass.EMERGENCY -> Weights(latency = 0.25, jitter = 0.05, reliability = 0.60, bandwidth = 0.10)
    }

    companion object {
        const val WORST_RTT_MILLIS = 10_000L   // rtt 정규화 기준 (10초 = 최악)
        const val WORST_JITTER_MILLIS = 5_000L // jitter 정규화 기준
        const val GOOD_THROUGHPUT_KBPS = 1_000_000L // 최선 처리량 (kbps)
    }
}
