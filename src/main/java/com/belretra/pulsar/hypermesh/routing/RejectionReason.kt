/*
 * Defines a closed set of singleton reasons why a candidate or resource was rejected, each with a
 * fixed Korean display label; because the interface is sealed, a when over RejectionReason can be
 * exhaustive, so adding a reason forces such branches to handle it.
 */
package com.belretra.pulsar.hypermesh.routing

/**
 * 전송 후보 또는 자원이 채택에서 제외된 이유.
 */
sealed interface RejectionReason {

    /** UI 친화적 한국어 라벨. */
    val label: String

    /**
     * Being data objects, equality and toString go by the object's name, not its label text.
     */
    data object GhostPolicyDenied : RejectionReason { override val label = "정책상 차단" }
    data object NotConnected : RejectionReason { override val label = "연결 안 됨" }
    data object LowConfidence : RejectionReason { override val label = "신뢰도 부족" }
    data object UnmeasuredForRealtime : RejectionReason { override val label = "실시간 미측정" }
    data object StaleMeasurement : RejectionReason { override val label = "측정값 만료" }
    data object InvalidMetrics : RejectionReason { override val label = "측정값 이상" }
    data object UserConsentDenied : RejectionReason { override val label = "사용자 동의 없음" }
    data object PeerNotAuthenticated : RejectionReason { override val label = "상대 미인증" }
    data object E2eeSessionMissing : RejectionReason { override val label = "E2EE 세션 없음" }
    data object ReplayProtectionMissing : RejectionReason { override val label = "재생 방지 없음" }
    data object ProtocolRejected : RejectionReason { override val label = "프로토콜 불일치" }
    /**
     * The label is a constant string and carries no size or limit value.
     */
    data object PayloadTooLarge : RejectionReason { override val label = "패킷 크기 초과" }
}
