package com.belretra.pulsar.net

/**
 * 수신 스트림 소유권 판정. 서비스는 앱이 백그라운드일 때만 스트림을 연다.
 * [streamOwners] 가 2 이면 스트림이 이중으로 열려 있다는 뜻이다.
 */
object RelayStreamOwnership {
    fun serviceShouldStream(appForeground: Boolean, serviceAlive: Boolean): Boolean =
        serviceAlive && !appForeground

    /**
     * Returns 0..2. The view-model stream is counted regardless of foreground, so background plus
     * a live service plus view-model streaming gives 2.
     */
    fun streamOwners(
        appForeground: Boolean,
        serviceAlive: Boolean,
        viewModelStreaming: Boolean,
    ): Int = (if (viewModelStreaming) 1 else 0) + (if (serviceShouldStream(appForeground, serviceAlive)) 1 else 0)
}
