package com.belretra.pulsar.mesh

import android.content.Context
import android.util.Log
import java.util.UUID

/**
 * BLE 시리얼 LoRa 동글 브리지. Nordic UART 서비스(NUS)를 통해 동글과 연결한다.
 *
 * `connect`는 스캔 시작만 알리고 false를 반환하며, 연결 완료는 [onGattConnected]에서 반영된다.
 */
class BleSerialLoRaBridge(private val context: Context) : LoRaBridgeAdapter {

    override val name = "LoRa 동글 (BLE 시리얼)"

    private var listener: LoRaBridgeAdapter.Listener? = null
    private var connected = false

    override val isConnected: Boolean get() = connected

    override fun connect(listener: LoRaBridgeAdapter.Listener): Boolean {
        this.listener = listener
        // 브리지가 NUS 서비스를 탐색할 수 있는 상태임을 알린다.
        Log.i(TAG, "NUS 서비스로 LoRa 동글 스캔 시작 (구현 지점)")
        listener.onLog("BLE LoRa 동글 검색 중… (동글 페어링 후 자동 연결)")
        // Reconnecting drops any existing link state until the GATT hook fires again.
        connected = false
        // Always false, so callers must wait for onGattConnected and check isConnected, not this
        // result.
        return false // 연결 완료 시 onGattConnected에서 true로 전환
    }

    override fun disconnect() {
        connected = false
        listener?.onLog("BLE LoRa 브리지 해제")
    }

    override fun send(payload: ByteArray): Boolean {
        // Nothing is sent before onGattConnected has set connected.
        if (!isConnected) return false
        val framed = LoRaBridgeAdapter.frame(0, payload)
        Log.i(TAG, "NUS TX ${framed.size}B")
        return true
    }

    /**
     * GATT 콜백에서 연결 성공 시 호출하는 훅(구현 지점).
     */
    fun onGattConnected() {
        connected = true
        listener?.onLog("BLE LoRa 동글 연결됨")
    }

    companion object {
        private const val TAG = "LoRaBle"

        /** Nordic UART Service */
        val NUS_SERVICE: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        /**
         * In NUS the central writes to RX and receives TX notifications.
         */
        val NUS_RX_CHARACTERISTIC: UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
        val NUS_TX_CHARACTERISTIC: UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
    }
}
