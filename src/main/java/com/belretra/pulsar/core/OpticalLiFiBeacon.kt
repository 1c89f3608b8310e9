/*
 * Turns text into light pulses on the back camera's flash. transmit encodes text into a packet
 * with OpticalCodec and holds the torch for each pulse's length, while transmitMorse keys a Morse
 * string with fixed unit timings. All switching goes through setTorch, which remembers the last
 * state in torchOn, and both senders finish with the torch off.
 */
package com.belretra.pulsar.core

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import kotlinx.coroutines.delay

class OpticalLiFiBeacon(context: Context) {
    private val app = context.applicationContext
    private val cameraManager = app.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
    /**
     * Declared after cameraManager because findTorch reads it; null when no back camera has a
     * flash or the query throws, which turns every torch call into a no-op.
     */
    private val torchId = findTorch()
    private var torchOn = false

    val torchAvailable: Boolean get() = torchId != null

    private fun findTorch(): String? {
        val manager = cameraManager ?: return null
        return runCatching {
            manager.cameraIdList.firstOrNull { id ->
                val chars = manager.getCameraCharacteristics(id)
                chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true &&
                    chars.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            }
        }.getOrNull()
    }

    private fun setTorch(on: Boolean) {
        val id = torchId ?: return
        // Skips repeat requests, so consecutive pulses with the same state don't call the camera
        // service again.
        if (torchOn == on) return
        runCatching { cameraManager?.setTorchMode(id, on) }
        torchOn = on
    }

    suspend fun transmit(text: String, unitMillis: Long = 35L): OpticalBeaconState {
        val packet = OpticalCodec.encodePacket(text)
        try {
            OpticalCodec.encodeDurations(packet.bytes).forEach { pulse ->
                setTorch(pulse.on)
                // For example, 3 units at the default 35 ms gives 105 ms, while 20 units would
                // give 700 ms and be clamped to 400.
                delay((pulse.units * unitMillis).coerceIn(25L, 400L))
            }
        } finally {
            // Also runs when the coroutine is cancelled during delay, so cancelling doesn't leave
            // the flash lit.
            setTorch(false)
        }
        return OpticalBeaconState(
            false,
            text,
            packet.hex,
            packet.crc,
            1,
            true,
            torchAvailable,
            "송신 완료 · ${packet.bytes.size}B · 전파 0%",
        )
    }

    suspend fun transmitMorse(text: String, unitMillis: Long = 120L): OpticalBeaconState {
        val morse = OpticalCodec.morse(text)
        try {
            morse.forEach { token ->
                when (token) {
                    '.' -> {
                        setTorch(true)
                        delay(unitMillis)
                        setTorch(false)
                    }
                    '-' -> {
                        setTorch(true)
                        delay(unitMillis * 3)
                        setTorch(false)
                    }
                    ' ' -> delay(unitMillis * 3)
                    '/' -> delay(unitMillis * 7)
                }
                // Follows every token, separators included, so '.' then ' ' gives 1 unit on, then
                // 1+3+1 units dark; other characters get only this gap.
                delay(unitMillis)
            }
        } finally {
            setTorch(false)
        }
        return OpticalBeaconState(
            false,
            text,
            morse,
            "MORSE",
            1,
            true,
            torchAvailable,
            "모스 송신 완료 · $morse",
        )
    }

    /**
     * True only when all three samples decode back to the same text and CRC; the torch is not
     * used.
     */
    fun loopback(): Boolean = listOf("SOS", "#C2", "출구 막힘").all { sample ->
        val packet = OpticalCodec.encodePacket(sample)
        val decoded = OpticalCodec.decodeDurations(OpticalCodec.encodeDurations(packet.bytes))
        decoded != null && decoded.text == sample && decoded.crc == packet.crc
    }

    fun release() = setTorch(false)
}
