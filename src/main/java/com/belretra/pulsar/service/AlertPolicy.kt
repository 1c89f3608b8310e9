package com.belretra.pulsar.service

import android.media.AudioManager

object AlertPolicy {
    /**
     * Translates the raw AudioManager ringer constant into the RingerMode that plan() expects.
     */
    fun fromRingerMode(raw: Int): RingerMode = when (raw) {
        AudioManager.RINGER_MODE_SILENT -> RingerMode.SILENT
        AudioManager.RINGER_MODE_VIBRATE -> RingerMode.VIBRATE
        AudioManager.RINGER_MODE_NORMAL -> RingerMode.NORMAL
        else -> RingerMode.NORMAL // 알 수 없는 값은 일반 모드로 본다
    }

    /**
     * 벨소리 모드에 맞춰 소리·진동 여부를 정한다.
     * [disguised]가 true면 위장 모드로 보고 소리·진동을 모두 생략한다.
     */
    fun plan(ringer: RingerMode, disguised: Boolean = false): AlertPlan = when {
        // Checked before the ringer mode, so disguise silences everything even in normal mode.
        disguised -> AlertPlan(sound = false, vibrate = false, label = "위장 모드 · 소리·진동 생략")
        ringer == RingerMode.SILENT -> AlertPlan(sound = false, vibrate = false, label = "무음 모드 · 소리·진동 생략")
        ringer == RingerMode.VIBRATE -> AlertPlan(sound = false, vibrate = true, label = "진동 모드 · 진동만")
        else -> AlertPlan(sound = true, vibrate = true, label = "일반 모드 · 알림음+진동")
    }

    /** 알림음·진동 둘 다 꺼진 계획인지. */
    fun isSilent(plan: AlertPlan): Boolean = !plan.sound && !plan.vibrate
}
