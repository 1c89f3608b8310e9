/*
 * Runs a front-camera preview plus a frame analyzer whose frames are throttled, rotated, shrunk to
 * 112x84, masked, shown through onMasked and, when transmitting, JPEG-encoded and handed to
 * onFrame. CameraStage keeps one PreviewView, and whenever transmit, mask or interval change it
 * rebinds the camera on a fresh single-thread executor, which CameraStageDisposable unbinds and
 * shuts down on leave. A parallel loop polls cameraFrameFeed every interval and pushes any bitmap
 * through the same scale, mask, mirror and encode steps, without rotation.
 */
package com.belretra.pulsar.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.belretra.pulsar.core.VideoPrivacyMask
import com.belretra.pulsar.net.VideoPrivacyMasker
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicLong
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** 전면 카메라 바인딩 + 프레임 분석. */
private fun CoroutineScope.bindCamera(
    context: Context,
    executor: ExecutorService,
    lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    previewView: PreviewView,
    lastEncode: AtomicLong,
    minFrameIntervalMs: Long,
    onMaskedFrame: (Bitmap) -> Unit,
    transmitRelay: Boolean,
    videoMask: VideoPrivacyMask,
    onRelayFrame: (ByteArray) -> Unit,
) {
    // The provider arrives through a future, so bindCamera returns at once and all binding happens
    // later in the listener.
    val providerFuture = ProcessCameraProvider.getInstance(context)
    // Binding runs on the main executor once the provider is ready. If it fails, nothing is bound.
    providerFuture.addListener({
    // An effect disposed before the provider was ready has shut its executor down: nothing is bound.
    if (executor.isShutdown) return@addListener
    // A failed provider future ends the listener silently, leaving the preview blank.
    val provider = runCatching { providerFuture.get() }.getOrNull() ?: return@addListener

    runCatching {
        val preview = Preview.Builder().build().also {
            it.surfaceProvider = previewView.surfaceProvider
        }
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
            .build()

        // Skipped and failed frames still reach the finally block, so every image is closed.
        analysis.setAnalyzer(executor) { image ->
            try {
                // 0) 송출 FPS 페이싱: 목표 주기보다 빨리 온 프레임은 건너뜀
                val now = System.currentTimeMillis()
                // With a 100 ms interval and the last frame at 1000, a frame at 1050 is dropped
                // (50 < 100) and one at 1120 passes. The counter starts at 0, so the first frame
                // always passes.
                if (now - lastEncode.get() < minFrameIntervalMs) return@setAnalyzer
                // The slot is claimed before conversion, so a frame that fails later still uses up
                // its interval.
                lastEncode.set(now)

                // 1) RGBA 비트맵
                val raw = runCatching { image.toBitmap() }.getOrNull() ?: return@setAnalyzer

                // 2) 회전 적용
                val rotated = runCatching {
                    val rot = image.imageInfo.rotationDegrees
                    // A 90-degree rotation turns 640x480 into 480x640. Zero degrees reuses the raw
                    // bitmap unchanged.
                    if (rot == 0) raw else {
                        val m = Matrix().apply { postRotate(rot.toFloat()) }
                        Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true)
                    }
                }.getOrDefault(raw)

                // 3) 112x84로 축소
                val scaled = runCatching {
                    // Output is a fixed 112x84 whatever the rotated aspect ratio. If scaling
                    // throws, the full-size rotated bitmap goes on.
                    Bitmap.createScaledBitmap(rotated, 112, 84, true)
                }.getOrDefault(rotated)

                // 4) 마스킹 (실패 시 축소본 그대로)
                val masked = runCatching { VideoPrivacyMasker.apply(scaled, videoMask) }.getOrDefault(scaled)

                // 5) 자기 미러 프레임 (UI)
                onMaskedFrame(masked)

                // 6) 상대 중계용 JPEG (중계용 인코딩 실패 시 일반 인코딩)
                if (transmitRelay) {
                    // When both encoders return null, nothing is relayed, but the masked frame was
                    // already mirrored.
                    val jpeg = encodeJpegForRelay(masked) ?: encodeJpeg(masked)
                    if (jpeg != null) onRelayFrame(jpeg)
                }
            } catch (t: Throwable) {
                // Catching Throwable keeps one bad frame from ending the analyzer.
                Log.w("VideoCall", "frame 분석 실패", t)
            } finally {
                // Under KEEP_ONLY_LATEST the next frame is delivered only after this image is
                // closed.
                runCatching { image.close() }
            }
        }

        // Unbinding first clears use cases left by an earlier binding, so the new preview and
        // analysis can bind without a conflict.
        provider.unbindAll()
        provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_FRONT_CAMERA, preview, analysis)
    }.onFailure { Log.w("VideoCall", "카메라 바인딩 실패", it) }
    }, ContextCompat.getMainExecutor(context))
}

/**
 * 카메라 프레임 대신 들어오는 비트맵. 카메라가 프레임을 주지 않는 곳(Robolectric의 카메라)에서 이 비트맵이
 * 분석기와 같은 길(축소 · 마스크 · 미러 · JPEG)을 지나 [CameraStage]의 onFrame 으로 간다.
 */
internal val cameraFrameFeed = AtomicReference<Bitmap?>(null)

/** 내 카메라 창: 전면 카메라 미리보기와 분석기. [transmit]이면 마스크한 JPEG을 [onFrame]으로 넘긴다. */
@Composable
internal fun CameraStage(
    modifier: Modifier,
    transmit: Boolean,
    mask: VideoPrivacyMask,
    frameIntervalMs: Long,
    onFrame: (ByteArray) -> Unit,
    onMasked: (Bitmap) -> Unit,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // If the view cannot be created, no preview is shown and no camera is bound, but the feed loop
    // below still runs.
    val previewView = remember { runCatching { PreviewView(context) }.getOrNull() }
    if (previewView != null) AndroidView({ previewView }, modifier)
    // A change to any key disposes the old binding and executor before building new ones.
    DisposableEffect(transmit, mask, frameIntervalMs) {
        val executor = Executors.newSingleThreadExecutor()
        if (previewView != null) scope.launch {
            // A fresh timestamp per binding restarts pacing, so the first frame after a rebind is
            // not throttled.
            runCatching { bindCamera(context, executor, owner, previewView, AtomicLong(0L), frameIntervalMs, onMasked, transmit, mask, onFrame) }
        }
        CameraStageDisposable(context, executor)
    }
    LaunchedEffect(transmit, mask, frameIntervalMs) {
        // The loop is cancelled when a key changes or the stage leaves composition.
        while (isActive) {
            cameraFrameFeed.get()?.let { raw ->
                val masked = VideoPrivacyMasker.apply(Bitmap.createScaledBitmap(raw, 112, 84, true), mask)
                onMasked(masked)
                if (transmit) (encodeJpegForRelay(masked) ?: encodeJpeg(masked))?.let(onFrame)
            }
            // The loop waits even when no feed bitmap is set, so polling runs at frameIntervalMs.
            delay(frameIntervalMs)
        }
    }
}
