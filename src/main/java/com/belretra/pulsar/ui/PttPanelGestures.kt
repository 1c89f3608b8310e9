/*
 * Turns touches on the push-to-talk panel into view model calls, choosing tap-to-toggle or
 * hold-to-talk from the configured mode. Without microphone permission, a touch only asks for it
 * and never starts a transmission.
 */
package com.belretra.pulsar.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

import com.belretra.pulsar.PulsarViewModel
import com.belretra.pulsar.advanced.PttSettings

internal suspend fun PointerInputScope.pttTapGestures(
    tuning: PttSettings,
    micGranted: MutableState<Boolean>,
    micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    viewModel: PulsarViewModel,
) {
    // Only TOGGLE uses single taps; every other mode falls through to hold-to-talk.
    if (tuning.mode == PttSettings.Mode.TOGGLE) {
        detectTapGestures(
            onTap = {
                if (!micGranted.value) {
                    runCatching { micLauncher.launch(Manifest.permission.RECORD_AUDIO) }
                    // Returning skips the toggle, so the user must tap again after granting
                    // permission; launch errors are swallowed by runCatching.
                    return@detectTapGestures
                }
                runCatching { viewModel.togglePtt() }
            },
        )
    } else {
        // Hold-to-talk: transmit while the finger is down.
        detectTapGestures(
            onPress = {
                if (!micGranted.value) {
                    runCatching { micLauncher.launch(Manifest.permission.RECORD_AUDIO) }
                    // The press ends without transmitting; otherwise startPtt runs, the coroutine
                    // waits for release or cancellation, and stopPtt runs either way.
                    return@detectTapGestures
                }
                runCatching { viewModel.startPtt() }
                tryAwaitRelease()
                runCatching { viewModel.stopPtt() }
            },
        )
    }
}
