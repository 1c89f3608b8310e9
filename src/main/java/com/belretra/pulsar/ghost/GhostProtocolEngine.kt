package com.belretra.pulsar.ghost

/**
 * 유령 프로토콜 엔진.
 *
 * 정책([GhostPolicy])과 피어 신원으로부터 전송 계획, 경로 허용 여부, 알림 표기를
 * 순수 함수로 판정합니다.
 *
 * 판정 순서:
 * 1) 모든 전송 계획의 e2ee 는 기본값 true.
 * 2) 정책이 상호 신원 확인을 요구하면 키 변경 또는 미확인 상대에게는 전송하지 않는다.
 * 3) 트랜스포트 축: 인터넷 금지면 relay 경로는 허용되지 않으며,
 *    DIRECT/OFFLINE_QUEUE 는 근거리 연결이 있으면 쓰고 없으면 큐.
 */
object GhostProtocolEngine {

    /** E2EE 는 항상 켜져 있습니다. */
    const val E2EE_ALWAYS_ON = true

    enum class Verdict {
        ALLOWED,
        QUEUED_OFFLINE,
        RELAY_BLOCKED,
        IDENTITY_UNVERIFIED,
        IDENTITY_CHANGED,
        DOWNGRADE_BLOCKED,
    }

    enum class Path(val label: String) {
        LOCAL("근거리 직통"),
        RELAY("인터넷 릴레이"),
    }

    /** 상대 신원 확정 상태. 기본은 미확정. */
    data class PeerIdentity(val verified: Boolean = false, val changed: Boolean = false, val fingerprint: String = "")

    /** 판정된 전송 계획. */
    data class SendPlan(
        val verdict: Verdict,
        val paths: Set<Path> = emptySet(),
        val queued: Boolean = false,
        val burnSeconds: Int = 0,
        val padBlock: Int = 0,
        val jitterFloorMillis: Long = 0,
        val reason: String = "",
        val e2ee: Boolean = true,
    ) {
        val allowed: Boolean get() = verdict == Verdict.ALLOWED
        val usesInternet: Boolean get() = Path.RELAY in paths

        /** UI 상태 라벨. */
        val statusLabel: String
            get() = when (verdict) {
                // A plan with both LOCAL and RELAY is labelled as a relay send, because
                // usesInternet only looks for RELAY.
                Verdict.ALLOWED -> if (usesInternet) "인터넷 릴레이 전송" else "근거리 직통 전송"
                Verdict.QUEUED_OFFLINE -> "오프라인 대기 · 상대가 범위에 들어오면 전송"
                Verdict.RELAY_BLOCKED -> "인터넷 차단됨 · 근거리 직통만"
                Verdict.IDENTITY_UNVERIFIED -> "전송 잠김 · 상대 지문 확인 필요"
                Verdict.IDENTITY_CHANGED -> "전송 잠김 · 상대 키 변경 감지"
                Verdict.DOWNGRADE_BLOCKED -> "다운그레이드 차단"
            }
    }

    /**
     * 발신 판정. 정책 + 피어 신원 + 송신자가 지정한
     * 개별 폭파시간(0 이면 정책 기본값 사용)을 받아 [SendPlan]을 돌려준다.
     *
     * @param localLinked 근거리 경로가 현재 연결되었는지 — 호출부가 주입.
     */
    fun plan(
        policy: GhostPolicy,
        localLinked: Boolean,
        identity: PeerIdentity = PeerIdentity(),
        requestedBurnSeconds: Int = 0,
    ): SendPlan {
        val burn = effectiveBurnSeconds(policy, requestedBurnSeconds)
        val pad = policy.padBlock
        val jitter = policy.jitterFloorMillis

        // 정책이 요구하면 상호 신원 확정 전에는 전송하지 않는다.
        if (policy.requireMutualIdentityVerification) {
            // A changed key is checked before the verified flag, so a peer marked verified whose
            // key then changed still gets IDENTITY_CHANGED rather than passing.
            if (identity.changed) {
                // Identity-locked plans carry no paths and are not queued, but still report the
                // burn, pad and jitter values the send would have used.
                return SendPlan(Verdict.IDENTITY_CHANGED, queued = false, burnSeconds = burn,
                    padBlock = pad, jitterFloorMillis = jitter,
                    reason = "상대 공개키가 바뀌었습니다 · 지문을 다시 확인하기 전에는 전송하지 않습니다")
            }
            if (!identity.verified) {
                return SendPlan(Verdict.IDENTITY_UNVERIFIED, queued = false, burnSeconds = burn,
                    padBlock = pad, jitterFloorMillis = jitter,
                    reason = "상대 지문을 아직 확인하지 않았습니다 · High Assurance 는 상호 확인 후에만 전송합니다")
            }
        }

        // RELAY inclusion depends only on the transport mode; internetAllowed is not read in this
        // method.
        return when (policy.transport) {
            TransportMode.AUTO ->
                if (localLinked) SendPlan(Verdict.ALLOWED, paths = setOf(Path.LOCAL, Path.RELAY),
                    burnSeconds = burn, padBlock = pad, jitterFloorMillis = jitter,
                    reason = "근거리 직통 + 인터넷 릴레이 동시 전송")
                else SendPlan(Verdict.ALLOWED, paths = setOf(Path.RELAY),
                    burnSeconds = burn, padBlock = pad, jitterFloorMillis = jitter,
                    reason = "상대 미연결 · 인터넷 릴레이로 전송")

            TransportMode.INTERNET -> {
                // This yields the same path sets as AUTO: RELAY always, plus LOCAL when linked.
                val paths = buildSet { if (localLinked) add(Path.LOCAL); add(Path.RELAY) }
                SendPlan(Verdict.ALLOWED, paths = paths, burnSeconds = burn,
                    padBlock = pad, jitterFloorMillis = jitter,
                    reason = "인터넷 우선 · 암호문만 릴레이로 나갑니다")
            }

            // Without a local link these modes queue on LOCAL only and report QUEUED_OFFLINE.
            // RELAY is never added here, whatever the link state.
            TransportMode.DIRECT, TransportMode.OFFLINE_QUEUE ->
                if (localLinked) SendPlan(Verdict.ALLOWED, paths = setOf(Path.LOCAL),
                    burnSeconds = burn, padBlock = pad, jitterFloorMillis = jitter,
                    reason = "${policy.transport.title} · 근거리 직통으로만 전송")
                else SendPlan(
                    Verdict.QUEUED_OFFLINE, paths = setOf(Path.LOCAL), queued = true,
                    burnSeconds = burn, padBlock = pad, jitterFloorMillis = jitter,
                    reason = "${policy.transport.title} · 근거리 상대 대기 중 · 인터넷으로는 보내지 않습니다")
        }
    }

