package com.belretra.pulsar.mesh

import com.belretra.pulsar.core.PowerMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 블루투스 수신 루프를 위한 전력 인식 듀티 사이클러. 각 모드는 스캔 창과 휴면 간격을 정해 라디오 시간을
 * 목표 듀티 사이클 아래로 유지한다:
 *
 *   극절전 : 약 8%   / 성능 : 100%
 */
class DutyCycleScheduler {

    /** 한 스캔-휴면 사이클. 둘 다 밀리초 단위. */
    data class Window(val scanMillis: Long, val sleepMillis: Long) {
        val periodMillis: Long get() = scanMillis + sleepMillis
        /**
         * Integer division truncates: ULTRA gives 400×100/5,000 = 8, STANDARD 30, PERFORMANCE 100.
         */
        val dutyPercent: Int get() = ((scanMillis * 100) / periodMillis).toInt()
    }

    @Volatile
    var mode: PowerMode = PowerMode.ULTRA

    fun windowFor(mode: PowerMode): Window = when (mode) {
        PowerMode.ULTRA -> Window(scanMillis = 400, sleepMillis = 4_600)
        PowerMode.STANDARD -> Window(scanMillis = 1_500, sleepMillis = 3_500)
        PowerMode.PERFORMANCE -> Window(scanMillis = 6_000, sleepMillis = 0)
    }

    fun currentWindow(): Window = windowFor(mode)

    /**
     * [onWindow]을 창마다 호출하는 듀티 사이클 루프를 실행한다(스캔 시작 시 true,
     * 휴면 전 false). 실행 중인 [Job]을 반환한다.
     */
    fun start(scope: CoroutineScope, onWindow: (scanning: Boolean) -> Unit): Job =
        scope.launch {
            while (isActive) {
                // Mode is read once per cycle, so a change applies at the next scan start, not
                // mid-window.
                val window = windowFor(mode)
                onWindow(true)
                delay(window.scanMillis)
                onWindow(false)
                // PERFORMANCE has no sleep, so onWindow(false) is followed at once by
                // onWindow(true).
                if (window.sleepMillis > 0) delay(window.sleepMillis)
            }
        }
}
