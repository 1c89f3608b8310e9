package com.belretra.pulsar.service

/** 수신 알림에서 낼 소리·진동 여부와 그 상태를 설명하는 라벨. */
data class AlertPlan(
    val sound: Boolean,
    val vibrate: Boolean,
    val label: String,
)
