/*
 * Draws the push-to-talk screen from one PulsarState snapshot and sends user actions back to
 * PulsarViewModel. The microphone permission is held in local state. The talk button's gesture
 * handler reads that state and can ask for the permission through the launcher. A lifecycle
 * observer stops any talk in progress when the screen goes to the background. The mode and option
 * buttons each build a changed copy of state.pttSettings and pass it to setPttSettings.
 */
package com.belretra.pulsar.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.belretra.pulsar.PulsarViewModel
import com.belretra.pulsar.advanced.PttSettings
import com.belretra.pulsar.core.PulsarState
import com.belretra.pulsar.ui.theme.Glass
import com.belretra.pulsar.ui.theme.LocalPulsarPalette

/** 무전 탭: 대상 방, 말하기 면(pttTapGestures), 발언권·레벨·기록, 무전 설정. */
@Composable
fun PttTab(state: PulsarState, viewModel: PulsarViewModel) {
    val p = LocalPulsarPalette.current
    val context = LocalContext.current
    // Because remember has no key, the permission is checked only once, when the tab is first
    // composed. After that, only the permission launcher's result changes it.
    val micGranted = remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    // The launcher writes the granted flag. That flag is a key of pointerInput below, so a change
    // restarts the talk gesture handler with the new value.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { micGranted.value = it }
    // Leaving the foreground ends a talk in progress.
    val owner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner. If the owner changes, Compose disposes the old effect through
    // the returned result and registers a new observer on the new owner.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) viewModel.stopPtt() }
        owner.lifecycle.addObserver(observer)
        PttObserverDisposable(owner, observer)
    }
    val ptt = state.ptt
    val settings = state.pttSettings
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("📻 무전 · 대상 방 ${state.activeRoom?.name ?: "없음 (채팅에서 방을 만드세요)"}", color = p.text, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            state.rooms.forEach { room -> ChatButton(room.name, selected = room.id == state.activeRoom?.id) { viewModel.selectRoom(room.id) } }
        }
        // A value of 0 aligns the button to the start and 2 aligns it to the end. Any other value,
        // 1 included, centres it.
        val align = when (settings.horizontalAlignment) { 0 -> Alignment.CenterStart; 2 -> Alignment.CenterEnd; else -> Alignment.Center }
        Box(Modifier.fillMaxWidth(), contentAlignment = align) {
            // The button takes its size from buttonSizeDp and turns gold while talking. Its
            // gesture handler is restarted only when the mode or the permission flag changes.
            Box(
                Modifier.size(settings.buttonSizeDp.dp)
                    .background(if (ptt.talking) Glass.Gold else Glass.Sky.copy(alpha = 0.25f), CircleShape)
                    .pointerInput(settings.mode, micGranted.value) { pttTapGestures(settings, micGranted, micLauncher, viewModel) },
                contentAlignment = Alignment.Center,
            ) {
                Text(if (ptt.talking) "● 송신 중" else "🎙 ${settings.mode.label}", color = if (ptt.talking) Color.Black else p.text, fontSize = 15.sp)
            }
        }
        Text(settings.mode.hint, color = p.dim, fontSize = 10.sp)
        // The floor note gets the floor prefix unless it already starts with it, and the peer is
        // added only when it is not blank. The level is a fraction shown as a truncated percent,
        // so 0.456 reads 45%.
        Text(
            "${ptt.floorNote.let { if (it.startsWith("발언권")) it else "발언권 $it" }} · 충돌 ${ptt.floorCollisions}${if (ptt.floorPeer.isNotBlank()) " · ${ptt.floorPeer}" else ""} · 레벨 ${(ptt.level * 100).toInt()}%",
            color = p.dim, fontSize = 10.sp,
        )
        ptt.log.forEach { Text(it, color = p.dim, fontSize = 10.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // There is one button per mode, and the current mode is marked. A click sends
            // settings.withMode for that mode to the view model.
            PttSettings.Mode.entries.forEach { mode ->
                ChatButton(mode.label, selected = settings.mode == mode) { viewModel.setPttSettings(settings.withMode(mode)) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each toggle sends the opposite of its current flag. The speaker button has no
            // selected mark and shows speakerLabel instead.
            ChatButton("비프", selected = settings.beep) { viewModel.setPttSettings(settings.withBeep(!settings.beep)) }
            ChatButton(settings.speakerLabel) { viewModel.setPttSettings(settings.withSpeakerMode(!settings.speakerMode)) }
            ChatButton("볼륨키", selected = settings.volumeKeyPtt) { viewModel.setPttSettings(settings.withVolumeKey(!settings.volumeKeyPtt)) }
            ChatButton("이어폰버튼", selected = settings.headsetButtonPtt) { viewModel.setPttSettings(settings.withHeadsetButton(!settings.headsetButtonPtt)) }
        }
        Text(settings.summary, color = p.dim, fontSize = 9.sp)
    }
}