    /** 이 정책이 해당 경로의 송신/수신을 허용하느냐. */
    fun allows(policy: GhostPolicy, path: Path): Boolean = when (path) {
        // The local path is open under every policy; only relay is gated.
        Path.LOCAL -> true
        Path.RELAY -> policy.internetAllowed
    }

    /** 인바운드는 해당 경로가 정책상 열려 있을 때만 받아들인다. */
    fun acceptInbound(policy: GhostPolicy, path: Path): Boolean = allows(policy, path)

    /** relay 구독을 열어야 하느냐 — 인터넷 금지면 열지 않는다. */
    fun shouldSubscribe(policy: GhostPolicy): Boolean = policy.internetAllowed

    /** relay 로 발행해도 되느냐. */
    fun shouldPublish(policy: GhostPolicy): Boolean = policy.internetAllowed

    /** 종료 시 흔적 소거 여부. */
    fun shouldWipeOnExit(policy: GhostPolicy): Boolean = policy.wipesOnExit

    /** 화면 캡처 제한 적용 여부. */
    fun forcesScreenSecure(policy: GhostPolicy): Boolean = policy.restrictScreenCapture

    /** 알림 본문을 일반화해야 하느냐. */
    fun hidesNotificationContent(policy: GhostPolicy): Boolean = policy.hideNotificationContent

    /**
     * 보호 모드별 알림 표기. 정책이 알림 내용 숨김이면 발신자와 본문을 모두
     * 일반화하고, 아니면 발신자만 표시한다.
     */
    data class NotificationProfile(
        val title: String,
        val body: String,
        val hideAuthor: Boolean,
        val hideContent: Boolean,
    )

    /** [author] = 표시용 발신자 라벨. 비어 있으면 "상대"로 표시된다. */
    fun notificationFor(policy: GhostPolicy, author: String): NotificationProfile =
        if (policy.hideNotificationContent) {
            NotificationProfile(
                title = "새 암호화 메시지가 도착했습니다",
                body = "내용과 발신자는 앱에서만 열립니다",
                hideAuthor = true,
                hideContent = true,
            )
        } else {
            // Content stays hidden in both branches; only the author line differs. A blank or
            // whitespace-only author shows as "상대".
            NotificationProfile(
                title = "새 암호화 메시지가 도착했습니다",
                body = "${author.ifBlank { "상대" }} · 내용은 앱에서만 열립니다",
                hideAuthor = false,
                hideContent = true,
            )
        }

    /**
     * 개별 폭파시간 결정 규칙: 송신자의 지정 값이 있으면 그 값, 없으면 정책 기본값,
     * 둘 다 없으면 0.
     */
    fun effectiveBurnSeconds(policy: GhostPolicy, requested: Int): Int =
        when {
            // Negative requests fall through like zero. For example, requested 0 with default 30
            // gives 30, and requested -5 with default 0 gives 0.
            requested > 0 -> requested
            policy.defaultBurnSeconds > 0 -> policy.defaultBurnSeconds
            else -> 0
        }
}
