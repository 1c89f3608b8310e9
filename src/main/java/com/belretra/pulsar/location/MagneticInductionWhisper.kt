/*
 * Reads the magnetometer to send and receive bits as changes in magnetic field strength, and turns
 * two matching frames into a shared key. Sensor callbacks keep a latest magnitude and a slow
 * baseline in volatile fields. listen() samples the gap between them over time, and only does so
 * while every radio is off. modulate() maps text to field levels for the sending side. deriveKey()
 * accepts a sent and a received frame only when their bits mostly agree.
 */
package com.belretra.pulsar.location

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.belretra.pulsar.crypto.Hkdf
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class MagneticInductionWhisper(private val context: Context) : SensorEventListener {
    /**
     * Null when the service is unavailable; start() then does nothing and hasMagnetometer is
     * false.
     */
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val magnetometer: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    @Volatile private var listening = false
    @Volatile private var baseline = 47f
    @Volatile private var latest = 47f
    var lastFrame: Frame? = null; private set
    var frames = 0; private set
    var rejected = 0; private set
    val hasMagnetometer: Boolean get() = magnetometer != null

    /**
     * Sets listening even when there is no magnetometer, so a later start() stays a no-op until
     * stop() is called.
     */
    fun start() { if (listening || sensorManager == null) return; listening = true; magnetometer?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) } }
    fun stop() { if (!listening) return; listening = false; runCatching { sensorManager?.unregisterListener(this) } }
    // Baseline follows the field magnitude as a slow moving average.
    override fun onSensorChanged(event: SensorEvent) { val x = event.values.getOrNull(0) ?: 0f; val y = event.values.getOrNull(1) ?: 0f; val z = event.values.getOrNull(2) ?: 0f; val mag = sqrt(x*x+y*y+z*z); latest = mag; baseline = baseline * 0.98f + mag * 0.02f }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Blocks the calling thread for (symbols − 1) × SYMBOL_MILLIS, which is 1500 ms for 16
     * symbols. Counts a rejection and returns null if any radio is on.
     */
    fun listen(radios: Radios, symbols: Int = 16): Frame? {
        if (!radios.allOff) { rejected++; return null }
        val bits = StringBuilder(symbols); var peak = 0f; var previous = 0
        // Deviations inside the threshold repeat the previous bit. Symbols are read SYMBOL_MILLIS
        // apart, so the frame follows the field over time instead of one reading repeated.
        repeat(symbols) { i -> if (i > 0) Thread.sleep(SYMBOL_MILLIS); val delta = latest - baseline; peak = max(peak, abs(delta)); previous = when { delta > THRESHOLD_MICRO_TESLA -> 1; delta < -THRESHOLD_MICRO_TESLA -> 0; else -> previous }; bits.append(previous) }
        return Frame(bits.toString(), peak, symbols).also { frames++; lastFrame = it }
    }

    // Each bit of the UTF-8 text becomes a high or low field level in µT.
    fun modulate(text: String): FloatArray = text.toByteArray(Charsets.UTF_8).joinToString("") { "%8s".format(Integer.toBinaryString(it.toInt() and 0xFF)).replace(' ', '0') }.map { if (it == '1') 57.8f else 38.6f }.toFloatArray()
    /**
     * Needs both frames to have at least 8 bits and agreement of at least 90% over the shorter
     * length: 15 of 16 (0.9375) passes, 14 of 16 fails. The key material uses only the sent bits,
     * so receiver errors within that margin still give the same 32-byte output.
     */
    fun deriveKey(sent: Frame?, received: Frame?, sessionSalt: ByteArray): ByteArray? { if (sent == null || received == null || sent.bits.length < 8 || received.bits.length < 8) return null; val overlap = min(sent.bits.length, received.bits.length); val agreement = (0 until overlap).count { sent.bits[it] == received.bits[it] }; if (agreement.toDouble() / overlap < MIN_AGREEMENT) return null; val ikm = "${INFO}|${sent.bits.take(overlap)}|d=${MAX_DISTANCE_CM}".toByteArray(Charsets.UTF_8); return Hkdf.derive(ikm, sessionSalt, INFO.toByteArray(Charsets.UTF_8), 32) }
    fun describe(frame: Frame?): String = frame?.let { "${it.symbols}심볼 · ${it.bits} · 피크 ${"%.1f".format(it.microTeslaPeak)}µT" } ?: "프레임 없음"
    data class Radios(val bluetooth: Boolean, val wifi: Boolean, val nfc: Boolean) { val allOff get() = !bluetooth && !wifi && !nfc }
    data class Frame(val bits: String, val microTeslaPeak: Float, val symbols: Int)
    companion object { const val SYMBOL_MILLIS=100L; const val THRESHOLD_MICRO_TESLA=6f; const val MAX_DISTANCE_CM=10; private const val INFO="PULSAR-MAGNETIC-WHISPER-v1"; private const val MIN_AGREEMENT=0.90 }
}
