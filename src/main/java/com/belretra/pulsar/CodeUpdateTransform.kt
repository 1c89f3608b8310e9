/*
 * Captures a code update's arguments so it can be applied later as a PulsarState-to-PulsarState
 * function.
 */
package com.belretra.pulsar

import com.belretra.pulsar.core.PulsarState
import com.belretra.pulsar.crypto.TacticalCode

internal class CodeUpdateTransform(
    private val code: TacticalCode,
    private val cutoff: Long,
    private val keepSession: Boolean,
    private val notify: Boolean,
) : (PulsarState) -> PulsarState {
    /**
     * Forwards the four captured values in constructor order, with the state supplied at call time
     * as the last argument.
     */
    override fun invoke(state: PulsarState) =
        PulsarViewModel.applyCodeUpdate(code, cutoff, keepSession, notify, state)
}
