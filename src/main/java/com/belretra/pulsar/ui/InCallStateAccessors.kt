/*
 * Private getter and setter helpers that read and write Compose `MutableState` holders owned by
 * the caller, one pair for each value. The values are a path flag, camera and microphone grants,
 * an elapsed count, a local masked bitmap and a last-sent value. No state lives in this file. The
 * only helper with logic turns a microphone permission result into a stored grant plus an audio
 * retry.
 */
package com.belretra.pulsar.ui

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belretra.pulsar.PulsarViewModel
import com.belretra.pulsar.core.VideoCallState
import com.belretra.pulsar.ui.theme.LocalPulsarPalette

/**
 * Compose records this `.value` read, so a composable that calls it recomposes when the holder
 * changes.
 */
private fun getShowPath(showPathDelegate: MutableState<Boolean>): Boolean {
    return showPathDelegate.value
}

private fun setShowPath(showPathDelegate: MutableState<Boolean>, value: Boolean) {
    showPathDelegate.value = value
}

private fun getCameraGranted(cameraGrantedDelegate: MutableState<Boolean>): Boolean {
    return cameraGrantedDelegate.value
}

private fun setCameraGranted(cameraGrantedDelegate: MutableState<Boolean>, value: Boolean) {
    cameraGrantedDelegate.value = value
}

private fun getMicGranted(micGrantedDelegate: MutableState<Boolean>): Boolean {
    return micGrantedDelegate.value
}

private fun setMicGranted(micGrantedDelegate: MutableState<Boolean>, value: Boolean) {
    micGrantedDelegate.value = value
}

// Records the microphone permission result and retries call audio once it is granted.
private fun onMicPermissionResult(
    viewModel: PulsarViewModel,
    micGrantedDelegate: MutableState<Boolean>,
    it: Boolean
) {
    // The grant is stored before the retry, so the UI shows it even if `retryCallAudio` fails.
    setMicGranted(micGrantedDelegate, it)
    // A denial only stores false and leaves call audio as it was until a later grant.
    if (it) {
        viewModel.retryCallAudio()
    }
}

private fun getElapsed(elapsedDelegate: MutableState<Long>): Long {
    return elapsedDelegate.value
}

private fun setElapsed(elapsedDelegate: MutableState<Long>, value: Long) {
    elapsedDelegate.value = value
}

/**
 * A null result means no masked bitmap is held, and callers must handle that case.
 */
private fun getLocalMasked(localMaskedDelegate: MutableState<Bitmap?>): Bitmap? {
    return localMaskedDelegate.value
}

/**
 * Passing null clears the stored bitmap, and this helper does not recycle the old one.
 */
private fun setLocalMasked(localMaskedDelegate: MutableState<Bitmap?>, value: Bitmap?) {
    localMaskedDelegate.value = value
}

private fun getLastSentAt(lastSentAtDelegate: MutableState<Long>): Long {
    return lastSentAtDelegate.value
}

/**
 * The value is overwritten every time, so any comparison with the previous value is the caller's
 * job.
 */
private fun setLastSentAt(lastSentAtDelegate: MutableState<Long>, value: Long) {
    lastSentAtDelegate.value = value
}
