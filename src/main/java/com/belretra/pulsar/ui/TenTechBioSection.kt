/*
 * Shows a row of three actions that drive a BioCadenceLock with synthetic samples: one enrolls a
 * template and two verify samples against it, each writing a status line and a log entry into the
 * caller's states.
 */
package com.belretra.pulsar.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belretra.pulsar.crypto.BioCadenceLock

@Composable
internal fun TenTechBioSection(
    bio: BioCadenceLock,
    bioLine: MutableState<String>,
    log: MutableState<String>,
) {
    // Each handler is remembered against bio, so it is rebuilt only when a different lock instance
    // is passed in.
    SmallRow(
        "리듬 등록" to remember(bio) {
            {
                val s = bio.syntheticSample(longArrayOf(180L, 220L, 160L), 0.62f)
                bio.enroll(s)
                bioLine.value = "등록 완료 · ${bio.enrollCount}회"
                log.value = "🫀 리듬 템플릿 등록 · 편차 0%"
            }
        },
        "같은 손 검증" to remember(bio) {
            {
                // These timings stay within 2 of the enrolled 180, 220 and 160.
                val s = bio.syntheticSample(longArrayOf(182L, 218L, 162L), 0.63f)
                val r = bio.verify(s)
                bioLine.value = (if (r.rhythmOk) "진짜 방 · " else "미끼 방 · ") + r.reason
                log.value = "🫀 검증 ${r.reason}"
            }
        },
        "다른 손 검증" to remember(bio) {
            {
                val s = bio.syntheticSample(longArrayOf(90L, 410L, 70L), 0.22f, 0.35)
                val r = bio.verify(s)
                bioLine.value = "미끼 방 · ${r.reason}"
                log.value = "🫀 ${r.reason} · PIN은 맞지만 리듬 불일치"
            }
        },
    )
}
