/*
 * Plays in-app alerts: a short message cue and a repeating call ring, each with vibration. The
 * message path asks AlertPolicy for a plan from the current ringer mode and the disguised flag,
 * then posts playback to a main-thread handler. The start, stop and release paths run on that same
 * handler. The ring state is mirrored in PulsarRelayService.ringActive so that another component's
 * ring and this one don't overlap. When the system ringtone is missing or fails, a ToneGenerator
 * beep replaces the message tone.
 */
package com.belretra.pulsar.service

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

import androidx.core.app.NotificationManagerCompat

/**
 * 앱 내부에서 직접 내는 알림음/진동/벨소리.
 *
 * 재생 여부는 현재 벨소리 모드와 위장 여부만으로 [AlertPolicy]가 정한다.
 */
class InAppAlert(private val context: Context) {
    /**
     * Every playback and stop step is posted to this main-looper handler, so the tone fields and
     * autoStop change only inside queued main-thread blocks, in posting order.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var messageTone: Ringtone? = null
    private var callTone: Ringtone? = null
    private var fallbackTone: ToneGenerator? = null
    /**
     * This holds the pending auto-stop for the current ring, so stopRing and release can cancel it
     * before it fires.
     */
    private var autoStop: Runnable? = null
    /**
     * This is the wall-clock time of the last accepted message call. A call that is rejected by
     * the debounce leaves it unchanged.
     */
    private var lastMessageAt = 0L

    /**
     * This is written only inside handler blocks but can be read from any thread.
     */
    @Volatile
    var ringing = false
        private set

    /** [message]가 마지막으로 고른 알림 계획의 라벨. */
    @Volatile
    var lastPlanLabel: String = ""
        private set

    /**
     * If the query throws, notifications count as enabled.
     */
    fun systemNotificationsEnabled(): Boolean =
        runCatching { NotificationManagerCompat.from(context).areNotificationsEnabled() }.getOrDefault(true)

    fun ringerMode(): RingerMode {
        // A missing audio service, one that isn't an AudioManager, or an exception all fall back
        // to RINGER_MODE_NORMAL, which maps to RingerMode.NORMAL.
        val raw = runCatching {
            (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.ringerMode
        }.getOrNull() ?: AudioManager.RINGER_MODE_NORMAL
        return AlertPolicy.fromRingerMode(raw)
    }

    /**
     * 일반 신호(짧은 알림음+약한 진동). 400ms 안에 다시 불리면 무시한다.
     * 소리·진동 여부는 [AlertPolicy.plan]이 정하고, 여기는 실제 재생만 한다.
     */
    fun message(disguised: Boolean = false) {
        val now = System.currentTimeMillis()
        // For example, if the last call was accepted at 1000, a call at 1300 gives 300 < 400 and
        // returns. A call at 1450 gives 450 and goes ahead.
        if (now - lastMessageAt < 400L) return
        lastMessageAt = now
        val plan = AlertPolicy.plan(ringerMode(), disguised)
        // The label is stored before the silent check, so silent and disguised plans are recorded
        // too.
        lastPlanLabel = plan.label
        if (AlertPolicy.isSilent(plan)) return
        handler.post {
            // 방금 다른 경로에서 메시지 알림이 울렸다면 겹치지 않게 건너뛴다.
            if (PulsarRelayService.messagedRecently(1200L)) return@post
            runCatching { if (plan.sound) playMessageTone() }
                .onFailure { Log.w(TAG, "알림음 재생 실패", it) }
            if (plan.vibrate) vibrate(short = true)
        }
    }

    private fun playMessageTone() {
        // This stops the previous message tone so that two notification sounds don't stack.
        stopMessageTone()
        // The notification URI is tried first. The alarm URI is used only if that lookup returns
        // null or throws.
        val uri = runCatching {
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        }.getOrNull() ?: runCatching {
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        }.getOrNull()
        val tone = uri?.let { runCatching { RingtoneManager.getRingtone(context, it) }.getOrNull() }
        // This is true only when the attributes, play and the field store all succeed. A null URI,
        // a null ringtone or an exception leaves it false.
        val played = tone?.let {
            runCatching {
                it.audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                it.play()
                messageTone = it
                true
            }.getOrDefault(false)
        } ?: false
        if (!played) beepFallback()
    }

    private fun beepFallback() {
        stopFallbackTone()
        runCatching {
            fallbackTone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90)
            fallbackTone?.startTone(ToneGenerator.TONE_PROP_ACK, 220)
            // The 220 ms beep is stopped and its generator released at 320 ms, 100 ms after it
            // should end.
            handler.postDelayed({ stopFallbackTone() }, 320L)
        }.onFailure { Log.w(TAG, "대체 알림음 실패", it) }
    }

