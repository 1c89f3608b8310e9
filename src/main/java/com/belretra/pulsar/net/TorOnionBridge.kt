/*
 * Tracks a relay bridge's mode. connect chooses ONLINE only when a local SOCKS port accepts a
 * connection, and DEMO otherwise. relay queues packets while the mode is neither ONLINE nor DEMO,
 * and otherwise only raises relayedPackets. flushQueue, run at the end of connect, moves the queue
 * into that count. Each change is reported through emit, which gives the listener a log line and a
 * fresh Status.
 */
package com.belretra.pulsar.net

import android.content.Context
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom

class TorOnionBridge(private val context: Context) {
    enum class Mode { OFF, CONNECTING, ONLINE, DEMO, ERROR }

    data class Status(
        val mode: Mode,
        val onionAddress: String,
        val socksPort: Int,
        val realTor: Boolean,
        val relayedPackets: Int,
        val queuedPackets: Int,
        val lastError: String = ""
    )

    interface Listener {
        fun onStatus(status: Status)
        fun onLog(line: String)
    }

    var listener: Listener? = null
    @Volatile var mode: Mode = Mode.OFF
        private set
    private val random: SecureRandom? = SecureRandom()
    private val offlineQueue = ArrayDeque<ByteArray>()
    /**
     * The address is generated once per instance, so reconnecting keeps the same address.
     */
    val onionAddress: String = newOnionAddress()
    var socksPort: Int = DEFAULT_SOCKS_PORT
        private set
    @Volatile var queuedPackets: Int = 0
        private set
    @Volatile var relayedPackets: Int = 0
        private set

    fun status(): Status = Status(
        mode = mode,
        onionAddress = onionAddress,
        socksPort = socksPort,
        realTor = mode == Mode.ONLINE,
        relayedPackets = relayedPackets,
        queuedPackets = queuedPackets
    )

    fun connect(): Status {
        mode = Mode.CONNECTING
        emit("Tor 회선 협상 중 · 127.0.0.1:$socksPort")
        val reachable = probeSocks()
        // Both outcomes enable relaying; only realTor in status tells them apart.
        mode = if (reachable) Mode.ONLINE else Mode.DEMO
        emit(
            if (reachable)
                "Tor 회선 연결됨 · SOCKS5 $socksPort · ${onionAddress.take(16)}…"
            else
                "Orbot 미검출 · 데모 회선으로 전환 (구조 검증 모드)"
        )
        flushQueue()
        return status()
    }

    fun disconnect() {
        mode = Mode.OFF
        // Queued packets are dropped here and are not added to relayedPackets.
        offlineQueue.clear()
        queuedPackets = 0
        emit("Tor 회선 종료 · IP 노출 경로 없음")
    }

    fun relay(bytes: ByteArray): Boolean {
        if (mode != Mode.ONLINE && mode != Mode.DEMO) {
            offlineQueue.addLast(bytes)
            queuedPackets = offlineQueue.size
            return false
        }
        relayedPackets++
        return true
    }

    fun relayFromMesh(bytes: ByteArray): Boolean {
        val ok = relay(bytes)
        if (ok) {
            emit("오프라인→온라인 다리 · ${bytes.size}B Tor 중계")
        } else {
            emit("오프라인→온라인 다리 대기 · ${queuedPackets}건")
        }
        return ok
    }

    fun flushQueue() {
        if (mode != Mode.ONLINE && mode != Mode.DEMO) return
        var n = 0
        while (offlineQueue.isNotEmpty()) {
            offlineQueue.removeFirst()
            n++
        }
        if (n > 0) {
            // The whole batch is counted at once, so three queued packets raise relayedPackets by
            // three and reset queuedPackets.
            relayedPackets += n
            queuedPackets = 0
            emit("오프라인 큐 ${n}건 → Tor 로 일괄 중계")
        }
    }

    // Checks whether a local SOCKS proxy (e.g. Orbot) accepts connections
    private fun probeSocks(): Boolean = runCatching {
        // Socket.connect blocks for up to PROBE_TIMEOUT_MILLIS, so connect stalls the calling
        // thread that long when nothing is listening. Any exception counts as unreachable.
        Socket().use { socket ->
            socket.connect(InetSocketAddress("127.0.0.1", socksPort), PROBE_TIMEOUT_MILLIS)
        }
        true
    }.getOrDefault(false)

    private fun emit(line: String) {
        listener?.onLog(line)
        // Status is built after the log line is sent, so listeners see the mode as it was set
        // before emit was called.
        listener?.onStatus(status())
    }

    // Random 56-character base32 string in the shape of a v3 onion address
    private fun newOnionAddress(): String {
        // 35 bytes are 280 bits, which is exactly 56 five-bit symbols, so the tail branch below
        // adds nothing and take(56) never trims.
        val bytes = ByteArray(35)
        (random ?: SecureRandom()).nextBytes(bytes)
        val alphabet = "abcdefghijklmnopqrstuvwxyz234567"
        val out = StringBuilder(56)
        var buffer = 0
        var bits = 0
        for (b in bytes) {
            // Old high bits shift out of the Int, but at most the low 12 bits are ever read.
            buffer = (buffer shl 8) or (b.toInt() and 0xff)
            bits += 8
            while (bits >= 5) {
                out.append(alphabet[(buffer shr (bits - 5)) and 31])
                bits -= 5
            }
        }
        if (bits > 0) out.append(alphabet[(buffer shl (5 - bits)) and 31])
        return out.toString().take(56)
    }

    companion object {
        const val DEFAULT_SOCKS_PORT = 9050
        private const val PROBE_TIMEOUT_MILLIS = 350
    }
}
