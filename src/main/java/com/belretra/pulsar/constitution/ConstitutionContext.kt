package com.belretra.pulsar.constitution

/**
 * Constitution 규칙 검증을 위한 입력 스냅샷.
 */
data class ConstitutionContext(
    val operation: String,
    val channel: ConstitutionChannel = ConstitutionChannel.MESSAGE,

    // Claim / Show Precedence
    val e2ee: Boolean = true,
    val payloadSealed: Boolean = true,
    val plaintextOnPath: Boolean = false,
    val highAssurance: Boolean = false,
    val peerVerified: Boolean = false,
    val peerKeyChanged: Boolean = false,
    val policyRankBefore: Int? = null,
    val policyRankAfter: Int? = null,
    val downgradeApprovedLocally: Boolean = false,

    // Transport / Session
    val mediaClaimedConnected: Boolean = false,
    val mediaSessionVerified: Boolean = false,
    val mediaCipherOk: Boolean = false,
    val mediaPathOk: Boolean = false,

    // Key / Epoch
    val keyEpoch: Long = 0L,
    val keyExpired: Boolean = false,
    val keyDestroyed: Boolean = false,

    // Cipher Visual Integrity
    val cryptoOk: Boolean = true,
    val integrityOk: Boolean = true,
    val wireInspected: Boolean = false,
    val codeInClear: Boolean = false,
)
