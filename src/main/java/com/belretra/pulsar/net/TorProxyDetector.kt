package com.belretra.pulsar.net

import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket

/**
 * 이 기기에서 도는 Tor SOCKS 프록시(Orbot 9050, Tor Browser 9150)를 찾는다.
 *
 * 127.0.0.1 의 알려진 포트에 TCP 로 붙어 보고, 받아 주는 첫 포트를 SOCKS5 프록시로 쓴다.
 * 블로킹 I/O 라 백그라운드 스레드에서만 호출할 것.
 */
object TorProxyDetector {

    /** 조사 결과. [available] 이 false 면 직통. */
    data class Result(
        val available: Boolean,
        val port: Int = 0,
        val detail: String = if (available) "Tor SOCKS5 127.0.0.1:$port" else "직통",
        val label: String = if (available) "Tor 프록시 감지 · SOCKS5 $port" else "Tor 프록시 없음",
    )

    private const val HOST = "127.0.0.1"
    private const val PROBE_TIMEOUT_MILLIS = 350
    /** Orbot(9050), Tor Browser(9150) 순으로 본다. */
    private val PORTS = intArrayOf(9050, 9150)

    fun detect(): Result {
        for (port in PORTS) {
            val open = runCatching {
                Socket().use { it.connect(InetSocketAddress(HOST, port), PROBE_TIMEOUT_MILLIS) }
                true
            }.getOrDefault(false)
            if (open) return Result(true, port)
        }
        return Result(false)
    }

    /** 프록시가 있으면 SOCKS 프록시, 없으면 null(직통). */
    fun proxy(result: Result): Proxy? =
        if (result.available && result.port > 0) Proxy(Proxy.Type.SOCKS, InetSocketAddress(HOST, result.port)) else null

    /** 경로가 바뀌었는지 비교하는 키 — 같은 키면 스트림을 다시 열 필요가 없다. */
    fun keyOf(result: Result): String = if (result.available) "socks:${result.port}" else "direct"
}
