/*
 * Turns peer connection events, send outcomes, incoming frames and relay settings into routing,
 * ingress and relay decisions, and returns those decisions without sending anything itself. The
 * lifecycle methods keep a map of link records. On each routing or snapshot call, the records are
 * turned into MeshLink views that carry telemetry, security and consent data, scored by the
 * assessment engine, and passed to the multipath controller along with the route generations.
 * Incoming frames go through decode, expiry, dedupe and empty checks. The counters and last note
 * they update feed the snapshot and diagnostics. Most public methods lock on the controller, so
 * these steps run one at a time.
 */
package com.belretra.pulsar.hypermesh

import com.belretra.pulsar.hypermesh.multipath.MultiPathController
import com.belretra.pulsar.hypermesh.multipath.RouteGenerationManager
import com.belretra.pulsar.hypermesh.packet.MeshEnvelope
import com.belretra.pulsar.hypermesh.packet.MeshTrafficClass
import com.belretra.pulsar.hypermesh.packet.PacketDeduplicator
import com.belretra.pulsar.hypermesh.packet.PacketExpiryManager
import com.belretra.pulsar.hypermesh.relay.RelayConsent
import com.belretra.pulsar.hypermesh.relay.RelayConsentManager
import com.belretra.pulsar.hypermesh.relay.RelayResourcePolicy
import com.belretra.pulsar.hypermesh.routing.LinkConsent
import com.belretra.pulsar.hypermesh.routing.LinkMedium
import com.belretra.pulsar.hypermesh.routing.LinkMetrics
import com.belretra.pulsar.hypermesh.routing.LinkSecurity
import com.belretra.pulsar.hypermesh.routing.LinkState
import com.belretra.pulsar.hypermesh.routing.LinkTelemetryStore
import com.belretra.pulsar.hypermesh.routing.MeasurementSource
import com.belretra.pulsar.hypermesh.routing.MeshLink
import com.belretra.pulsar.hypermesh.routing.MeshPathAssessmentEngine
import com.belretra.pulsar.hypermesh.routing.PathAssessment
import com.belretra.pulsar.hypermesh.routing.RouteLoopGuard
import com.belretra.pulsar.hypermesh.routing.RouteScoringEngine

/**
 * 하이퍼메시 v7.1 단일 조정자.
 *
 * 피어 접속/해지, 송신 시도, 송신 확인, 수신 패킷, 정책 변경을 받아들이고, 경로 선택,
 * 다중경로 운용, 루프 방어, 패킷 위생, 리소스 판단, 동의 통제를 한곳에서 집행한다.
 * 결정을 돌려줄 뿐 전송은 하지 않는다.
 */
