/*
 * Immutable acknowledgement record: success flag, round-trip millis, byte sizes, code id and
 * optional detail.
 */
package com.belretra.pulsar.core

data class FieldTestAck(
    val ok: Boolean,
    val rttMillis: Long,
    val packetBytes: Int,
    val audioFrameBytes: Int,
    val codeId: String,
    val detail: String = "",
)
