package com.belretra.pulsar.service

/** 알림 권한·채널 상태를 한국어 진단 문구로 변환한다. */
object NotificationHealth {
    /**
     * NONE through HIGH match NotificationManager importance values. -1 marks an importance not
     * yet known.
     */
    const val IMPORTANCE_UNKNOWN = -1
    const val IMPORTANCE_NONE = 0
    const val IMPORTANCE_MIN = 1
    const val IMPORTANCE_LOW = 2
    const val IMPORTANCE_DEFAULT = 3
    const val IMPORTANCE_HIGH = 4

    fun label(enabled: Boolean, channelExists: Boolean, importance: Int): String = when {
        !enabled -> "알림 권한 꺼짐 · 설정 > 알림에서 PULSAR 를 켜야 소리·진동이 납니다"
        !channelExists -> "알림 채널 없음 · 앱을 다시 열면 자동으로 만들어집니다"
        importance == IMPORTANCE_UNKNOWN -> "알림 채널 확인 중"
        // NONE, MIN and LOW all count as silent, because sound needs DEFAULT or higher.
        importance <= IMPORTANCE_LOW -> "알림 채널이 무음 · 설정 > 알림 > 암호화 메시지에서 소리를 켜세요"
        else -> "알림 채널 정상 · 소리+진동"
    }

    /** 알림 권한과 채널이 있고, 채널 중요도가 LOW보다 높아 소리가 나는 상태인지. */
    fun audible(enabled: Boolean, channelExists: Boolean, importance: Int): Boolean =
        enabled && channelExists && importance > IMPORTANCE_LOW
}
