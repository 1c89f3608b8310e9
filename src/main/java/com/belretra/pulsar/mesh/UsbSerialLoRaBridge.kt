package com.belretra.pulsar.mesh

/**
 * 로컬 LoRa 동글을 USB-시리얼(OTG)로 읽는 브릿지. 드라이버가 포함되지 않아 연결은 항상 실패한다.
 */
class UsbSerialLoRaBridge : LoRaBridgeAdapter {
    override val name = "LoRa 동글 (USB 시리얼)"
    override var isConnected: Boolean = false
        private set

    private var listener: LoRaBridgeAdapter.Listener? = null

    /** 드라이버가 없어 로그만 남기고 실패를 돌려준다. */
    override fun connect(listener: LoRaBridgeAdapter.Listener): Boolean {
        // The listener is stored even though the method always returns false and isConnected stays
        // false.
        this.listener = listener
        listener.onLog("USB 시리얼 드라이버 미포함 · OTG 동글을 인식하지 못했습니다")
        return false
    }

    override fun disconnect() { isConnected = false }
    /**
     * This always returns false, and the payload is never used.
     */
    override fun send(payload: ByteArray): Boolean = false
}
