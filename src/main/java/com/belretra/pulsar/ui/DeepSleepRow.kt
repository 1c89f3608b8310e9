/*
 * Drives a deep-sleep beacon from two buttons and mirrors each outcome into a status line and the
 * shared log. Arming is followed at once by a tick at the current time to get the first wake. The
 * second button fakes ten minutes passing by ticking from the last wake. Both handlers are
 * remembered under the beacon, so a new beacon instance gets fresh handlers.
 */
package com.belretra.pulsar.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belretra.pulsar.core.DeepSleepBeacon

/** 5% 무장 / 10분 경과 — deep-sleep beacon arming and wake ticks. */
internal class DeepSleepRow(
    private val deepSleep: DeepSleepBeacon,
    private val dsLine: MutableState<String>,
    private val log: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        SmallRow(
            "5% 무장" to remember(deepSleep) {
                {
                    // arm may return null, which is shown as not armed. The tick below runs either
                    // way.
                    val plan = deepSleep.arm(5, 37.5665, 126.9780)
                    val wake = deepSleep.tick(System.currentTimeMillis())
                    dsLine.value = if (plan == null) "무장 안 됨"
                    else "5% · 약 ${plan.estimatedHours}시간 · 첫 비콘 ${wake?.code ?: "—"}"
                    log.value = "🔋 ${dsLine.value}"
                }
            },
            "10분 경과" to remember(deepSleep) {
                {
                    // With lastWake at 1,000,000 ms, now is 1,600,000. With no earlier wake it
                    // falls back to the current time.
                    val now = deepSleep.lastWake?.atMillis?.plus(10 * 60_000) ?: System.currentTimeMillis()
                    val wake = deepSleep.tick(now)
                    dsLine.value = "깨어남 ${deepSleep.wakes}회 · ${wake?.hex ?: "대기"}"
                    log.value = "🔋 0.2초 깨어남 · ${wake?.code ?: "없음"} 송신"
                }
            },
        )
    }
}
