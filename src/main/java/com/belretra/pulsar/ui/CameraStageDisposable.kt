package com.belretra.pulsar.ui

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.content.ContextCompat
import java.util.concurrent.ExecutorService

/** DisposableEffect: 나갈 때 카메라 해제 + 분석 executor 종료. */
internal class CameraStageDisposable(
    private val context: Context,
    private val executor: java.util.concurrent.ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        // This is wrapped on its own so a provider failure still lets the executor shut down.
        // Unbinding waits on the main executor for the provider, so a provider still starting does
        // not block the main thread; it runs before any later bind's listener.
        runCatching {
            val providerFuture = ProcessCameraProvider.getInstance(context)
            providerFuture.addListener({ runCatching { providerFuture.get().unbindAll() } }, ContextCompat.getMainExecutor(context))
        }
        runCatching { executor.shutdown() }
    }
}
