/*
 * Turns two covert input patterns into one duress callback: volume-key presses the caller passes
 * in, and knocks taken from accelerometer spikes once attach registers this listener. Each source
 * keeps its own deque of timestamps, trimmed to a sliding window before the new event is added.
 * Reaching requiredEvents clears that deque and calls fire, which both patterns and the manual
 * trigger share, so one cooldown gates all three. detach unregisters the sensor but keeps the
 * queued timestamps.
 */
package com.belretra.pulsar.core

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.sqrt

class SilentDuressDetector(
    private val pressWindowMillis: Long = 1_500L,
    private val knockWindowMillis: Long = 1_200L,
    private val requiredEvents: Int = 3,
    private val knockThreshold: Float = 18f,
    private val cooldownMillis: Long = 3_000L,
    private val onTrigger: (Trigger) -> Unit
) : SensorEventListener {
    enum class Trigger(val reason: String) { VOLUME_PATTERN("볼륨키 3연타"), KNOCK_PATTERN("뒷면 노크 3회"), MANUAL("수동 테스트") }

    private var sensorManager: SensorManager? = null
    private var accelerometer: Sensor? = null
    private var listening = false
    private val presses = ArrayDeque<Long>()
    private val knocks = ArrayDeque<Long>()
    private var lastTriggerAt = 0L
    private var lastKnockAt = 0L

    /**
     * Does nothing if already listening. On a device without an accelerometer, listening stays
     * false, so a later attach tries again.
     */
    fun attach(context: Context) {
        if (listening) return
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
        sensorManager = manager
        accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        accelerometer?.let {
            manager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
            listening = true
        }
    }

    fun detach() {
        if (!listening) return
        listening = false
        runCatching { sensorManager?.unregisterListener(this) }
        sensorManager = null
        accelerometer = null
    }

    /** 볼륨 키 입력마다 호출된다. 창 안에서 requiredEvents회 이상 눌리면 VOLUME_PATTERN을
     *  발생시킨다. 0 이하의 시각은 현재 시각으로 대체한다. */
    fun onVolumeKey(eventTimeMillis: Long = System.currentTimeMillis()): Boolean {
        val now = eventTimeMillis.takeIf { it > 0L } ?: System.currentTimeMillis()
        // Trimming comes before adding. With the defaults, presses at 0, 900 and 1400 fire.
        // Presses at 0, 900 and 1600 first drop the entry at 0, leaving two, so nothing fires.
        trim(presses, now, pressWindowMillis)
        presses.addLast(now)
        if (presses.size >= requiredEvents) {
            presses.clear()
            fire(Trigger.VOLUME_PATTERN, now)
            // Returns true even when the cooldown in fire suppresses the callback, since the queue
            // is cleared either way.
            return true
        }
        return false
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return
        val x = event.values.getOrNull(0) ?: 0f
        val y = event.values.getOrNull(1) ?: 0f
        val z = event.values.getOrNull(2) ?: 0f
        // Deviation of the acceleration magnitude from gravity
        val impulse = abs(sqrt(x * x + y * y + z * z) - 9.81f)
        if (impulse >= knockThreshold) {
            val now = System.currentTimeMillis()
            // Impulses within 120 ms of the previous knock count as the same knock
            if (now - lastKnockAt > 120L) {
                lastKnockAt = now
                onKnock(now)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    /** 가속도 임펄스로 노크를 감지한 경우 호출. */
    fun onKnock(nowMillis: Long = System.currentTimeMillis()): Boolean {
        trim(knocks, nowMillis, knockWindowMillis)
        knocks.addLast(nowMillis)
        if (knocks.size >= requiredEvents) { knocks.clear(); fire(Trigger.KNOCK_PATTERN, nowMillis); return true }
        return false
    }

    fun triggerManual(nowMillis: Long = System.currentTimeMillis()) = fire(Trigger.MANUAL, nowMillis)

    private fun fire(trigger: Trigger, nowMillis: Long) {
        // A volume trigger at 10000 blocks any trigger until 13000 under the default 3000 ms
        // cooldown.
        if (nowMillis - lastTriggerAt < cooldownMillis) return
        lastTriggerAt = nowMillis
        onTrigger(trigger)
    }
    private fun trim(queue: ArrayDeque<Long>, nowMillis: Long, windowMillis: Long) {
        // Entries exactly windowMillis old are kept, because the test is strictly greater.
        while (queue.isNotEmpty() && nowMillis - queue.first() > windowMillis) queue.removeFirst()
    }
}
