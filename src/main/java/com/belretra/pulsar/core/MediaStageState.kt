/*
 * Immutable record of one ordered stage's attempt, success and failure counts, plus its state
 * text.
 */
package com.belretra.pulsar.core

data class MediaStageState(
    val order: Int,
    val code: String,
    val label: String,
    val attempts: Long,
    val successes: Long,
    val failures: Long,
    val state: String
) {
    /**
     * Exact string match, so any other state text reads as not ok.
     */
    val ok: Boolean get() = state == "통과"
}
