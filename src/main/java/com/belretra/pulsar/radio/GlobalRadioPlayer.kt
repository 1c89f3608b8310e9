/*
 * Plays an internet radio stream through MediaPlayer, with a locally synthesized noise as the
 * fallback sound. The synth starts before any stream work, so something is always audible while
 * preparation is pending. It stops only when the stream reports it is prepared. Every failure path
 * restarts the synth and sets mode to OFFLINE_SYNTH. playSynth and stop tear down any existing
 * player first, and release must be the last call because it frees the synth too.
 */
package com.belretra.pulsar.radio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import com.belretra.pulsar.audio.WhiteNoisePlayer

class GlobalRadioPlayer(context: Context) {
    private val app = context.applicationContext
    private val synth = WhiteNoisePlayer()
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Takes one of IDLE, SYNTH_PREP, STREAM or OFFLINE_SYNTH, and only this class can change it.
     */
    var mode: String = "IDLE"
        private set

    fun playStream(url: String, onError: (String) -> Unit): Boolean {
        // Each call discards the previous player; stop can throw on a player in the wrong state,
        // hence runCatching.
        runCatching { mediaPlayer?.stop() }
        runCatching { mediaPlayer?.release() }
        mediaPlayer = null
        runCatching { synth.start() }
        mode = "SYNTH_PREP"

        // A URL without https is never handed to MediaPlayer; the synth keeps playing and false is
        // returned.
        if (!url.startsWith("https://")) {
            mode = "OFFLINE_SYNTH"
            onError("보안 스트림(https) 아님 · 로컬 수신음 유지")
            return false
        }

        // True only means asynchronous preparation began without throwing; audio switches to the
        // stream later, in the prepared listener.
        return runCatching {
            MediaPlayer().also { mediaPlayer = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                )
                setDataSource(app, Uri.parse(url))
                setOnPreparedListener { prepared ->
                    runCatching { synth.stop() }
                    mode = "STREAM"
                    runCatching { prepared.start() }
                }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                setOnErrorListener { _, what, extra ->
                    mode = "OFFLINE_SYNTH"
                    onError("스트림 오류 $what/$extra · 로컬 수신음 유지")
                    runCatching { mediaPlayer?.release(); mediaPlayer = null }
                    runCatching { synth.start() }
                    true
                }
                prepareAsync()
            }
        }.onFailure {
            runCatching { synth.start() }
            mode = "OFFLINE_SYNTH"
            onError("스트림 준비 실패 · 로컬 수신음 유지")
        }.isSuccess
    }

    fun playSynth() {
        runCatching { mediaPlayer?.stop() }
        runCatching { mediaPlayer?.release() }
        mediaPlayer = null
        runCatching { synth.start() }
        mode = "OFFLINE_SYNTH"
    }

    fun stop() {
        runCatching { mediaPlayer?.stop() }
        runCatching { mediaPlayer?.release() }
        mediaPlayer = null
        synth.stop()
        mode = "IDLE"
    }

    /**
     * Frees the synth after stopping everything.
     */
    fun release() {
        stop()
        synth.release()
    }
}
