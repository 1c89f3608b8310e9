package com.belretra.pulsar.crypto

/**
 * 바이오 케이던스 잠금 — 비밀번호 입력 시 "숫자 간 시간 리듬"을 등록 프로파일과 대조한다.
 *
 * 같은 비밀번호를 알아도 다른 사람의 리듬(ratio+압력+흔들림)이 등록 프로파일과
 *   일치하지 않으면 실패로 판정하고, 틀린 리듬은 미끼(Decoy) 경로로 라우팅한다.
 *
 * 각 시각의 시간차 비율(ratio)·압력(pressure)·마이크로 흔들림(microShake)을 집계한
 *   "숫자별 프로파일"과 허용 오차(tolerance)로 판정한다.
 */
class BioCadenceLock(
    /** 리듬이 얼마나 일치해야 진짜 경로를 열지 — 작을수록 엄격한 매칭. */
    private val tolerance: Double = 0.38,
) {

    /** 입력 리듬 샘플: 숫자별 절대 시각(ms)·압력(0~1)·마이크로 흔들림(0~1). */
    data class Sample(
        val digitMillis: LongArray,
        val pressure: FloatArray,
        val microShake: FloatArray,
    ) {
        init {
            // Two timestamps are needed to get at least one interval.
            require(digitMillis.size >= 2) { "리듬 샘플은 최소 2개 시각이 필요합니다" }
            require(pressure.size == digitMillis.size) { "압력 채널 길이 불일치" }
            require(microShake.size == digitMillis.size) { "흔들림 채널 길이 불일치" }
        }
        val intervals: LongArray get() = LongArray(digitMillis.size - 1) { digitMillis[it + 1] - digitMillis[it] }
    }

    /** 등록된 숫자별 프로파일. */
    data class Template(
        val ratios: DoubleArray,        // 합=1 정규화된 시간차 비율(길이 = intervals.size)
        val meanPressure: Double,
        val meanShake: Double,
        val length: Int,                // 기대 입력 길이(비밀번호 길이)
    )

    /** 매칭 결과 — 통과 여부, 오차 점수, 사유. */
    data class Verdict(
        val rhythmOk: Boolean,
        val score: Double,              // 정규화 누적 오차(0≈완전일치)
        val reason: String,
    ) {
        val routeToDecoy: Boolean get() = !rhythmOk
    }

    var enrolled: Template? = null
        private set

    // --- 진단 카운터 ---
    var enrollCount = 0
        private set
    var verifyCount = 0
        private set
    var decoyRouted = 0
        private set

    fun isEnrolled(): Boolean = enrolled != null

    fun clear() { enrolled = null }

    /** 리듬을 등록한다. */
    fun enroll(sample: Sample): Template {
        val t = buildTemplate(sample)
        enrolled = t
        enrollCount++
        return t
    }

    /**
     * 입력을 등록 프로파일과 대조한다 — 실패면 미끼 라우팅.
     * 미등록 상태이거나 샘플이 없으면 기본 통과(리듬 미사용).
     */
    fun verify(sample: Sample?): Verdict {
        verifyCount++
        val tpl = enrolled ?: return Verdict(true, 0.0, "리듬 미등록 · 통과")
        if (sample == null) return Verdict(true, 0.0, "센서 없음 · 통과")
        // The length check must come before the ratio loop, because it keeps obs.ratios the same
        // size as tpl.ratios and so prevents an out-of-bounds index.
        if (sample.digitMillis.size != tpl.length) {
            return Verdict(false, 0.0, "입력 길이 불일치").also { decoyRouted++ }
        }
        val obs = buildTemplate(sample)
        // 시간차 비율 L1 오차(정규화) + 압력/흔들림 상대 오차(로그 스케일), 가중합의 절반
        var ratioErr = 0.0
        for (k in tpl.ratios.indices) ratioErr += Math.abs(tpl.ratios[k] - obs.ratios[k])
        ratioErr /= tpl.ratios.size.coerceAtLeast(1)
        val pressErr = relative(obs.meanPressure, tpl.meanPressure)
        val shakeErr = relative(obs.meanShake, tpl.meanShake)
        // The pressure and shake terms each lie within 0..1.
        val score = (1.0 * ratioErr + 0.6 * pressErr + 0.4 * shakeErr) / 2.0
        val ok = score <= tolerance
        if (!ok) decoyRouted++
        val reason = if (ok) "리듬 일치 · 편차 ${pct(score)}"
        else "리듬 불일치 · 편차 ${pct(score)} → 미끼 모드"
        return Verdict(ok, score, reason)
    }

    /** 가상 샘플 — 주어진 간격에 지터를 교대로 더하고 빼서 리듬을 합성한다. */
    fun syntheticSample(
        intervals: LongArray = longArrayOf(180, 220, 160),
        pressure: Float = 0.62f,
        jitter: Double = 0.0,
    ): Sample {
        var t = 0L
        val dm = LongArray(intervals.size + 1)
        val pr = FloatArray(dm.size)
        val sh = FloatArray(dm.size)
        dm[0] = 0; pr[0] = pressure; sh[0] = 0.04f
        for ((idx, dt) in intervals.withIndex()) {
            val jit = if (jitter <= 0.0) 0L else (dt * jitter * (if (idx % 2 == 0) 1 else -1)).toLong()
            // The 40 ms floor keeps timestamps strictly increasing even when negative jitter is
            // applied.
            t += (dt + jit).coerceAtLeast(40)
            dm[idx + 1] = t
            pr[idx + 1] = (pressure + if (jitter > 0) (jitter * 0.18).toFloat() else 0f).coerceIn(0.05f, 0.99f)
            sh[idx + 1] = 0.04f + if (jitter > 0) (0.09 * jitter).toFloat() else 0f
        }
        return Sample(dm, pr, sh)
    }

    // --- 내부 ---

    private fun buildTemplate(sample: Sample): Template {
        // Each interval is floored at 1 ms, so the total stays positive and zero or negative gaps
        // cannot make a ratio zero or negative. For example, 180, 220 and 160 give ratios of about
        // 0.321, 0.393 and 0.286.
        val iv = sample.intervals.map { it.toDouble().coerceAtLeast(1.0) }
        val total = iv.sum()
        val ratios = DoubleArray(iv.size) { iv[it] / total }
        return Template(ratios, sample.pressure.average(), sample.microShake.map { it.toDouble() }.average(), sample.digitMillis.size)
    }

    private fun relative(observed: Double, reference: Double): Double {
        // This floor avoids dividing by zero when the enrolled mean is zero.
        val denom = Math.abs(reference).coerceAtLeast(1e-3)
        // The error ratio is capped at 99, so log(x+1)/log(100) falls in 0..1. For example, 0.62
        // against 0.5 gives 0.24, and log(1.24)/log(100) ≈ 0.047.
        return Math.log((Math.abs(observed - reference) / denom).coerceAtMost(99.0) + 1.0) / Math.log(100.0)
    }
    private fun pct(v: Double) = "%.0f%%".format((v * 100).coerceIn(0.0, 999.0))
}
