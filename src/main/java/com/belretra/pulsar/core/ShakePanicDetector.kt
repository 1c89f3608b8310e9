package com.belretra.pulsar.core

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.collections.ArrayDeque
import kotlin.math.sqrt

/**
 * Shake detector using the accelerometer.
 *
 * Logic: track recent shake spikes; if at least three forceful spikes
 * happen inside [WINDOW_MILLIS], fire [onPanic] once, with a cooldown
 * between two panics. The caller drives [attach] / [detach].
 */
class ShakePanicDetector(context: Context, private val onPanic: (String) -> Unit) : SensorEventListener {

    private val app = context.applicationContext
    private val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val accelerometer: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    private var attached = false
    var armed = true
    var lastMagnitude = 0f
        private set
    private val hits = ArrayDeque<Long>()
    private var lastTriggerAt = 0L

    val isAttached get() = attached
    val sensorAvailable get() = accelerometer != null

    fun attach() {
        val sm = sensorManager ?: return
        val sensor = accelerometer ?: return
        // Repeated attach calls never register the listener twice.
        if (attached) return
        sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
        attached = true
    }

    fun detach() {
        if (!attached) return
        runCatching { sensorManager?.unregisterListener(this) }
        attached = false
        hits.clear()
    }

    /** Sets the armed state. Disarming clears any partial shake streak. */
    fun updateArmed(value: Boolean) {
        armed = value
        if (!value) hits.clear()
    }

    /** Fires the panic path directly, without the sensor threshold; the
     *  cooldown still applies. */
    fun simulateTripleShake(reason: String = "테스트 3회 강진동") = trigger(reason)

    override fun onSensorChanged(event: SensorEvent?) {
        // While disarmed, events are ignored and lastMagnitude stops updating.
        if (!armed) return
        event ?: return
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return
        val x = event.values.getOrNull(0) ?: 0f
        val y = event.values.getOrNull(1) ?: 0f
        val z = event.values.getOrNull(2) ?: 0f
        // Acceleration magnitude in units of g, about 1 at rest; 26.5 m/s² / 9.81 ≈ 2.7 g just
        // reaches THRESHOLD_G.
        val gForce = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
        lastMagnitude = gForce

        if (gForce < THRESHOLD_G) return

        val now = System.currentTimeMillis()
        hits.addLast(now)
        // Drop hits older than the rolling window
        while (hits.isNotEmpty() && now - hits.first() > WINDOW_MILLIS) {
            hits.removeFirst()
        }
        if (hits.size >= REQUIRED_HITS) {
            // The streak is cleared before trigger, so a fourth spike starts a new count. It is
            // cleared even when the cooldown then blocks the panic.
            hits.clear()
            trigger("가속도 3회 강진동")
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private fun trigger(reason: String) {
        val now = System.currentTimeMillis()
        // lastTriggerAt starts at 0, so the first panic always passes. A blocked trigger does not
        // move lastTriggerAt.
        if (now - lastTriggerAt < COOLDOWN_MILLIS) return
        lastTriggerAt = now
        // Exceptions from onPanic are swallowed so they never escape the sensor callback.
        runCatching { onPanic(reason) }
    }

    companion object {
        /** A spike this strong (in g) counts as a shake hit. */
        private const val THRESHOLD_G = 2.7f

        /** A shake must produce at least this many hits... */
        private const val REQUIRED_HITS = 3

        /** ...within this many milliseconds. */
        private const val WINDOW_MILLIS = 1200L

        /** Min gap between two panics. */
        private const val COOLDOWN_MILLIS = 3000L
    }
}
