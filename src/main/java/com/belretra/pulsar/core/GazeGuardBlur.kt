/*
 * Decides how strongly to blur the screen from per-frame readings of face count and gaze-away.
 * onReading counts every frame; when the guard is enabled it blurs 100 at once for two or more
 * faces, or 70 once gaze-away has lasted AWAY_GRACE_MILLIS, and otherwise drops to 0.
 * awaySinceMillis marks the start of the current gaze-away run; toggle and clear reset it. manual
 * and onSustainedGazeAway go through the same apply step, and status returns a snapshot of the
 * shared fields.
 */
package com.belretra.pulsar.core

/**
 * The injected clock supplies onReading's default time and the backdated start in
 * onSustainedGazeAway.
 */
class GazeGuardBlur(
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    enum class Reason(val label: String) {
        NONE("정상"),
        GAZE_AWAY("시선 이탈"),
        SECOND_FACE("타인 감지"),
        BOTH("시선 이탈 + 타인"),
        MANUAL("수동 블러"),
    }

    data class Status(
        val enabled: Boolean,
        val blurPercent: Int,
        val reason: Reason,
        val frames: Int,
        val triggers: Int,
        val lastEvent: String,
    )

    var enabled = false
        private set
    var blurPercent = 0
        private set
    var reason = Reason.NONE
        private set
    var frames = 0
        private set
    var triggers = 0
        private set
    var lastEvent = "대기 · 전면 카메라 판정 없음"
        private set

    // Zero means no gaze-away run is in progress.
    private var awaySinceMillis = 0L

    fun toggle(): Boolean {
        enabled = !enabled
        if (!enabled) {
            blurPercent = 0
            reason = Reason.NONE
            awaySinceMillis = 0L
            lastEvent = "자동 블러 OFF"
        } else {
            lastEvent = "자동 블러 ON · 타인 감지 즉시 / 시선 이탈 유예 후"
        }
        return enabled
    }

    /**
     * A second face blurs at once; gaze-away blurs only after it has lasted [AWAY_GRACE_MILLIS].
     */
    fun onReading(faces: Int, gazeAway: Boolean, nowMillis: Long = clock()): Status {
        // Frames are counted even while disabled, before the early return.
        frames += 1
        if (!enabled) return status()

        val secondFace = faces >= 2
        if (gazeAway) {
            // Only the first away frame sets the start. For example, away at 1000 and again at
            // 2200 gives 1200, which reaches the grace.
            if (awaySinceMillis == 0L) awaySinceMillis = nowMillis
        } else {
            awaySinceMillis = 0L
        }
        val sustainedAway = gazeAway && nowMillis - awaySinceMillis >= AWAY_GRACE_MILLIS

        when {
            secondFace && gazeAway -> apply(100, Reason.BOTH, "타인 + 시선 이탈 · 즉시 블러")
            secondFace -> apply(100, Reason.SECOND_FACE, "얼굴 ${faces}개 감지 · 즉시 블러")
            sustainedAway -> apply(70, Reason.GAZE_AWAY, "시선 이탈 1초 지속 · 블러")
            else -> apply(0, Reason.NONE, "")
        }
        return status()
    }

    fun manual(percent: Int = 100): Status {
        val pct = percent.coerceIn(0, 100)
        apply(pct, if (pct > 0) Reason.MANUAL else Reason.NONE, "수동 제어")
        return status()
    }

    /** Simulates sustained gaze-away with a single face. Enables the guard if needed. */
    fun onSustainedGazeAway(): Status {
        if (!enabled) toggle()
        // Backdating the start by the full grace makes the next reading sustained. For example,
        // clock 5000 gives a start of 3800, so the difference is at least 1200.
        awaySinceMillis = clock() - AWAY_GRACE_MILLIS
        return onReading(faces = 1, gazeAway = true)
    }

    fun clear(): Status {
        blurPercent = 0
        reason = Reason.NONE
        awaySinceMillis = 0L
        lastEvent = "블러 해제"
        return status()
    }

    private fun apply(percent: Int, next: Reason, note: String) {
        // Only a rise from 0 to a positive blur counts as a trigger. A move from 70 to 100 does
        // not count.
        if (percent > 0 && blurPercent == 0) triggers += 1
        blurPercent = percent
        reason = next
        if (note.isNotEmpty()) lastEvent = note
    }

    fun status() = Status(enabled, blurPercent, reason, frames, triggers, lastEvent)

    companion object {
        const val AWAY_GRACE_MILLIS = 1_200L
    }
}
