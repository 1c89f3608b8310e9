/*
 * Session record with display helpers: a placeholder for an empty identity and an id cut to at
 * most 8 characters.
 */
package com.belretra.pulsar.identity

data class SessionContext(
    val verifiedIdentity: String,
    val sessionId: String,
    val policyHash: String,
    val keyEpoch: Long,
    val createdAtMillis: Long = 0L
) {
    val identityLabel: String
        get() = verifiedIdentity.ifEmpty { "미확인" }
    val sessionShort: String
        get() = if (sessionId.length <= 8) sessionId else sessionId.take(8)
}
