/*
 * Removes a lifecycle observer from its owner when a Compose disposable effect is disposed, so the
 * observer stops receiving lifecycle events afterwards.
 */
package com.belretra.pulsar.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class PttObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
