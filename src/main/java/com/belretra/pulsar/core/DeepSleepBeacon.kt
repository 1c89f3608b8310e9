package com.belretra.pulsar.core

import android.content.Context
import android.os.BatteryManager
import com.belretra.pulsar.crypto.TacticalCodebook

/**
 * 깊은 잠(DS) 비콘 상태기계.
 *
 * 배터리가 TRIGGER_PERCENT 이하일 때 무장하고, WAKE_INTERVAL_MILLIS 주기로 깨어
 * 코드(S1, CRITICAL_PERCENT 이하면 S2)와 마지막 좌표를 담은 페이로드를 송출한 뒤 다시 잠든다.
 * 실제 전송은 주입된 transmitter가 담당한다.
 */
class DeepSleepBeacon(
    private val context: Context,
    private val transmitter: (ByteArray) -> Unit = {}, // 페이로드 전송 (주입)
) {
    enum class Phase { OFF, ARMED, SLEEPING, WAKING }

    data class Plan(
        val batteryPercent: Int,
        val wakeEveryMillis: Long,
        val wakeMillis: Long,          // 한 번 깼을 때 송출에 허용하는 시간
        val dutyPermille: Int,         // 슬립 대비 활성 비율(천분율)
        val estimatedHours: Int,       // 현재 배터리 기준 추정 생존시간
    )

    var phase = Phase.OFF
        private set
    private var batteryPercent = 100
    private var lastFix: Pair<Double, Double>? = null
    var wakes = 0
        private set
    private var lastWakeMillis = 0L
    var lastWake: Wake? = null
        private set

    data class Wake(
        val atMillis: Long,
        val code: String,
        val bytes: ByteArray,          // 코드북 바이트 + 위도·경도(각 4B)
        val latitude: Double?,
        val longitude: Double?,
    ) {
        val hex get() = bytes.joinToString("") { "%02X".format(it) }
    }

    /** 배터리에 따른 계획. 웨이크 주기·시간은 고정이고 생존시간만 배터리에 비례한다. */
    fun planFor(batteryPercent: Int): Plan {
        val every = WAKE_INTERVAL_MILLIS
        val wakeMs = WAKE_MILLIS // 한 번 깨어 송출하는 데 쓰는 시간
        val duty = 0
        val hours = survivalHours(batteryPercent)
        return Plan(batteryPercent, every, wakeMs, duty, hours)
    }

    /** 배터리% → 남은 생존시간(시간). 1%당 9.6시간. */
    fun survivalHours(batteryPercent: Int): Int {
        // Integer math truncates: 5% → 48 hours, 3% → 28 hours (28.8).
        return batteryPercent * 96 / 10
    }

    /** 무장(점등). 배터리가 점등 임계 이하일 때만 의미가 있다. */
    fun arm(batteryPercent: Int, latitude: Double? = null, longitude: Double? = null): Plan? {
        this.batteryPercent = batteryPercent
        latitude?.let { la -> longitude?.let { lo -> lastFix = la to lo } }
        if (batteryPercent > 5) { // 점등 임계(기본 5%) 이하에서만 켠다.
            phase = Phase.OFF
            return null
        }
        phase = Phase.ARMED
        screenOff = true; sensorsOff = true; audioOff = true // 관측 가능한 사실로 노출
        // ARMED wakes on the next tick regardless of elapsed time.
        lastWakeMillis = 0
        return planFor(batteryPercent)
    }

    var screenOff = false; private set
    var sensorsOff = false; private set
    var audioOff = false; private set

    fun disarm() { phase = Phase.OFF; screenOff = false; sensorsOff = false; audioOff = false }

    fun tick(nowMillis: Long = System.currentTimeMillis()): Wake? {
        if (phase == Phase.OFF) return null
        // ARMED면 곧바로 첫 웨이크, 그 외에는 주기가 지났을 때만 깬다.
        if (phase != Phase.ARMED) {
            // Wall-clock subtraction. A clock set backwards gives a negative gap, so no wake
            // happens until the interval has passed again.
            if (nowMillis - lastWakeMillis < WAKE_INTERVAL_MILLIS) return null // 다음 주기 대기
        }
        phase = Phase.WAKING
        val wake = emit(nowMillis)
        phase = Phase.SLEEPING
        lastWakeMillis = nowMillis
        return wake
    }

    /** 배터리 변화 반영. 점등 임계를 넘으면 무장을 해제한다. */
    fun updateBattery(percent: Int): Plan? {
        batteryPercent = percent
        if (percent <= 0) { disarm(); return null }
        // Rising above the trigger, or dropping to 0 or below, disarms and returns null. Otherwise
        // a plan is returned even while OFF.
        if (percent > TRIGGER_PERCENT && phase != Phase.OFF) { disarm(); return null }
        return planFor(percent)
    }

    /** 1회 방출. 페이로드: TacticalCodebook 바이트 + 위도·경도(1e7 배, 빅엔디언 각 4B). */
    private fun emit(nowMillis: Long): Wake {
        // S2 at 2% or below, S1 from 3% up to the arm threshold.
        val bytes = if (batteryPercent <= CRITICAL_PERCENT) TacticalCodebook.encode("S2") ?: byteArrayOf(0x52, 8)
                     else TacticalCodebook.encode("S1") ?: byteArrayOf(0x52, 8)
        val code = if (batteryPercent <= CRITICAL_PERCENT) "S2" else "S1"
        val fix = lastFix
        // Payload is the codebook bytes plus 8 bytes. With no fix, the last 8 bytes stay zero.
        val payload = ByteArray(bytes.size + 8) { _ -> 0 }
        bytes.copyInto(payload)
        // 좌표가 없으면 좌표 자리는 0으로 남는다.
        if (fix != null) {
            fun put32(value: Int, at: Int) {
                // Big-endian: the most significant byte goes first. Negative coordinates are
                // written as two's complement.
                for (i in 0 until 4) payload[at + i] = ((value ushr (24 - i * 8)) and 0xFF).toByte()
            }
            // Degrees × 1e7 rounded to Int, e.g. 37.5665 → 375665000. ±180e7 still fits in Int
            // (max ≈ 2.147e9).
            val latE7 = Math.round(fix.first * 1e7).toInt()
            val lonE7 = Math.round(fix.second * 1e7).toInt()
            put32(latE7, bytes.size); put32(lonE7, bytes.size + 4)
        }
        val wake = Wake(nowMillis, code, payload, fix?.first, fix?.second)
        // Recorded before transmitting, so a transmitter that throws still counts as a wake. Its
        // exception is swallowed.
        lastWake = wake; wakes++
        runCatching { transmitter(payload) }
        return wake
    }

    fun batteryNow(): Int = batteryPercent

    /** Android 배터리(시스템). 서비스를 얻지 못하면 마지막으로 알려진 값. */
    fun systemBatteryPercent(): Int {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        return bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: batteryPercent
    }

    companion object {
        const val TRIGGER_PERCENT = 5
        const val CRITICAL_PERCENT = 2
        const val WAKE_INTERVAL_MILLIS = 10 * 60_000L // 기본 주기
        const val WAKE_MILLIS = 200L
    }
}