    /** 반복 벨소리와 진동을 시작하고, [RING_TIMEOUT_MS] 뒤 자동으로 멈춘다. */
    fun startRing() {
        handler.post {
            // Both flags are set before playback, so repeated startRing posts, or a ring already
            // running elsewhere, do nothing.
            if (ringing || PulsarRelayService.ringActive) return@post
            ringing = true
            PulsarRelayService.ringActive = true
            runCatching {
                stopCallTone()
                val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val ringtone = uri?.let { RingtoneManager.getRingtone(context, it) }
                if (ringtone != null) {
                    // Looping needs API 28. On older versions the ringtone plays once while the
                    // vibration keeps repeating.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.isLooping = true
                    ringtone.audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                    ringtone.play()
                    callTone = ringtone
                }
            }.onFailure { Log.w(TAG, "벨소리 재생 실패", it) }
            // Vibration starts even if the ringtone step failed, because it sits outside that
            // runCatching.
            vibrate(short = false)
            autoStop = Runnable { stopRing() }
            // After 45 000 ms this calls stopRing, which cancels the vibration and the tone.
            handler.postDelayed(autoStop!!, RING_TIMEOUT_MS)
        }
    }

    fun stopRing() {
        handler.post {
            // The vibrator is cancelled only if a ring was active, so stopRing with no ring
            // doesn't cut off a short message vibration.
            val wasRinging = ringing
            ringing = false
            PulsarRelayService.ringActive = false
            autoStop?.let(handler::removeCallbacks)
            autoStop = null
            if (wasRinging) runCatching { vibrator()?.cancel() }
            stopCallTone()
        }
    }

    /**
     * Unlike stopRing, this cancels the vibrator and clears every tone unconditionally.
     */
    fun release() {
        handler.post {
            ringing = false
            PulsarRelayService.ringActive = false
            autoStop?.let(handler::removeCallbacks)
            autoStop = null
            stopMessageTone()
            stopFallbackTone()
            stopCallTone()
            runCatching { vibrator()?.cancel() }
        }
    }

    private fun stopMessageTone() {
        runCatching { messageTone?.stop() }
        messageTone = null
    }

    private fun stopFallbackTone() {
        runCatching { fallbackTone?.stopTone() }
        runCatching { fallbackTone?.release() }
        fallbackTone = null
    }

    private fun stopCallTone() {
        runCatching { callTone?.stop() }
        callTone = null
    }

    private fun vibrate(short: Boolean) {
        runCatching {
            val vibrator = vibrator() ?: return
            if (!vibrator.hasVibrator()) return
            val effect = if (short) {
                // The waveform has no delay, 120 ms on, 90 ms off and 120 ms on, about 330 ms in
                // all. A repeat index of -1 means it plays once.
                VibrationEffect.createWaveform(longArrayOf(0, 120, 90, 120), -1)
            } else {
                // Repeat index 0 loops the whole 2200 ms cycle (700 on, 400 off, 700 on, 400 off)
                // until the vibrator is cancelled.
                VibrationEffect.createWaveform(longArrayOf(0, 700, 400, 700, 400), 0)
            }
            vibrator.vibrate(effect)
        }.onFailure { Log.w(TAG, "진동 실패", it) }
    }

    /**
     * From API 31 the default vibrator comes from VibratorManager. Older versions use the
     * deprecated VIBRATOR_SERVICE.
     */
    private fun vibrator(): Vibrator? = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }.onFailure { Log.w(TAG, "진동 장치 접근 실패", it) }.getOrNull()

    companion object {
        private const val TAG = "InAppAlert"
        private const val RING_TIMEOUT_MS = 45_000L
    }
}
