package com.belretra.pulsar.hypermesh.multipath

import com.belretra.pulsar.hypermesh.packet.MeshTrafficClass
import com.belretra.pulsar.hypermesh.routing.EligibleLink
import com.belretra.pulsar.hypermesh.routing.LinkMedium
import com.belretra.pulsar.hypermesh.routing.PathAssessment

/**
 * 멀티패스 컨트롤러 — 클래스별 활성 경로를 품질 기반으로 전환한다.
 *
 * 이 컨트롤러는 "현재 활성 링크 1개"를 품질 점수로 고르는 게이트이며,
 * 트래픽 클래스를 섞지 않도록 클래스별로 상태를 분리한다.
 *
 * 전환 정책:
 *  - 히스테리시스: 후보 점수가 현재 점수보다 [hysteresis]를 초과해 높을 때만 전환
 *  - 전환 상한: 클래스당 60초 창에 [maxSwitchesPerMinute]회까지
 *  - 세션 재키: 경로가 바뀌어도 세션 재키는 강제하지 않는다 — 경로 생성번호만 올라간다
 *
 * 음성 정책:
 *  - 음성 프레임 타임아웃은 확장하지 않는다 — 늦으면 재전송 없이 폐기
 */
class MultiPathController(
    private val hysteresis: Double = DEFAULT_HYSTERESIS,
    private val maxSwitchesPerMinute: Int = DEFAULT_MAX_SWITCHES_PER_MINUTE,
) {
    companion object {
        const val DEFAULT_HYSTERESIS = 0.08
        const val DEFAULT_MAX_SWITCHES_PER_MINUTE = 20
    }

    /** 전환 결정 결과. */
    data class Decision(
        val traffic: MeshTrafficClass,
        val activeLinkId: String?,
        val activeMedium: LinkMedium?,
        /** 이번 결정으로 경로가 바뀌었는지. */
        val switched: Boolean,
        /** 대상별 경로 생성번호. */
        val routeGeneration: Long,
        /** 호출측이 넘긴 세션 생성번호 — 경로 전환이 재키를 의미하지 않음을 노출. */
        val sessionGeneration: Long,
        val rekeyRequired: Boolean,
        val reason: String,
    )

    /** 음성 프레임 수신 판정. */
    data class VoiceFrameDecision(val accepted: Boolean, val reason: String)

    /** 스냅샷용 경로 상태. */
    data class PathView(
        val activeLinkId: String?,
        val activeMedium: LinkMedium?,
        val switches: Int,
        val lastReason: String,
    )

    private data class TrafficPath(
        var activeLinkId: String? = null,
        var activeMedium: LinkMedium? = null,
        var switches: Int = 0,
        var windowStartMillis: Long = 0L,
        var lastSwitchMillis: Long = -1L,
        var lastReason: String = "",
        var lastVoiceSequence: Long? = null,
    )

    private val paths = HashMap<MeshTrafficClass, TrafficPath>()

    /**
     * Volatile so observedSessionGeneration can read it without the lock. -1 means decide has not
     * run since construction or reset.
     */
    @Volatile
    private var sessionGenerationSeen: Long = -1L

    /**
     * 클래스의 활성 경로를 평가하고 필요 시 전환한다.
     *
     * @param assessment 링크 평가 결과
     * @param sessionGeneration 현재 세션 생성번호(정보용 — 전환은 재키를 강제하지 않음)
     * @param destinationId 경로 생성번호를 대상 식별자 단위로 추적
     */
    @Synchronized
    internal fun decide(
        traffic: MeshTrafficClass,
        assessment: PathAssessment,
        sessionGeneration: Long,
        destinationId: String,
        generations: RouteGenerationManager,
        nowElapsedMillis: Long,
    ): Decision {
        sessionGenerationSeen = sessionGeneration
        val path = paths.getOrPut(traffic) { TrafficPath(windowStartMillis = nowElapsedMillis) }
        val selected = assessment.selected

        // 후보가 전혀 없으면 거부된 활성 경로만 해제하고 그 외에는 기존 경로 유지
        if (selected == null) {
            val activeId = path.activeLinkId
            // The active link is released only when the assessment lists it as rejected. If it is
            // merely unselected, it stays active.
            if (activeId != null && assessment.rejected[activeId] != null) {
                path.activeLinkId = null
                path.activeMedium = null
                path.lastReason = "경로 없음 · " + (assessment.rejected[activeId]?.label ?: "후보 아님")
            }
            return Decision(traffic, path.activeLinkId, path.activeMedium, false,
                generations.generationOf(destinationId), sessionGeneration, false,
                path.lastReason.ifBlank { assessment.summary() })
        }

        val current = path.activeLinkId
        if (current == null) {
            return switchTo(nowElapsedMillis, path, current, traffic, generations, destinationId,
                sessionGeneration, selected, "첫 경로 · ${selected.link.medium.label}")
        }

        val currentEligible = assessment.eligible.firstOrNull { it.link.linkId == current }
        if (currentEligible == null) {
            // 현재 링크가 후보에서 빠짐 → 강제 전환
            return switchTo(nowElapsedMillis, path, current, traffic, generations, destinationId,
                sessionGeneration, selected, "경로 상실 · ${selected.link.medium.label}")
        }

        val improvement = selected.score - currentEligible.score
        // Strictly greater. With hysteresis 0.08 and a current score of 0.70, a candidate at 0.75
        // keeps the link and one at 0.80 switches. The label shows (0.10 * 100).toInt() = 10
        // points, truncated.
        return if (improvement > hysteresis) {
            switchTo(nowElapsedMillis, path, current, traffic, generations, destinationId,
                sessionGeneration, selected,
                "품질 전환 · ${selected.link.medium.label} +${(improvement * 100).toInt()}점")
        } else {
            Decision(traffic, path.activeLinkId, path.activeMedium, false,
                generations.generationOf(destinationId), sessionGeneration, false,
                "유지 · ${currentEligible.link.medium.label}")
        }
    }

    private fun switchTo(
        nowElapsedMillis: Long,
        path: TrafficPath,
        current: String?,
        traffic: MeshTrafficClass,
        generations: RouteGenerationManager,
        destinationId: String,
        sessionGeneration: Long,
        selected: EligibleLink,
        reason: String,
    ): Decision {
        // 분당 전환 상한
        if (nowElapsedMillis - path.windowStartMillis >= 60_000L) {
            path.windowStartMillis = nowElapsedMillis
            path.switches = 0
        }
        // Only a replacement is capped: with no active link the first pick always installs. At the
        // cap the old link stays active even if it has left the eligible list.
        if (current != null && path.switches >= maxSwitchesPerMinute) {
            return Decision(traffic, path.activeLinkId, path.activeMedium, false,
                generations.generationOf(destinationId), sessionGeneration, false,
                "전환 상한 · 기존 경로 유지")
        }
        path.activeLinkId = selected.link.linkId
        path.activeMedium = selected.link.medium
        path.switches += 1
        path.lastSwitchMillis = nowElapsedMillis
        path.lastReason = reason
        // 경로 생성번호만 올린다 — 세션 재키는 요구하지 않는다
        val generation = generations.install(destinationId, nowElapsedMillis, reason)
        // switched is true only when an existing link was replaced. rekeyRequired is always false.
        return Decision(traffic, selected.link.linkId, selected.link.medium, current != null,
            generation, sessionGeneration, false, reason)
    }

    /**
     * 음성(PTT/VOICE) 프레임 수신 판정.
     * - 최신 순번 프레임만 통과
     * - 이미 본 순번 이하의 프레임은 폐기
     * - 기한이 지난 프레임은 재전송 없이 폐기
     * - 음성이 아닌 트래픽은 그대로 통과
     */
    @Synchronized
    fun admitVoiceFrame(
        traffic: MeshTrafficClass,
        frameSequence: Long,
        producedAtNanos: Long,
        nowNanos: Long,
        deadlineNanos: Long,
    ): VoiceFrameDecision {
        if (traffic != MeshTrafficClass.PTT && traffic != MeshTrafficClass.VOICE) {
            return VoiceFrameDecision(true, "음성 아님 · 그대로 전달")
        }
        // A path made here starts its switch window at 0, and decide's getOrPut keeps it. The
        // first later switch therefore usually resets the count.
        val path = paths.getOrPut(traffic) { TrafficPath() }
        // The deadline is checked before the sequence. A late frame never advances
        // lastVoiceSequence, so a later on-time frame with the same number still passes.
        if (nowNanos >= deadlineNanos) {
            path.lastReason = "지연 프레임 폐기"
            return VoiceFrameDecision(false, "지연 폐기 · 재전송 안 함")
        }
        val last = path.lastVoiceSequence
        // Duplicates and older numbers drop. Gaps are allowed, so skipped numbers are not waited
        // for.
        if (last != null && frameSequence <= last) {
            path.lastReason = "구 프레임 폐기"
            return VoiceFrameDecision(false, "이미 지난 프레임")
        }
        path.lastVoiceSequence = frameSequence
        return VoiceFrameDecision(true, "최신 프레임")
    }

    /** 링크 장애 통지 — 해당 링크를 쓰던 클래스의 활성 경로를 해제한다. */
    @Synchronized
    fun onLinkFailure(linkId: String, nowElapsedMillis: Long) {
        // The switch count and route generation are left unchanged. The next decide sees no active
        // link and installs a "첫 경로" pick without checking the cap.
        paths.values.forEach { path ->
            if (path.activeLinkId == linkId) {
                path.activeLinkId = null
                path.activeMedium = null
                path.lastReason = "링크 장애 · 재탐색"
            }
        }
    }

    @Synchronized
    fun snapshot(): Map<MeshTrafficClass, PathView> = paths.mapValues {
        PathView(it.value.activeLinkId, it.value.activeMedium, it.value.switches, it.value.lastReason)
    }

    fun observedSessionGeneration(): Long = sessionGenerationSeen

    @Synchronized
    fun reset() {
        paths.clear()
        sessionGenerationSeen = -1L
    }
}
