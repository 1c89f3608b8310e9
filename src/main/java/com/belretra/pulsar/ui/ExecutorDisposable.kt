/*
 * Ties an executor's lifetime to a Compose disposable effect; disposing calls shutdown, which
 * stops new tasks but does not wait.
 */
package com.belretra.pulsar.ui

import androidx.compose.runtime.DisposableEffectResult

import java.util.concurrent.ExecutorService

/** Disposable wrapper around [ExecutorService] for [DisposableEffect]. */
internal class ExecutorDisposable(
    private val executor: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        executor.shutdown()
    }
}
