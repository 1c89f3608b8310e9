/*
 * Turns the rotation vector sensor into a heading and places peers around it for a compass radar.
 * start registers this object as the sensor listener, each event rewrites a shared azimuth in
 * 0..360 degrees, and stop unregisters it. Until the first event arrives, the azimuth reads 0.
 * targets gives each peer a bearing and distance, taken from coordinates when the device has a fix
 * and from the reported distance plus an id hash otherwise. relativeBearing subtracts the current
 * azimuth from a target bearing to turn the arrow.
 */
package com.belretra.pulsar.location

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.belretra.pulsar.core.CompassTarget
import com.belretra.pulsar.core.PeerNode
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** 회전 벡터 센서로 단말의 자북 기준 방위(0~360)를 구한다. */
class CompassRadarTracker(private val context: Context) : SensorEventListener {

    /**
     * Null when the service is unavailable, in which case start returns without registering.
     */
    private val sensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager

    /**
     * Written by the sensor callback and read by azimuth and relativeBearing.
     */
    @Volatile
    private var azimuthDegrees: Float = 0f
    /**
     * Keeps start and stop from registering or unregistering twice.
     */
    private var running = false
    /**
     * Buffers reused on every sensor event.
     */
    private val rotationMatrix = FloatArray(9)
    private val orientation = FloatArray(3)

    fun start() {
        if (running) return
        val manager = sensorManager ?: return
        // Prefers the plain rotation vector and falls back to the geomagnetic one; if neither
        // exists, running stays false, so a later start can try again.
        val rotation = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            ?: manager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
            ?: return
        manager.registerListener(this, rotation, SensorManager.SENSOR_DELAY_UI)
        running = true
    }

    fun stop() {
        if (!running) return
        // Any exception from unregistering is swallowed, and running is reset either way.
        runCatching { sensorManager?.unregisterListener(this) }
        running = false
    }

    fun azimuth(): Float = azimuthDegrees

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ROTATION_VECTOR &&
            event.sensor.type != Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR
        ) return
        runCatching {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
            SensorManager.getOrientation(rotationMatrix, orientation)
            // orientation[0] is the azimuth in radians in -π..π. Adding 360 and taking the modulo
            // maps -90° to 270°.
            val radians = orientation[0].toDouble()
            azimuthDegrees =
                ((Math.toDegrees(radians) + 360.0) % 360.0).toFloat()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    data class GeoPoint(val latitude: Double, val longitude: Double)

    /** 대상 목록을 계산한다. 위치가 있으면 위도/경도로, 없으면 보고된 거리와 ID 기반 결정 각으로. */
    fun targets(
        myFix: GeoPoint?,
        peers: List<PeerNode>,
        rssiOf: (PeerNode) -> Int = { it.rssi }
    ): List<CompassTarget> =
        peers.map { peer ->
            if (myFix != null) {
                val peerPoint = GeoPoint(peer.latitude, peer.longitude)
                // A peer at the same spot, for example 0.4 m away, rounds to 0 and is clamped to
                // 1.
                val distance = haversineMeters(myFix, peerPoint).roundToInt().coerceAtLeast(1)
                val bearing = bearingDegrees(myFix, peerPoint)
                CompassTarget(
                    id = peer.id,
                    name = peer.name,
                    distanceMeters = distance,
                    bearingDegrees = bearing,
                    rssi = rssiOf(peer)
                )
            } else {
                // Without a fix, the hash-based bearing keeps a peer in the same direction across
                // calls.
                CompassTarget(
                    id = peer.id,
                    name = peer.name,
                    distanceMeters = peer.distanceMeters.coerceAtLeast(1),
                    bearingDegrees = fallbackBearing(peer.id),
                    rssi = rssiOf(peer)
                )
            }
        }

    /** 해당 인덱스의 대상을, 없으면 첫 대상을 고른다. */
    fun selectedTarget(targets: List<CompassTarget>, index: Int): CompassTarget? =
        targets.getOrNull(index) ?: targets.firstOrNull()

    /** 현재 헤딩 기준 상대 회전 각. 화살표 회전에 사용 (-180~180). */
    fun relativeBearing(bearingDegrees: Float): Float {
        // Kotlin % keeps the sign of the dividend, so the two checks below wrap the result.
        // Bearing 10 with azimuth 350 gives -340, which becomes 20; bearing 350 with azimuth 10
        // gives 340, which becomes -20.
        var diff = (bearingDegrees - azimuthDegrees) % 360f
        if (diff > 180f) diff -= 360f
        if (diff < -180f) diff += 360f
        return diff
    }

    companion object {
        /** 두 좌표의 대권 거리 (m). */
        fun haversineMeters(a: GeoPoint, b: GeoPoint): Double {
            // Mean Earth radius in metres.
            val earthRadius = 6_371_000.0
            val dLat = Math.toRadians(b.latitude - a.latitude)
            val dLon = Math.toRadians(b.longitude - a.longitude)
            val lat1 = Math.toRadians(a.latitude)
            val lat2 = Math.toRadians(b.latitude)
            val h = sin(dLat / 2) * sin(dLat / 2) +
                cos(lat1) * cos(lat2) * sin(dLon / 2) * sin(dLon / 2)
            // The clamp keeps floating-point rounding from pushing the asin argument past 1 and
            // yielding NaN.
            return 2 * earthRadius * asin(sqrt(h).coerceIn(0.0, 1.0))
        }

        /** 시작점에서 목표점의 초기 방위각 (자북 기준, 0~360). */
        fun bearingDegrees(from: GeoPoint, to: GeoPoint): Float {
            val lat1 = Math.toRadians(from.latitude)
            val lat2 = Math.toRadians(to.latitude)
            val dLon = Math.toRadians(to.longitude - from.longitude)
            val y = sin(dLon) * cos(lat2)
            val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
            // atan2 returns -180..180 degrees, and this shifts it into 0..360, so a target due
            // west (-90) becomes 270.
            return ((Math.toDegrees(atan2(y, x)) + 360.0) % 360.0).toFloat()
        }

        /** 위치를 알 수 없는 노드용 ID 기반 결정 각(0~360). */
        fun fallbackBearing(id: String): Float {
            var hash = 0
            // The mask keeps the hash non-negative after each step. The id "A" gives 65, so its
            // bearing is 65°, and an empty id gives 0.
            for (ch in id) hash = (hash * 31 + ch.code) and 0x7fffffff
            return (abs(hash) % 360).toFloat()
        }
    }
}
