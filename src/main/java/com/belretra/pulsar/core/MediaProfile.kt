package com.belretra.pulsar.core

data class MediaProfile(
    val videoCodec: String = "AV1",
    val codecPreference: List<String> = listOf("AV1", "VP9", "H264"),
    val resolution: String = "1920x1080",
    val fps: Int = 60,
    val maxBitrateKbps: Int = 4500,
    val audioCodec: String = "opus",
    val audioSampleRate: Int = 48000,
    val audioBitrateKbpsTarget: Int = 128,
    val audioBitrateKbpsMax: Int = 510,
    val fec: Boolean = true,
    val echoCancellation: Boolean = true,
    val noiseSuppression: Boolean = true,
    val voiceMaskActive: Boolean = false
) {
    val label: String get() = "1080p 60fps · Opus 48kHz"

    fun adaptiveKbps(torRelay: Boolean, rttMillis: Int): Int {
        val base = if (torRelay) 1_600 else when {
            rttMillis > 160 -> 2_600
            rttMillis > 90 -> 3_600
            else -> maxBitrateKbps
        }
        // A Tor relay always starts at 1600 before clamping. With maxBitrateKbps 3000 and rtt 100,
        // 3600 is clamped to 3000. A maxBitrateKbps below 600 (0 for the video-less profile) is
        // returned as is.
        return base.coerceIn(minOf(600, maxBitrateKbps), maxBitrateKbps)
    }

    fun audioLabel(): String =
        if (voiceMaskActive) "Opus 48kHz · 변조 DSP 개입" else "Opus 48kHz · FEC · 128kbps+"
}