class HyperMeshController(
    private val scoring: RouteScoringEngine = RouteScoringEngine(),
    private val telemetry: LinkTelemetryStore = LinkTelemetryStore(),
    private val multipath: MultiPathController = MultiPathController(),
    private val generations: RouteGenerationManager = RouteGenerationManager(),
    private val loopGuard: RouteLoopGuard = RouteLoopGuard(),
    private val dedupe: PacketDeduplicator = PacketDeduplicator(),
    private val expiry: PacketExpiryManager = PacketExpiryManager(),
    private val resourcePolicy: RelayResourcePolicy = RelayResourcePolicy(),
    val consent: RelayConsentManager = RelayConsentManager(),
) {

    /**
     * The payload caps work out to 4,194,304 bytes for Nearby links and 262,144 bytes for the
     * relay link. INTERNET_LINK_ID is the map key used for the single relay record.
     */
    companion object {
        const val VERSION = "7.1"
        /** Nearby Connections 링크의 기본 페이로드 상한. */
        const val NEARBY_MAX_PAYLOAD = 4 * 1024 * 1024
        /** 인터넷 중계 링크의 페이로드 상한. */
        const val RELAY_MAX_PAYLOAD = 256 * 1024
        /** 링크 식별자 예약값: 인터넷 중계. */
        const val INTERNET_LINK_ID = "relay:internet"
    }

    /** 입구 처리 결과. */
    sealed interface Ingress {
        /**
         * hopLimit is already decremented here. An envelope that arrives with hopLimit 3 is
         * returned with 2.
         */
        data class Accepted(
            val payload: ByteArray,
            val trafficClass: MeshTrafficClass,
            /** 아직 중계할 수 있는 hop 잔량. */
            val hopLimit: Int,
        ) : Ingress
        data class Dropped(val reason: DropReason) : Ingress
    }

    /**
     * REJECTED covers any expiry verdict reason other than expiry and the two hop-limit reasons.
     */
    enum class DropReason { MALFORMED, EXPIRED, HOP_EXHAUSTED, DUPLICATE, EMPTY, REJECTED }

    /** 제3자 중계 허용 판단. */
    sealed interface RelayAdmission {
        /**
         * Derived from the subtype, so only Allowed reports true and every Denied reports false.
         */
        val allowed: Boolean
            get() = this is Allowed
        data object Allowed : RelayAdmission
        data class Denied(val reason: String) : RelayAdmission
    }

    // --- 상태 -----------------------------------------------------------------

    @Volatile private var ingressAccepted = 0
    @Volatile private var ingressDropped = 0
    @Volatile private var sentAttempts = 0
    @Volatile private var sentConfirmed = 0

    /**
     * Built on the same scoring engine that was passed to the constructor, so assessments here and
     * scoring elsewhere use one engine.
     */
    private val assessmentEngine = MeshPathAssessmentEngine(scoring = scoring)
    /**
     * Insertion order is kept, so links are assessed and listed in the order they first appeared.
     * Putting a record under an existing key replaces it but keeps its position.
     */
    private val links = LinkedHashMap<String, LinkRecord>()
    /**
     * Records why the last frame was accepted or dropped. An empty-payload drop does not change
     * it.
     */
    @Volatile private var lastIngressNote: String = ""

    // --- 링크 생애 -------------------------------------------------------------

    /** 피어 연결 수립. [maxPayloadBytes]로 그 링크의 프레임 상한이 정해진다. */
    @Synchronized
    fun onPeerConnected(
        linkId: String,
        peerName: String,
        medium: LinkMedium = LinkMedium.NEARBY_CONNECTIONS,
        maxPayloadBytes: Int = NEARBY_MAX_PAYLOAD,
    ) {
        // Reconnecting under an existing id carries over policy and the RTT and throughput
        // estimates. Authentication and session binding start over: the new connection may be
        // another peer until it proves the session again.
        val old = links[linkId]
        // A new id starts with policy allowed. An id whose policy was set to denied stays denied
        // after reconnecting. Medium and payload cap always come from this call.
        links[linkId] = LinkRecord(
            peerId = linkId,
            name = peerName,
            medium = medium,
            state = LinkState.CONNECTED,
            maxPayloadBytes = maxPayloadBytes,
            authenticated = false,
            e2eeBound = false,
            ghostPolicyAllowed = old?.ghostPolicyAllowed ?: true,
            estimatedRttMillis = old?.estimatedRttMillis,
            estimatedThroughputKbps = old?.estimatedThroughputKbps,
        )
    }

    /** 인증 완료 표시. */
    @Synchronized
    fun markAuthenticated(linkId: String) {
        // Also puts the record back to CONNECTED, even if it was disconnected. Unknown ids are
        // ignored.
        links[linkId]?.let { it.authenticated = true; it.state = LinkState.CONNECTED }
    }

    /** E2EE 세션이 실제 수립되었음을 알린다. true면 최초 개봉이었다. */
    @Synchronized
    fun markSessionBound(linkId: String): Boolean {
        // An unknown link returns false and creates nothing.
        val lk = links[linkId] ?: return false
        // True only on the change from unbound to bound. Calling twice returns true, then false.
        // After onPeerConnected resets the binding, the next call returns true again.
        val first = !lk.e2eeBound
        lk.e2eeBound = true
        return first
    }

    /** 링크 정책 허용/거부. */
    @Synchronized
    fun setPolicyAllowed(linkId: String, allowed: Boolean) {
        // Has no effect on an id that has not connected yet. Such a link later starts with the
        // default of allowed.
        links[linkId]?.let { it.ghostPolicyAllowed = allowed }
    }

    @Synchronized
    fun onPeerDisconnected(linkId: String) {
        // The record stays in the map as DISCONNECTED. It still appears in link lists and keeps
        // its RTT and throughput estimates for a later reconnect, while its telemetry history is
        // dropped.
        links[linkId]?.state = LinkState.DISCONNECTED
        telemetry.forget(linkId)
        multipath.onLinkFailure(linkId, 0L)
    }

    /** 인터넷 중계 상태 반영. [estimatedRttMillis]가 없으면 이전 추정치를 유지한다. */
    @Synchronized
    fun setInternetRelay(online: Boolean, estimatedRttMillis: Long? = null) {
        // The relay record lives under INTERNET_LINK_ID, but its peerId is the separate value
        // "relay".
        val id = INTERNET_LINK_ID
        if (!online) {
            // Going offline only marks the record disconnected, so its estimates survive until it
            // comes back online.
            links[id]?.state = LinkState.DISCONNECTED
            return
        }
        val old = links[id]
        // Coming online always replaces the record and marks it authenticated, session-bound and
        // policy-allowed. An RTT of null keeps the earlier estimate: with 80 stored and null
        // passed, 80 remains.
        links[id] = LinkRecord(
            peerId = "relay",
            name = "인터넷 릴레이",
            medium = LinkMedium.INTERNET_P2P,
            state = LinkState.CONNECTED,
            maxPayloadBytes = RELAY_MAX_PAYLOAD,
            authenticated = true,
            e2eeBound = true,
            ghostPolicyAllowed = true,
            estimatedRttMillis = estimatedRttMillis ?: old?.estimatedRttMillis,
            estimatedThroughputKbps = old?.estimatedThroughputKbps,
        )
    }

    // --- 관측 사건 -------------------------------------------------------------

    /** 송신 시도. */
    @Synchronized
    fun onSendAttempt(linkId: String, nowElapsedMillis: Long) {
        // Sends on unknown links are neither counted nor recorded in telemetry.
        if (!links.containsKey(linkId)) return
        sentAttempts++
        telemetry.recordAttempt(linkId, nowElapsedMillis)
    }

    /** 송신 확인: 왕복 시간과 바이트 수를 기록한다. */
    @Synchronized
    fun onSendConfirmed(linkId: String, rttMillis: Long, bytes: Long, nowElapsedMillis: Long) {
        // As with attempts, confirmations for unknown links are ignored, so sentConfirmed counts
        // only known links.
        if (!links.containsKey(linkId)) return
        sentConfirmed++
        telemetry.recordConfirmation(linkId, rttMillis, nowElapsedMillis, bytes)
    }

    // --- 입구 -----------------------------------------------------------------

    /**
     * 수신 프레임 처리. 디코딩 → 수명 → 중복 → 빈 페이로드 순으로 거른다.
     * 암복호는 여기서 하지 않는다.
     */
    @Synchronized
    fun onEnvelope(bytes: ByteArray, nowEpochSeconds: Long, nowElapsedMillis: Long): Ingress {
        // Decoding produces either an envelope or an error. Only the error text is kept, in the
        // ingress note.
        val decoded = MeshEnvelope.decode(bytes)
        val env = decoded.envelope
        if (env == null) {
            ingressDropped++
            lastIngressNote = "형식 오류 ${decoded.error}"
            return Ingress.Dropped(DropReason.MALFORMED)
        }
        // Expiry is checked before dedupe, so expired or hop-exhausted packets never add an entry
        // to the dedupe set.
        when (val v = expiry.check(env, nowEpochSeconds)) {
            is PacketExpiryManager.Verdict.Rejected -> {
                ingressDropped++
                lastIngressNote = "만료/홉 ${v.reason}"
                return Ingress.Dropped(
                    when (v.reason) {
                        PacketExpiryManager.Reason.EXPIRED -> DropReason.EXPIRED
                        // Both an exhausted hop limit and an out-of-range one are reported to
                        // callers as HOP_EXHAUSTED.
                        PacketExpiryManager.Reason.HOP_LIMIT_EXHAUSTED,
                        PacketExpiryManager.Reason.HOP_LIMIT_OUT_OF_RANGE -> DropReason.HOP_EXHAUSTED
                        else -> DropReason.REJECTED
                    },
                )
            }
            PacketExpiryManager.Verdict.Accepted -> Unit
        }
        // seenOrAdd records the id on first sight, so the first copy passes and later copies are
        // dropped. This check runs before the empty check, so an empty packet still records its
        // id.
        if (dedupe.seenOrAdd(env.packetId, nowElapsedMillis)) {
            ingressDropped++
            lastIngressNote = "중복 패킷"
            return Ingress.Dropped(DropReason.DUPLICATE)
        }
        if (env.payload.isEmpty()) {
            ingressDropped++
            return Ingress.Dropped(DropReason.EMPTY)
        }
        ingressAccepted++
        lastIngressNote = "수락 · ${env.trafficClass}"
        // The payload array is handed over as is, with no copy made here.
        return Ingress.Accepted(env.payload, env.trafficClass, env.hopLimit - 1)
    }

    // --- 경로 평가 ---------------------------------------------------------------

    /** 현재 링크 표면을 평가한다. 표시와 라우팅이 같은 값을 본다. */
    @Synchronized
    internal fun assess(traffic: MeshTrafficClass, payloadBytes: Int, nowElapsedMillis: Long): PathAssessment =
        assessmentEngine.assess(meshLinks(nowElapsedMillis), traffic, payloadBytes, nowElapsedMillis)

    /** 현재 상태에서의 라우팅 결정. */
    @Synchronized
    fun route(
        traffic: MeshTrafficClass,
        payloadBytes: Int,
        destinationId: String,
        sessionGeneration: Long,
        nowElapsedMillis: Long,
    ): MultiPathController.Decision {
        // Routing and snapshot both go through assess, so the path shown on screen and the path
        // used for routing come from the same link views.
        val assessment = assess(traffic, payloadBytes, nowElapsedMillis)
        return multipath.decide(
            traffic, assessment, sessionGeneration, destinationId, generations, nowElapsedMillis,
        )
    }

    /** 목적지의 경로 세대. */
    fun generationOf(destinationId: String): Long = generations.generationOf(destinationId)

    // --- 제3자 중계 --------------------------------------------------------------

    /**
     * 제3자 트래픽을 중계해도 되는지 판단한다. 동의 → 자원 정책 순서로 본다.
     */
    fun admitThirdPartyRelay(
        bytes: Int,
        usedBytesThisMinute: Long,
        resource: RelayResourcePolicy.ResourceDecision,
    ): RelayAdmission {
        // Consent is checked first. A denial there returns its label before the resource decision
        // is looked at at all.
        when (val c = consent.admitThirdPartyRelay(bytes)) {
            is RelayConsentManager.Admission.Denied ->
                return RelayAdmission.Denied(c.reason.label)
            is RelayConsentManager.Admission.Allowed -> Unit
        }
        if (!resource.allowThirdPartyRelay) {
            // If the resource decision gives a blank note, the fixed label "자원 정책" is used as the
            // reason.
            return RelayAdmission.Denied(resource.noteLine().ifBlank { "자원 정책" })
        }
        // The per-minute budget is checked last. usedBytesThisMinute is supplied by the caller and
        // is not tracked by this controller.
        if (!resourcePolicy.admitRelayBytes(resource, bytes, usedBytesThisMinute)) {
            return RelayAdmission.Denied("분당 중계 한도 초과")
        }
        return RelayAdmission.Allowed
    }

    /**
     * These calls pass straight to the consent manager. Routing sees the new values on the next
     * call, because meshLinks reads a fresh consent snapshot each time.
     */
    fun setThirdPartyRelayAllowed(enabled: Boolean): RelayConsent = consent.setThirdPartyRelayAllowed(enabled)
    fun setThirdPartyCustodyAllowed(enabled: Boolean): RelayConsent = consent.setThirdPartyCustodyAllowed(enabled)
    fun revokeThirdParty(): RelayConsent = consent.revokeThirdParty()

    // --- 화면 조립 ----------------------------------------------------------------

    /**
     * 현재 상태를 표시용으로 조립한다. 메시지 클래스와 음성 클래스의 선택 경로를 따로 보여준다.
     */
    @Synchronized
    fun snapshot(
        resource: RelayResourcePolicy.ResourceSnapshot,
        nowElapsedMillis: Long,
        destinationId: String = "",
        sessionGeneration: Long = 0L,
    ): HyperMeshState {
        // The resource decision is used only to build resourceLine. Third-party relay admission
        // uses the decision the caller passes in.
        val resourceDecision = resourcePolicy.evaluate(resource)
        // Fixed probe sizes of 512 bytes for messages and 160 bytes for push-to-talk stand in for
        // typical payloads of each class.
        val messageAssessment = assess(MeshTrafficClass.MESSAGE, 512, nowElapsedMillis)
        val voiceAssessment = assess(MeshTrafficClass.PTT, 160, nowElapsedMillis)
        val messageDecision = multipath.decide(
            MeshTrafficClass.MESSAGE, messageAssessment, sessionGeneration, destinationId,
            generations, nowElapsedMillis,
        )
        val voiceDecision = multipath.decide(
            MeshTrafficClass.PTT, voiceAssessment, sessionGeneration, destinationId,
            generations, nowElapsedMillis,
        )
        val states = listOfLinks(nowElapsedMillis)
        val measured = states.count { it.measured }
        // The display row is found by matching the decision's active link id. If no link matches,
        // the medium shows "없음" and the RTT shows null.
        val selectedLink = states.firstOrNull { it.id == messageDecision.activeLinkId }
        val voiceLink = states.firstOrNull { it.id == voiceDecision.activeLinkId }
        val stats = loopGuard.stats()
        // With the default empty destination, the generation shown is whatever the manager returns
        // for "".
        val generation = generations.generationOf(destinationId)

        // Scores and confidences are scaled to percent and truncated: a score of 0.737 shows as
        // 73. With no selected path, both show 0.
        return HyperMeshState(
            version = VERSION,
            linkCount = states.size,
            measuredCount = measured,
            activeMedium = selectedLink?.medium ?: "없음",
            activeTraffic = "메시지",
            activeScore = (messageAssessment.selected?.score ?: 0.0).times(100).toInt(),
            activeRttMillis = selectedLink?.rttMillis,
            activeSource = selectedLink?.source ?: "측정 없음",
            mediaMedium = voiceLink?.medium ?: "없음",
            mediaRttMillis = voiceLink?.rttMillis,
            generation = generation,
            confidence = (100.0 * (messageAssessment.selected?.confidence ?: 0.0)).toInt(),
            pathLine = messageAssessment.summary(),
            mediaLine = voiceAssessment.selected?.let {
                "음성 ${it.link.medium.label}${it.link.metrics?.rttP95Millis?.let { r -> " · ${r}ms" } ?: ""}"
            } ?: "음성 실측 경로 없음",
            sessionLine = "경로 세대 $generation · 세션 세대 $sessionGeneration 유지",
            relayLine = consent.summary(),
            resourceLine = resourcePolicy.summary(resourceDecision) +
                resourceDecision.notes.firstOrNull()?.let { " · $it" }.orEmpty(),
            guardLine = "루프 ${stats.loopRejections} · 폭주 ${stats.floodRejections} · 위조 ${stats.forgeryRejections} · 중복 ${dedupe.droppedCount()}",
            thirdPartyRelay = consent.snapshot().mayRelayThirdPartyTraffic,
            thirdPartyCustody = consent.snapshot().mayStoreThirdPartyCiphertext,
            ingressAccepted = ingressAccepted,
            ingressDropped = ingressDropped,
            lastIngressNote = lastIngressNote,
            sendAttempts = sentAttempts,
            sendConfirmed = sentConfirmed,
            links = states,
        )
    }

    /** 한 줄 요약. */
    @Synchronized
    fun diagnostics(): String {
        // This is the one summary that takes no time parameter. The measured count below uses
        // nowHint, a millisecond clock read from System.nanoTime.
        val stats = loopGuard.stats()
        val gen = generations.stats()
        val consentSnap = consent.snapshot()
        return buildString {
            append("HYPER-MESH v$VERSION")
            append(" · 링크 ${links.values.count { it.state == LinkState.CONNECTED }}")
            // Counts every record, including disconnected ones, whose telemetry reports MEASURED
            // at that clock.
            append(" · 실측 ${links.keys.count { telemetry.metrics(it, nowHint()).source == MeasurementSource.MEASURED }}")
            append(" · 세대 ${gen.installs} · 루프 ${stats.loopRejections} · 폭주 ${stats.floodRejections}")
            append(" · 위조 ${stats.forgeryRejections} · 중복 ${dedupe.droppedCount()}")
            append(" · 중계 ${if (consentSnap.mayRelayThirdPartyTraffic) "허용" else "거부"}")
            append(" · 보관 ${if (consentSnap.mayStoreThirdPartyCiphertext) "허용" else "거부"}")
            // Shows accepted frames over all frames seen. For example, 7 accepted and 3 dropped
            // print as 7/10.
            append(" · 수신 $ingressAccepted/${ingressAccepted + ingressDropped}")
        }
    }

    @Synchronized
    fun reset() {
        // Clears links, telemetry, multipath, generations, loop guard, dedupe and counters.
        // Consent settings, the expiry manager and the resource policy are not cleared.
        links.clear()
        telemetry.clear()
        multipath.reset()
        generations.clear()
        loopGuard.reset()
        dedupe.clear()
        ingressAccepted = 0
        ingressDropped = 0
        sentAttempts = 0
        sentConfirmed = 0
        lastIngressNote = ""
    }

    // --- 내부 ------------------------------------------------------------------

    private fun nowHint(): Long = System.nanoTime() / 1_000_000L

    /**
     * One consent snapshot is shared by every link in a pass. Own traffic, replay protection and
     * protocol version are set to true for every link.
     */
    private fun meshLinks(nowElapsedMillis: Long): List<MeshLink> {
        val consentSnap = consent.snapshot()
        return links.map { (id, l) ->
            MeshLink(
                linkId = id,
                peerId = l.peerId,
                medium = l.medium,
                state = l.state,
                maxPayloadBytes = l.maxPayloadBytes,
                metrics = if (l.state == LinkState.CONNECTED) {
                    telemetry.metrics(id, nowElapsedMillis, l.estimatedRttMillis, l.estimatedThroughputKbps)
                } else {
                    // Disconnected links get unknown metrics stamped with the current time instead
                    // of telemetry, so stored estimates do not affect scoring for them.
                    LinkMetrics.UNKNOWN.copy(measuredAtElapsedMillis = nowElapsedMillis)
                },
                security = LinkSecurity(
                    peerAuthenticated = l.authenticated,
                    e2eeSessionBound = l.e2eeBound,
                    replayProtectionActive = true,
                    ghostPolicyAllowed = l.ghostPolicyAllowed,
                    protocolVersionAccepted = true,
                ),
                consent = LinkConsent(
                    mayUseForOwnTraffic = true,
                    mayRelayThirdPartyTraffic = consentSnap.mayRelayThirdPartyTraffic,
                    mayStoreThirdPartyCiphertext = consentSnap.mayStoreThirdPartyCiphertext,
                    consentRevision = consentSnap.consentRevision,
                ),
            )
        }
    }

    /**
     * Uses the same metrics rule as meshLinks, but the unknown value for disconnected links is not
     * re-stamped. Loss is truncated to percent, so 0.125 shows as 12.
     */
    private fun listOfLinks(nowElapsedMillis: Long): List<HyperMeshLinkState> =
        links.map { (id, l) ->
            val m = if (l.state == LinkState.CONNECTED)
                telemetry.metrics(id, nowElapsedMillis, l.estimatedRttMillis, l.estimatedThroughputKbps)
            else LinkMetrics.UNKNOWN
            HyperMeshLinkState(
                id = id,
                name = l.name,
                medium = l.medium.label,
                connected = l.state == LinkState.CONNECTED,
                authenticated = l.authenticated,
                rttMillis = m.rttP95Millis,
                lossPercent = m.lossRatio?.let { (it * 100).toInt() },
                confidence = (m.confidence * 100).toInt(),
                source = when (m.source) {
                    // MEASURED is the only source counted as measured. Estimates from stored RTT
                    // or throughput show as "추정".
                    MeasurementSource.MEASURED -> "실측"
                    MeasurementSource.ESTIMATED -> "추정"
                    MeasurementSource.UNKNOWN -> "없음"
                },
                measured = m.source == MeasurementSource.MEASURED,
            )
        }

    /**
     * Records are changed in place by the mark and policy setters. Connect calls and the relay
     * going online replace the record instead.
     */
    private data class LinkRecord(
        var peerId: String,
        var name: String,
        var medium: LinkMedium,
        var state: LinkState,
        var maxPayloadBytes: Int,
        var authenticated: Boolean = false,
        var e2eeBound: Boolean = false,
        var ghostPolicyAllowed: Boolean = true,
        var estimatedRttMillis: Long? = null,
        var estimatedThroughputKbps: Long? = null,
    )
}
