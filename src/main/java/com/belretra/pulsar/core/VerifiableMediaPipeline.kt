/*
 * Counts attempts, successes and failures for each of nine media stages under one lock, and stamps
 * them with times from an injectable clock. Callers report each outcome through success or
 * failure, which also record the newest success time or the newest failure's stage, code and time.
 * snapshot copies the counters into StageStats in enum order. Snapshot then derives the frame
 * count, the number of passing stages, the first blocked stage and a summary line from that copy.
 * reset puts fresh counters in place and clears the failure fields.
 */
package com.belretra.pulsar.core

class VerifiableMediaPipeline(private val clock: () -> Long = { System.currentTimeMillis() }) {
    enum class Stage(val order: Int, val code: String, val label: String) {
        CAPTURE(1, "CAPTURE", "포착"),
        ENCODE(2, "ENCODE", "인코딩"),
        ENCRYPT(3, "ENCRYPT", "암호화"),
        TRANSMIT(4, "TRANSMIT", "송신"),
        RECEIVE(5, "RECEIVE", "수신"),
        AUTHENTICATE(6, "AUTHENTICATE", "인증"),
        DECRYPT(7, "DECRYPT", "복호"),
        DECODE(8, "DECODE", "디코딩"),
        PLAYBACK(9, "PLAYBACK", "재생");
    }

    data class StageStats(val stage: Stage, val attempts: Long, val successes: Long, val failures: Long, val lastAtMillis: Long) {
        /**
         * A stage passes only when it has succeeded and never failed; 5 attempts with 5 successes
         * passes, while 5 attempts with 4 successes and 1 failure does not.
         */
        val ok get() = attempts > 0 && failures == 0L && successes > 0
        /**
         * Branch order matters: any failure alongside a success reads as partial, and failures
         * alone read as failed.
         */
        val stateLabel get() = when { attempts == 0L -> "대기"; failures == 0L && successes > 0 -> "통과"; successes > 0 -> "부분"; else -> "실패" }
    }

    data class Snapshot(val stats: List<StageStats>, val lastFailureStage: Stage?, val lastFailureCode: String, val lastFailureAtMillis: Long, val lastSuccessAtMillis: Long) {
        // Frames seen at either end of the pipeline; a missing stage counts as zero.
        val frames: Long get() = maxOf(
            stats.firstOrNull { it.stage == Stage.CAPTURE }?.successes ?: 0L,
            stats.firstOrNull { it.stage == Stage.RECEIVE }?.successes ?: 0L,
        )
        val passing: Int get() = stats.count { it.ok }
        val allPassed: Boolean get() = stats.size == Stage.entries.size && stats.all { it.ok }
        /**
         * Stats arrive in enum order, so this is the earliest failing stage, not necessarily the
         * one that failed last.
         */
        val blockedAt: Stage? get() = stats.firstOrNull { it.failures > 0 }?.stage
        val summary: String get() = when {
            stats.all { it.attempts == 0L } -> "미디어 없음 · 9단계 대기"
            // The code is appended only when the newest failure happened at that earliest failing
            // stage.
            blockedAt != null -> "단계 ${blockedAt?.order} ${blockedAt?.label} 실패" + if (lastFailureStage == blockedAt) " · $lastFailureCode" else ""
            passing == Stage.entries.size -> "9/9 통과 · $frames 프레임"
            else -> "${passing}/9 통과 · 나머지 대기"
        }
    }

    private class Counter {
        var attempts = 0L; var successes = 0L; var failures = 0L; var lastAt = 0L
    }

    // Reset swaps in new Counter objects rather than zeroing the existing ones.
    private val counters = Stage.entries.associateWith { Counter() }.toMutableMap()
    private var lastFailureStage: Stage? = null
    private var lastFailureCode = ""
    private var lastFailureAt = 0L
    private var lastSuccessAt = 0L

    // Both counts rise together, so attempts always equals successes plus failures.
    @Synchronized fun success(stage: Stage) {
        val counter = counters[stage] ?: return
        val now = clock()
        counter.attempts += 1
        counter.successes += 1
        counter.lastAt = now
        lastSuccessAt = now
    }

    // A failure overwrites the failure fields, so only the newest failure is kept.
    @Synchronized fun failure(stage: Stage, code: String) {
        val counter = counters[stage] ?: return
        val now = clock()
        counter.attempts += 1
        counter.failures += 1
        counter.lastAt = now
        lastFailureStage = stage
        lastFailureCode = code
        lastFailureAt = now
    }

    @Synchronized fun reset() {
        counters.keys.forEach { counters[it] = Counter() }
        lastFailureStage = null
        lastFailureCode = ""
        lastFailureAt = 0L
        lastSuccessAt = 0L
    }

    // Values are copied under the lock, so later updates do not change a returned Snapshot.
    @Synchronized fun snapshot() = Snapshot(
        Stage.entries.map { val c = counters[it] ?: Counter(); StageStats(it, c.attempts, c.successes, c.failures, c.lastAt) },
        lastFailureStage,
        lastFailureCode,
        lastFailureAt,
        lastSuccessAt,
    )

    companion object {
        fun stageCodes(): List<String> = Stage.entries.sortedBy { it.order }.map { it.code }
    }
}
