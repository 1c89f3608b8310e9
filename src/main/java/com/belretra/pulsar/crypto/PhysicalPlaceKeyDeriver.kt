package com.belretra.pulsar.crypto

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Physical Place Key.
 *
 * Derives a symmetric room key from DETERMINISTIC BUCKETS of the local
 * magnetic field and barometric pressure. Peers that sample the same buckets
 * get the SAME key through HKDF; a reading in a different bucket yields a
 * different key.
 */
class PhysicalPlaceKeyDeriver(private val context: Context) : SensorEventListener {

    data class Reading(
        val magneticMicroTesla: Float, // µT
        val pressureHpa: Float,        // hPa
        val altitudeMeters: Float,     // derived from pressure + standard sea-level pressure
        val capturedAtMillis: Long,
        /**
         * True when the reading is based on live sensor data, false when
         * neither fresh magnetometer nor barometer values were available and
         * a deterministic synthetic bucket was used instead.
         */
        val sensorBacked: Boolean,
    )

    /** True if at least one of the two informing sensors exists. */
    val hasSensors: Boolean
        get() = magnetometer != null || barometer != null

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val magnetometer: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    private val barometer: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_PRESSURE)

    @Volatile private var magneticMagnitude: Float = 0f
    @Volatile private var pressureHpa: Float = 0f
    @Volatile private var lastSensorMillis: Long = 0L
    @Volatile private var listening = false

    /** Start listening to the sensors. Idempotent. */
    fun start() {
        if (listening || sensorManager == null) return
        listening = true
        magnetometer?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
        barometer?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
    }

    /** Stop listening. */
    fun stop() {
        if (!listening) return
        listening = false
        runCatching { sensorManager?.unregisterListener(this) }
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_MAGNETIC_FIELD -> {
                val x = event.values.getOrElse(0) { 0f }
                val y = event.values.getOrElse(1) { 0f }
                val z = event.values.getOrElse(2) { 0f }
                magneticMagnitude = sqrt((x * x + y * y + z * z).toDouble()).toFloat()
            }
            Sensor.TYPE_PRESSURE -> pressureHpa = event.values.getOrElse(0) { 0f }
        }
        lastSensorMillis = System.currentTimeMillis()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    /**
     * Collects one reading.
     *
     * Without fresh sensor data the magnetic and pressure values are replaced
     * by slowly varying deterministic functions of [nowMillis]; such readings
     * are marked via [Reading.sensorBacked].
     */
    fun snapshot(nowMillis: Long = System.currentTimeMillis()): Reading {
        val fresh = nowMillis - lastSensorMillis < SENSOR_FRESH_MILLIS
        val mag = magneticMagnitude
        val pressure = pressureHpa
        return when {
            fresh && mag > 0f && pressure > 0f -> Reading(
                magneticMicroTesla = mag,
                pressureHpa = pressure,
                altitudeMeters = altitudeOf(pressure),
                capturedAtMillis = nowMillis,
                sensorBacked = true,
            )
            // Barometer absent: keep the magnetic channel and complete ONLY the
            // missing pressure with a slowly varying synthetic value.
            fresh && mag > 0f -> {
                val hpa = 1006.5f + (sin(nowMillis / 240_000.0) * 1.4).toFloat()
                Reading(
                    magneticMicroTesla = mag,
                    pressureHpa = hpa,
                    altitudeMeters = altitudeOf(hpa),
                    capturedAtMillis = nowMillis,
                    sensorBacked = true,
                )
            }
            // Magnetometer absent: keep the pressure channel and complete ONLY the
            // missing magnetic value with a slowly varying synthetic value.
            fresh && pressure > 0f -> Reading(
                magneticMicroTesla = 47f + (cos(nowMillis / 180_000.0) * 1.6).toFloat(),
                pressureHpa = pressure,
                altitudeMeters = altitudeOf(pressure),
                capturedAtMillis = nowMillis,
                sensorBacked = true,
            )
            else -> {
                val hpa = 1006.5f + (sin(nowMillis / 240_000.0) * 1.4).toFloat()
                Reading(
                    magneticMicroTesla = 47f + (cos(nowMillis / 180_000.0) * 1.6).toFloat(),
                    pressureHpa = hpa,
                    altitudeMeters = altitudeOf(hpa),
                    capturedAtMillis = nowMillis,
                    sensorBacked = false,
                )
            }
        }
    }

    /**
     * Bakes the deterministic 32-byte key from a bucket + room salt.
     * Magnetism is bucketed in 2µT steps and pressure in 1hPa steps.
     */
    fun deriveKey(reading: Reading, roomSalt: ByteArray): ByteArray {
        val magBucket = (reading.magneticMicroTesla / MAG_BUCKET_UT).roundToInt()
        val pressureBucket = (reading.pressureHpa / PRESSURE_BUCKET_HPA).roundToInt()
        val ikm = "PULSAR-PLACE|mag=$magBucket|pressure=$pressureBucket".toByteArray(Charsets.UTF_8)
        val salt = Hkdf.extract(roomSalt, ByteBuffer.allocate(4).putInt(PLACE_VERSION).array())
        return Hkdf.derive(ikm, salt, INFO, 32)
    }

    /** Short fingerprint of the place key. */
    fun fingerprint(key: ByteArray): String = HybridCryptoEngine.fingerprint(key, 4)

    /** Standard altitude formula from barometric pressure. */
    private fun altitudeOf(hPa: Float): Float =
        if (hPa <= 0f) 0f
        else (44330.0 * (1.0 - (hPa / SEA_LEVEL_HPA).toDouble().pow(0.1903))).toFloat()

    /** Whether the last sensor observation is within [millis] of [nowMillis]. */
    fun freshWithin(millis: Long, nowMillis: Long): Boolean =
        abs(nowMillis - lastSensorMillis) <= millis

    companion object {
        private const val PLACE_VERSION = 1
        private const val SEA_LEVEL_HPA = 1013.25f
        private const val MAG_BUCKET_UT = 2f
        private const val PRESSURE_BUCKET_HPA = 1f
        private const val SENSOR_FRESH_MILLIS = 30_000L
        private val INFO = "PULSAR-PLACE-KEY-v1".toByteArray(Charsets.UTF_8)
    }
}
