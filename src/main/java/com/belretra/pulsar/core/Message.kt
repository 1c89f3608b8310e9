/*
 * Holds one message record as an immutable value, where every field after createdMillis has a
 * default of zero, false, an empty string or null.
 */
package com.belretra.pulsar.core

/**
 * Equality, hashCode and copy use every constructor property, so two messages with the same id but
 * different flags are unequal, and copy(burned = true) returns a new instance.
 */
data class Message(
    val id: String,
    val roomId: String,
    val direction: Direction,
    val author: String,
    val text: String,
    val cipherTag: String,
    val createdMillis: Long,
    val burnSeconds: Int = 0,
    val expiresAtMillis: Long = 0L,
    val onionLayers: Int = 0,
    val jitterMillis: Long = 0L,
    val compactBytes: Int = 0,
    val burned: Boolean = false,
    val verified: Boolean = false,
    val signer: String = "",
    val guardianFlagged: Boolean = false,
    val guardianSummary: String = "",
    val codebookId: String = "",
    val codebookBytes: Int = 0,
    val attachment: Attachment? = null,
    val delivery: String = "",
    val wireHash: String = "",
    val unlockAtMillis: Long = 0L,
    val voiceNote: VoiceNote? = null,
    val ntn: Int = 0,
)
