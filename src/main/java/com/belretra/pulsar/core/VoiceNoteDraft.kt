/*
 * Immutable snapshot of a recording in progress; its elapsed label comes from VoiceNoteGesture and
 * is truncated to whole seconds.
 */
package com.belretra.pulsar.core

/** Live state of a voice note being recorded. */
data class VoiceNoteDraft(
    val recording: Boolean = false,
    val elapsedMillis: Int = 0,
    val level: Float = 0f,
    val mask: VoiceMask = VoiceMask.OFF,
    val cancelArmed: Boolean = false,
    val hint: String = "",
) {
    val elapsedLabel: String get() = VoiceNoteGesture.elapsedLabel(elapsedMillis)
    val maskTitle: String get() = mask.title
}
