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
 * Reading value during composition makes the caller recompose when the flag changes.
 */
private fun inCallLambda47(showPathDelegate: MutableState<Boolean>): Boolean {
    val p0 = showPathDelegate
    val result: Boolean
    result = p0.value
    return result
}

/**
 * Writing value recomposes every composition that read it.
 */
private fun inCallLambda48(showPathDelegate: MutableState<Boolean>, p0: Boolean) {
    showPathDelegate.value = p0
    return
}

private fun inCallLambda50(cameraGrantedDelegate: MutableState<Boolean>): Boolean {
    val p0 = cameraGrantedDelegate
    val result: Boolean
    result = p0.value
    return result
}

private fun inCallLambda51(cameraGrantedDelegate: MutableState<Boolean>, p0: Boolean) {
    cameraGrantedDelegate.value = p0
    return
}

private fun inCallLambda53(micGrantedDelegate: MutableState<Boolean>): Boolean {
    val p0 = micGrantedDelegate
    val result: Boolean
    result = p0.value
    return result
}

private fun inCallLambda54(micGrantedDelegate: MutableState<Boolean>, p0: Boolean) {
    micGrantedDelegate.value = p0
    return
}

// Records the microphone permission result and retries call audio once it is granted.
private fun inCallLambda58Lambda57(
    viewModel: PulsarViewModel,
    micGrantedDelegate: MutableState<Boolean>,
    it: Boolean
) {
    // The result is stored before any retry, so a denial is recorded as false; call audio is
    // retried only on a grant.
    inCallLambda54(micGrantedDelegate, it)
    if (it) {
        viewModel.retryCallAudio()
        return
    }
    return
}

private fun inCallLambda62(elapsedDelegate: MutableState<Long>): Long {
    val p0 = elapsedDelegate
    val result: Long
    result = p0.value
    return result
}

private fun inCallLambda63(elapsedDelegate: MutableState<Long>, p0: Long) {
    elapsedDelegate.value = p0
    return
}

private fun inCallLambda66(localMaskedDelegate: MutableState<Bitmap?>): Bitmap? {
    val p0 = localMaskedDelegate
    val result: Bitmap?
    result = p0.value
    return result
}

private fun inCallLambda67(localMaskedDelegate: MutableState<Bitmap?>, p0: Bitmap?) {
    localMaskedDelegate.value = p0
    return
}

private fun inCallLambda71(lastSentAtDelegate: MutableState<Long>): Long {
    val p0 = lastSentAtDelegate
    val result: Long
    result = p0.value
    return result
}

private fun inCallLambda72(lastSentAtDelegate: MutableState<Long>, p0: Long) {
    lastSentAtDelegate.value = p0
    return
}
