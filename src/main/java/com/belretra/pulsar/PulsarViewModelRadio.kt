package com.belretra.pulsar

import androidx.lifecycle.viewModelScope
import com.belretra.pulsar.radio.PublicRadioCatalog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 채널을 골라 재생한다. 라디오 모드가 켜져 있고(Air-Gap 아님) 스트림이 있는 채널만 공개 스트림을
 * 받는다: 카탈로그의 스트림 주소(설정 radio_stream_urls가 바꿀 수 있다), 없으면 공개 라디오 디렉터리에서 찾은 주소. 그 밖에는 로컬 수신음.
 */
internal fun PulsarViewModel.playRadioChannel(id: String) {
    val channel = PublicRadioCatalog.byId(id)
    if (channel == null) {
        update { it.copy(radio = it.radio.copy(lastError = "알 수 없는 채널 · $id")) }
        return
    }
    val st = _state.value
    val online = st.radio.enabled && !st.paranoidAirGap
    update {
        it.copy(radio = it.radio.copy(selectedId = channel.id, playing = true, online = online, lastError = "", resolvedHost = ""))
    }
    when {
        !online || !channel.streamable -> radioPlayer.playSynth()
        channel.streamUrl.isNotBlank() -> playRadioStream(radioStreams[channel.id] ?: channel.streamUrl)
        channel.searchName.isNotBlank() -> {
            // The synth sounds while the directory is asked, as it does while a stream prepares.
            radioPlayer.playSynth()
            viewModelScope.launch {
                val station = runCatching { radioBrowser.resolve(channel) }.getOrNull()
                // A stop or another channel chosen meanwhile wins over this late answer.
                val now = _state.value.radio
                if (!now.playing || now.selectedId != channel.id) return@launch
                if (station == null) {
                    update { it.copy(radio = it.radio.copy(lastError = "공개 디렉터리에서 찾지 못함 · 로컬 수신음 유지")) }
                } else {
                    val host = station.urlResolved.substringAfter("://").substringBefore('/').substringBefore(':')
                    update { it.copy(radio = it.radio.copy(resolvedHost = host)) }
                    playRadioStream(station.urlResolved)
                }
                syncRadioMode()
            }
        }
        else -> radioPlayer.playSynth()
    }
    syncRadioMode()
    watchRadioMode()
}

private fun PulsarViewModel.playRadioStream(url: String) {
    radioPlayer.playStream(url) { error ->
        update { it.copy(radio = it.radio.copy(lastError = error)) }
        syncRadioMode()
    }
}

internal fun PulsarViewModel.stopRadio() {
    radioWatch?.cancel()
    radioPlayer.stop()
    update { it.copy(radio = it.radio.copy(playing = false, playbackMode = radioPlayer.mode)) }
}

/** 라디오 모드(인터넷 공개 스트림) 켜기/끄기. Air-Gap 중에는 켜지지 않는다. 재생 중이면 새 모드로 다시 튼다. */
internal fun PulsarViewModel.toggleRadioModeBody() {
    val st = _state.value
    val enabled = !st.radio.enabled && !st.paranoidAirGap
    update { it.copy(radio = it.radio.copy(enabled = enabled, online = enabled)) }
    if (st.radio.playing) playRadioChannel(st.radio.selectedId)
}

private fun PulsarViewModel.syncRadioMode() {
    val mode = radioPlayer.mode
    if (_state.value.radio.playbackMode != mode) update { it.copy(radio = it.radio.copy(playbackMode = mode)) }
}

// The player reports a prepared stream only through its mode, so it is read twice a second while
// playing.
private fun PulsarViewModel.watchRadioMode() {
    radioWatch?.cancel()
    radioWatch = viewModelScope.launch {
        while (_state.value.radio.playing) {
            delay(500L)
            syncRadioMode()
        }
    }
}
