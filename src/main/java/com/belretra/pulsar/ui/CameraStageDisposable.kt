package com.belretra.pulsar.ui

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

/** DisposableEffect: 나갈 때 카메라 해제 + 분석 executor 종료. */
internal class CameraStageDisposable(
    private val context: Context,
    private val executor: java.util.concurrent.ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        // This is wrapped on its own so a provider failure still lets the executor shut down.
        runCatching { ProcessCameraProvider.getInstance(context).get().unbindAll() }
        runCatching { executor.shutdown() }
    }
}
