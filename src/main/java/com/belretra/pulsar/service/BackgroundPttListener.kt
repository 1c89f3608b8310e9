package com.belretra.pulsar.service

import android.util.Log
import com.belretra.pulsar.mesh.PeerWire
import com.belretra.pulsar.net.GlobalRelayClient
import com.belretra.pulsar.ptt.WalkieTalkieEngine

/**
 * 백그라운드 PTT 송신 콜백.
 *
 * 엔진이 만든 음성 블록을 PeerWire 로 인코딩해 릴레이에 발행한다.
 * 발행 실패 시 예외는 로그만 남긴다.
 */
internal class BackgroundPttListener(
    private val code: String,
    private val relayClient: GlobalRelayClient,
) : WalkieTalkieEngine.Listener {
    override fun onLog(line: String) {
        Log.d("PulsarRelayService", "[PTT] $line")
    }

    override fun onLevel(level: Float) = Unit

    /**
     * Single frames are ignored; only whole blocks reach the relay.
     */
    override fun onFrame(
        frame: ByteArray,
        sequence: Int,
    ) = Unit

    override fun onVoiceBlock(block: ByteArray, sequence: Int, isFinal: Boolean) {
        runCatching {
            // A null encoding returns from onVoiceBlock itself, so nothing is published and
            // nothing is logged.
            val wireBytes = PeerWire.encodeVoiceBlock(code, sequence, isFinal, block) ?: return
            // Any throwable from encoding or publishing is logged and the block is dropped, not
            // retried.
            relayClient.publish(code, wireBytes, true)
        }.onFailure { Log.w("PulsarRelayService", "백그라운드 PTT 송신 실패", it) }
    }
}
